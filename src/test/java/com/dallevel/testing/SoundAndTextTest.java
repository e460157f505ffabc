/*
 * Exercises SoundManager's two paths: short effects played through a SoundPool and sounds streamed
 * through MediaPlayer, plus locale-dependent texts. setUp gives every MediaPlayer empty media info
 * so its data sources are accepted. It also collects, in creation order, the shadow of each player
 * created, so the test can pick players by index. The test reaches into the pool's shadow by
 * reflection to read its recorded playbacks and to fire its load-complete listener by hand.
 */
package com.dallevel.testing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.dallevel.activity.LocalMessageUtils;
import com.dallevel.activity.MainActivity;
import com.dallevel.utils.SoundManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundAndTextTest {
	List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void soundPlaysFromPoolOrStreamsAndObeysControls() {
		SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "_pool");
		ShadowSoundPool sp = shadowOf(pool);
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(sp, "playedSounds");
		// Registration is expected to fail for an asset that is absent and to succeed for one that
		// is present.
		assertFalse(SoundManager.registerSoundFile("none.ogg", "none"));
		assertTrue(SoundManager.registerSoundFile("silence.ogg", "hit"));
		SoundManager.play("hit", false, false, 1);
		assertEquals(0, played.size());
		// Firing load-complete is what makes "hit" playable: the play made before it recorded
		// nothing, and the play after it is recorded with the volume set in between.
		ReflectionHelpers.<SoundPool.OnLoadCompleteListener>getField(sp, "listener").onLoadComplete(pool, 0, 0);
		SoundManager.setVolume("hit", 0.5f);
		SoundManager.play("hit", false, false, 1);
		assertEquals(0.5f, played.get(0).leftVolume, 0);

		// A second streamed play of the same name ends the first player (index 0) and runs on a
		// new one (index 1), which the controls below then act on.
		SoundManager.play("silence", true, false, 1);
		SoundManager.play("silence", true, false, 1);
		assertEquals(State.END, players.get(0).getState());
		ShadowMediaPlayer mp = players.get(1);
		assertTrue(SoundManager.isPlaying("silence"));
		SoundManager.setVolume("silence", 0.5f);
		assertTrue(mp.getLeftVolume() == 0.5f && mp.getRightVolume() == 0.5f);
		SoundManager.pause("silence");
		assertEquals(State.PAUSED, mp.getState());
		SoundManager.resume("silence");
		assertEquals(State.STARTED, mp.getState());
		SoundManager.stop("silence");
		assertEquals(State.END, mp.getState());
		assertFalse(SoundManager.isPlaying("silence"));

		// While sound is disabled neither path plays: the pool still holds one playback, and no
		// third player is created.
		SoundManager.setEnabled(false);
		SoundManager.play("hit", false, false, 1);
		SoundManager.play("silence", true, false, 1);
		SoundManager.setEnabled(true);
		assertEquals(1, played.size());
		assertEquals(2, players.size());
		SoundManager.play("silence", true, false, 1);
		// cleanup is expected to end a player that is still running, here the third one.
		SoundManager.cleanup();
		assertEquals(State.END, players.get(2).getState());
	}

	@Test
	public void localTextsByLocale() {
		LocalMessageUtils t = LocalMessageUtils.getInstance();
		// French is expected to fall back to the English text. Chinese gets its own text, and an
		// unknown id is returned unchanged.
		Locale.setDefault(Locale.FRENCH);
		assertEquals("Loading...", t.getString("txt_loading"));
		Locale.setDefault(Locale.CHINESE);
		assertEquals("加载中...", t.getString("txt_loading"));
		assertEquals("no_such_id", t.getString("no_such_id"));
	}
}
