package com.dallevel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for background threads, 20 ms a round, running what they post to the main looper. */
public class Loop {
	public static void until(Callable<Boolean> done) throws Exception {
		until(500, done);
	}

	public static void until(int rounds, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < rounds && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
