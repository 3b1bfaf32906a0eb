/*
 * Runs the bridge against an NCFService that is started on loopback port 7653 before each test and
 * stopped after it. The tests register bridges and exchange SMS, MMS and Bluetooth payloads.
 * Listener callbacks are recorded as strings in one shared queue, so the tests can assert both the
 * order and the number of notifications. Before a test relies on delivery or on the absence of it,
 * it often makes a getProperty round trip first, for the reason given in the second test. The 20
 * second timeouts turn a receive or a wait that never returns into a failure instead of a hang.
 */
package com.nokia.phone.tool.ncf.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ncfservice.NCFService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NCFBridgeTest implements IBridgeConstants {

	private NCFService service;

	// What the listeners below are told, in order
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	/**
	 * Records only "message", not the type, so the tests can check only how many notifications
	 * arrived.
	 */
	private final IMessageListener messageListener = type -> events.add("message");

	/**
	 * The state is recorded as given, and shutdown as "down", so the two kinds of event stay apart
	 * in the queue.
	 */
	private final IStateListener stateListener = new IStateListener() {

		public void connectionStateChanged(String state) {
			events.add(state);
		}

		public void deviceGoingDown() {
			events.add("down");
		}
	};

	@Before
	public void startService() throws Exception {

		// A new service per test starts instance numbering and subscriptions afresh; the
		// constructor throws if port 7653 is still bound.
		service = new NCFService(7653);
	}

	@After
	public void stopService() {

		// One test stops the service itself; this second stop then returns at once, because the
		// server socket is already closed.
		service.stop();
	}

	private static NCFBridge registered(String alias) {

		NCFBridge bridge = new NCFBridge();
		// Fails the calling test at once if registration does not succeed.
		assertEquals(REGISTRATION_SUCCESS, bridge.register(alias));
		return bridge;
	}

	private static String text(Object received) {

		// Payloads come back as byte arrays; they are decoded with the same default charset that
		// getBytes used when sending.
		return new String((byte[]) received);
	}

	@Test
	public void registersAndReadsItsProperties() {

		NCFBridge bridge = registered("phone1");
		assertFalse(bridge.getProperty(PROPERTY_INSTANCE_ID).isEmpty());
		assertFalse(bridge.getProperty(PROPERTY_PHONE_NUMBER).isEmpty());

		// An empty alias must be refused with REGISTRATION_FAILED.
		assertEquals(REGISTRATION_FAILED, new NCFBridge().register(""));
	}

	@Test(timeout = 20000)
	public void exchangesDataOfEachKindInOrder() throws Exception {

		NCFBridge sender = registered("sender");
		NCFBridge receiver = registered("receiver");
		receiver.addMessageListener(type -> { });
		// A call that waits for the service's answer: what the bridge sent before has reached the service,
		// and what the service sent it before has come in
		receiver.getProperty(PROPERTY_PHONE_NUMBER);
		// The Bluetooth receive runs on its own thread, started before the Bluetooth payload is
		// sent; bluetooth.get() at the end waits for its result.
		FutureTask<Object> bluetooth = new FutureTask<>(() -> receiver.receive(KEY_TYPE_BLUETOOTH));
		new Thread(bluetooth).start();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with autoflush, so the warning for the illegal key can be checked
		// after the sends.
		System.setOut(new PrintStream(printed, true));
		try {
			sender.send(KEY_TYPE_SMS, "sms1".getBytes());
			// "FAX" is not one of the key types, so the send must be rejected with the printed
			// message checked below.
			sender.send("FAX", "fax".getBytes());
			sender.send(KEY_TYPE_MMS, "mms1".getBytes());
			sender.send(KEY_TYPE_SMS, "sms2".getBytes());
			sender.send(KEY_TYPE_BLUETOOTH, "bt1".getBytes());
		} finally {
			// Restored in finally, so a send that throws does not leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("ILLEGAL KEY VALUE FOR SEND: FAX"));

		// Order is kept within each type: sms2 follows sms1 even though mms1 was sent between
		// them.
		assertEquals("sms1", text(receiver.receive(KEY_TYPE_SMS)));
		assertEquals("sms2", text(receiver.receive(KEY_TYPE_SMS)));
		assertEquals("mms1", text(receiver.receive(KEY_TYPE_MMS)));
		assertEquals("bt1", text(bluetooth.get()));
	}

	@Test(timeout = 20000)
	public void messageListenerIsToldOfEachIncomingMessageUntilRemoved() {

		NCFBridge sender = registered("sender");
		NCFBridge receiver = registered("receiver");
		receiver.addMessageListener(messageListener);
		receiver.getProperty(PROPERTY_PHONE_NUMBER);

		sender.send(KEY_TYPE_SMS, "sms1".getBytes());
		sender.send(KEY_TYPE_MMS, "mms1".getBytes());
		receiver.receive(KEY_TYPE_SMS);
		receiver.receive(KEY_TYPE_MMS);
		// One notification per incoming message, whatever its type.
		assertEquals(2, events.size());

		receiver.removeMessageListener(messageListener);
		sender.send(KEY_TYPE_SMS, "sms2".getBytes());
		receiver.receive(KEY_TYPE_SMS);
		// Once the listener is removed, receiving sms2 must leave the count at two.
		assertEquals(2, events.size());

		// A listener that sends while the bridge waits for an answer
		receiver.addMessageListener(type -> receiver.send(KEY_TYPE_SMS, "ack".getBytes()));
		// Twenty incoming SMS set off twenty listener sends while the main thread makes twenty
		// property requests; nothing is asserted, so only the timeout fails if a send from a
		// listener and a wait for an answer block each other.
		new Thread(() -> { for (int i = 0; i < 20; i++) sender.send(KEY_TYPE_SMS, "sms".getBytes()); }).start();
		for (int i = 0; i < 20; i++)
			receiver.getProperty(PROPERTY_PHONE_NUMBER);
	}

	@Test(timeout = 20000)
	public void stateListenerHearsOfRegistrationsAndShutdownUntilRemoved() throws Exception {

		// A fault on the bridge's receive thread shows among the events
		Thread.setDefaultUncaughtExceptionHandler((thread, fault) -> events.add(fault.toString()));
		// This bridge ends with no state listener: the round trip ensures that the removal has
		// reached the service.
		NCFBridge removed = registered("removed");
		removed.addStateListener(stateListener);
		removed.removeStateListener(stateListener);
		removed.getProperty(PROPERTY_PHONE_NUMBER);
		// After add, remove and add again, exactly one stateListener registration must remain, and
		// the other listener must be gone entirely.
		NCFBridge listening = registered("listening");
		listening.addStateListener(stateListener);
		listening.removeStateListener(stateListener);
		listening.addStateListener(stateListener);
		IStateListener other = new IStateListener() {
			public void connectionStateChanged(String state) { }
			public void deviceGoingDown() { }
		};
		listening.addStateListener(other);
		listening.removeStateListener(other);
		listening.addMessageListener(messageListener);
		// stop() must wait at least this long before closing connections, which is checked at the
		// shutdown below.
		listening.setShutdownDelay(300);
		listening.getProperty(PROPERTY_PHONE_NUMBER);

		// Registering a new instance sends KEY_STATE_CHANGE_EVENT to the state listeners of the
		// other instances, so listening's listener must report it first.
		registered("another");
		assertEquals(KEY_STATE_CHANGE_EVENT, events.poll(5, TimeUnit.SECONDS));
		// Once this answer arrives, any event written to the removed bridge's connection before it
		// has arrived too, so the emptiness check after shutdown also covers that bridge.
		removed.getProperty(PROPERTY_PHONE_NUMBER);

		long start = System.currentTimeMillis();
		service.stop();
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("down", events.poll(5, TimeUnit.SECONDS));
		// Proves there was exactly one registration event and one shutdown event, and no fault on
		// a receive thread.
		assertTrue(events.isEmpty());
		// The service has gone: no answer, and no wait
		assertNull(removed.getProperty(PROPERTY_PHONE_NUMBER));
	}

	@Test(timeout = 20000)
	public void secondBridgeActsForTheSameInstance() {

		NCFBridge first = registered("first");
		// A second bridge for an existing instance can be made from a bridge or from its instance
		// id, and both must report the first bridge's properties.
		NCFBridge byBridge = new NCFBridge(first);
		NCFBridge byId = new NCFBridge(first.getProperty(PROPERTY_INSTANCE_ID));
		assertEquals(first.getProperty(PROPERTY_INSTANCE_ID), byBridge.getProperty(PROPERTY_INSTANCE_ID));
		assertEquals(first.getProperty(PROPERTY_PHONE_NUMBER), byId.getProperty(PROPERTY_PHONE_NUMBER));

		// A message sent to the instance must be receivable through the second bridge.
		byBridge.addMessageListener(messageListener);
		byBridge.getProperty(PROPERTY_PHONE_NUMBER);
		registered("sender").send(KEY_TYPE_SMS, "sms1".getBytes());
		assertEquals("sms1", text(byBridge.receive(KEY_TYPE_SMS)));
	}

	@Test(timeout = 20000)
	public void unregisteredInstanceGetsNoMoreMessages() {

		NCFBridge leaving = registered("leaving");
		leaving.addMessageListener(messageListener);
		// After unregistering, the service no longer knows the instance, so the property comes
		// back as an empty string.
		leaving.unregister();
		assertEquals("", leaving.getProperty(PROPERTY_PHONE_NUMBER));

		NCFBridge sender = registered("sender");
		sender.send(KEY_TYPE_SMS, "sms1".getBytes());
		// Round trips on both bridges let sms1 reach the leaving bridge if it were still
		// subscribed, so an empty queue shows that it was not.
		sender.getProperty(PROPERTY_PHONE_NUMBER);
		leaving.getProperty(PROPERTY_PHONE_NUMBER);
		assertTrue(events.isEmpty());
	}
}
