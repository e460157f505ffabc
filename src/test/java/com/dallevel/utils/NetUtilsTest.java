/*
 * Drives NetUtils requests against a local mock server and checks the native callbacks the game
 * receives, as recorded by the NetNatives shadow. Responses are served in queue order to the
 * requests that reach the server. send issues one request and waits until the record list holds id
 * entries, so ids must start at 1, rise by one, and the list must be cleared first.
 */
package com.dallevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dallevel.activity.MainActivity;
import com.dallevel.testing.Loop;
import com.dallevel.testing.NativeShadows;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game's HTTP requests, results, errors and cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeShadows.NetNatives.class)
public class NetUtilsTest {
	final List<String> calls = NativeShadows.calls;

	/**
	 * A null body is not an instance of String, so it goes to the byte[] overload of makeRequest.
	 */
	void send(String url, Object body, int id) throws Exception {
		if (body instanceof String) NetUtils.makeRequest(url, (String) body, id);
		else NetUtils.makeRequest(url, (byte[]) body, id);
		Loop.until(() -> calls.size() >= id);
	}

	@Test
	public void requestsResultsAndCookie() throws Exception {
		calls.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		MockWebServer server = new MockWebServer();
		String url = server.url("/r").toString();
		for (String c : new String[] {"a=1", "a=2", "a=3"})
			server.enqueue(new MockResponse().setBody(c).addHeader("Set-Cookie", c));
		for (int code : new int[] {404, 500, 404, 500})
			server.enqueue(new MockResponse().setResponseCode(code));
		server.enqueue(new MockResponse().setBody("ok"));
		send(url, null, 1);
		send(url, "x".getBytes(), 2);
		send(url, "k=v w玩", 3);
		// After three successes the stored cookie is a=2, from the second response, although the
		// third response set a=3. The fourth request still sends a=2.
		assertEquals("a=2", NetUtils._cookie);
		// Request 4 is reported with -100 and never reaches the server. Only 8 of the 10 requests
		// are counted, so request 5 gets the first queued 404.
		send(url, "ab", 4);
		send(url, null, 5);
		send(url, null, 6);
		// Two failures from each form; the pool holds two connections a server, so a kept one hangs the next.
		send(url, "k=v", 7);
		send(url, "k=v", 8);
		send(url, null, 9);
		server.shutdown();
		// After shutdown the request cannot connect, so it fails with the same -100 code as
		// request 4.
		send(url, null, 10);
		assertEquals(Arrays.asList("requestSuccess:1,200,a=1", "requestSuccess:2,200,a=2", "requestSuccess:3,200,a=3",
				"requestFailed:4,-100", "requestFailed:5,404", "requestFailed:6,500", "requestFailed:7,404",
				"requestFailed:8,500", "requestSuccess:9,200,ok", "requestFailed:10,-100"), calls);
		assertEquals(8, server.getRequestCount());
		RecordedRequest r = server.takeRequest();
		assertEquals("GET", r.getMethod());
		// The first request carries no Cookie header because no cookie has been stored yet.
		assertNull(r.getHeader("Cookie"));
		r = server.takeRequest();
		// A byte[] body is sent as multipart with a fixed boundary and the raw bytes. A String
		// body is sent form-encoded as UTF-8: the space becomes + and 玩 becomes %E7%8E%A9.
		assertEquals("multipart/form-data;boundary=AaB03x", r.getHeader("Content-Type"));
		assertEquals("x", r.getBody().readUtf8());
		assertEquals("a=1", r.getHeaders().values("Cookie").get(0));
		r = server.takeRequest();
		assertEquals("k=v+w%E7%8E%A9", r.getBody().readUtf8());
		assertEquals("a=2", r.getHeaders().values("Cookie").get(0));
		assertEquals("a=2", server.takeRequest().getHeaders().values("Cookie").get(0));
	}
}
