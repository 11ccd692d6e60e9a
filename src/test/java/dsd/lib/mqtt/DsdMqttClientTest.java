/*
 * Drives the DsdMqttClient singleton through connect, subscribe, publish, subscription list,
 * unsubscribe and disconnect. Each call must return 0. The callback's asynchronous events are
 * recorded as "event topic content len" strings, and await polls for up to 5 s until an exact
 * string appears.
 */
package dsd.lib.mqtt;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DsdMqttClientTest {
	/**
	 * The callback adds events from other threads while the test reads them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	public void connectSubscribePublishListUnsubscribe() throws Exception {
		DsdMqttClient client = DsdMqttClient.getInstance();
		client.setMqttCallBack((event, topic, content, len) -> events.add(event + " " + topic + " " + content + " " + len));
		assertEquals(0, client.dsdMqttConnect(null, null, "dsd-lib-test", null, null, null, null, client));
		assertEquals(0, client.dsdMqttSubscribe("test/dsd", 0));
		await("2 test/dsd  0");
		// Passes 2 as the length of "财经". The received event reports 6, the UTF-8 byte count of
		// the two characters (3 bytes each).
		assertEquals(0, client.dsdMqttPublish("test/dsd", "财经", 2, 0, false));
		await("6 null  0");
		await("8 test/dsd 财经 6");
		// A length of 0 sends an empty payload, so "ignored" never arrives.
		assertEquals(0, client.dsdMqttPublish("test/dsd", "ignored", 0, 0, false));
		await("8 test/dsd  0");
		assertEquals(0, client.dsdMqttGetSubList());
		// The list arrives as newline-terminated topics. 9 is the length of "test/dsd\n".
		await("9 null test/dsd\n 9");
		assertEquals(0, client.dsdMqttUnsubscribe("test/dsd"));
		await("4 test/dsd  0");
		assertEquals(0, client.dsdMqttDisconnect());
	}

	private void await(String event) throws Exception {
		for (int i = 0; i < 100 && !events.contains(event); i++) {
			Thread.sleep(50);
		}
		assertTrue(events.toString(), events.contains(event));
	}
}
