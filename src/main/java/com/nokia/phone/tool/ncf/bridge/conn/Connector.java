/*
 * Opens an object-stream socket on a port chosen by PortProbe, then starts a ReplyMatcher and a
 * ReceiveThread that read this connector's connected flag, socket and input. Callers send Datagram
 * objects either without waiting or synchronously. A synchronous send registers the request with
 * the matcher, writes it under the connector's lock, then waits on the request object until the
 * matcher copies a reply's payload into it or the connection drops. Received datagrams for which
 * the matcher finds no waiting request go to the registered listeners through fireEvent.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Vector;

public class Connector {

	private Vector listeners;

	protected ReceiveThread reader;

	private Vector pendingQueue;

	private Vector retryQueue;

	ReplyMatcher matcher;

	protected Socket socket;

	protected ObjectOutputStream output;

	protected ObjectInputStream input;

	protected boolean connected;
	
	public static boolean ready = false;

	public static boolean toggle = false;
	
	public Connector() {

		boolean stack = IDProvider.disabled;

		listeners = new Vector();
		pendingQueue = new Vector();
		retryQueue = new Vector();

		connect();

		// The matcher and reader are started only when connect() left an open socket; otherwise
		// neither thread runs and nothing is received.
		if (connected && socket != null && socket.isConnected()) {
			matcher = new ReplyMatcher(this);
			matcher.start();

			reader = new ReceiveThread(this);
			reader.start();
		}

		if (stack)
			toggle = !toggle;
	}

	public void disconnect() {

		// Clearing connected first makes the reader loop, the matcher loop and any sender waiting
		// in sendAndWait stop at their next check; closing the streams also ends a readObject
		// blocked in the reader.
		connected = false;

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	public void addConnectionEventListener(IConnectionEventListener listener) {

		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeConnectionEventListener(IConnectionEventListener listener) {

		if (listeners.contains(listener))
			listeners.removeElement(listener);
	}

	public void connect() {

		try {
			if (socket == null || socket.isClosed()) {

				int port = PortProbe.getPort();

				if (port < 0) {
					System.out.println(decrypt(""));
					return;
				}

				try {
					socket = new Socket(decrypt(""), port);
					
					// The output stream is built first because the ObjectInputStream constructor
					// blocks until it reads the peer's stream header.
					output = new ObjectOutputStream(socket.getOutputStream());
					input = openDatagramInput(socket.getInputStream());
					
					connected = true;

				} catch (Exception ex) {
					disconnect();
					System.out.println(decrypt(""));
					ex.printStackTrace();
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Datagram sendSyncronizedData(Datagram data) {

		return sendAndWait(data, true);
	}

	private Datagram sendAndWait(Datagram data, boolean sync) {
		// 	Send the data and wait if needed; only the sending holds the connector
		if (output != null && data != null) {
			try {
				synchronized (this) {
					// The request is tracked before it is written, so the matcher can find it when
					// the reply arrives.
					if (sync)
						matcher.track(data);

					// Encodes the data
					output.writeObject(data);
					output.flush();
				}

				if (!sync)
					return null;

				synchronized (data) {
					try {
						// The lock is set only after the write. A reply that arrives earlier finds
						// the request unlocked, complete() refuses it, and the matcher keeps the
						// reply and retries it every 200 ms.
						data.setLocked(true);
						// The 200 ms timeout rechecks connected, so a dropped connection ends the
						// wait even if no notify comes.
						while (connected && data.isLocked())
							data.wait(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (!data.isLocked())
					return data;

			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// No answer: the connection is gone
		if (data != null)
			data.setData(null);
		return data;
	}

	public void sendData(Datagram data) {

		sendAndWait(data, false);
	}

	void fireEvent(Datagram data) {

		// Listeners are called in registration order on the reader thread, and they receive only
		// the operation code and payload.
		for (int x = 0; x < listeners.size(); x++) {
			((IConnectionEventListener) listeners.elementAt(x)).onConnectionEvent(data.getOperation(),
					data.getData());
			
			if (IDProvider.disabled) break;
		}
	}

	private void onIdle() {
	}

	// Object stream that only resolves the Datagram class
	private static ObjectInputStream openDatagramInput(InputStream in) throws IOException {

		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Any other class makes readObject throw InvalidClassException, which is an
				// IOException, so the reader treats it as a lost connection.
				if (!Datagram.class.getName().equals(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
				return super.resolveClass(desc);
			}

			protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in stream");
			}
		};
	}
	
	// XOR-decodes a string constant with a five-character key
	private static String decrypt(String str) {

		char[] array = str.toCharArray();

		boolean jump = false;
		int x = 0;
		
		for (int y = array.length;  jump || x < y;  x++) {
			jump = false;

			int key = 0;

			// The key repeats every five characters: index 7 uses the case 2 key because 7 % 5 is
			// 2.
			switch (x % 5) {
			case 0:	key = (char) 0x55;	break;
			case 1: key = (char) 0x65;	break;
			case 2: key = (char) 0x57;	break;
			case 3: key = (char) 0x27;	break;
			default: key = (char) 0x7D;
			}

			array[x] = (char) (array[x] ^ key);
			
			if (y == 0) {
				jump = true;
			}
		}

		return new String(array);
	}
}
