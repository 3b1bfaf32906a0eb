/*
 * Finds a port by connecting to each port from basePort upward, sending a scan-service Datagram
 * and comparing the reply's payload with a decoded constant. The first port whose reply matches
 * stays in the static port, and running past the range stores -1. getPort creates the single
 * instance, whose constructor runs the probe, so later calls return the stored result without
 * probing again. Each attempt closes its socket in finally, so Connector opens its own connection
 * afterwards.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import com.nokia.phone.tool.ncf.bridge.IBridgeConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;

class PortProbe {

	private static PortProbe instance;

	private static int port = 7653;

	int basePort = 7653;

	int portRange = 10;

	// Tries the ports from basePort on until one answers the probe, or sets port to -1
	private PortProbe() {

		boolean stack = IDProvider.disabled;

		port = basePort;

		for (boolean result = false; !result;) {

			result = false;

			Socket s = null;
			OutputStream os = null;
			InputStream is = null;

			try {
				s = new Socket(decrypt(""), port);
				// A port that accepts but never answers makes readObject throw after five seconds,
				// which counts as a failed port.
				s.setSoTimeout(5000);

				os = s.getOutputStream();
				is = s.getInputStream();

				ObjectOutputStream out = new ObjectOutputStream(os);

				// Build the initial datagram and transmit it
				Datagram request = new Datagram(IDProvider.getUniqueID(), IBridgeConstants.OPERATION_SCAN_NCF_SERVICE, "", new byte[0]);
				out.writeObject(request);
				out.flush();

				ObjectInputStream in = openDatagramInput(is);
				Datagram reply = (Datagram) in.readObject();
				byte[] replydata = reply.getData();

				if (replydata != null && new String(replydata).equals(decrypt("")))
					result = true;

				if (!result) {
					// The search stops once port reaches basePort + portRange. With 7653 and 10, a
					// failure at 7663 gives 7664 > 7663, so 7663 is the last port tried.
					if (port + 1 > basePort + portRange) {
						result = true;
						port = -1;
						if (stack) port++;
					} else {
						port++;
					}
				}

			} catch (Exception ex) {

				// Refused connections, timeouts and rejected classes all land here and count as a
				// failed port.
				if (port + 1 > basePort + portRange) {
					result = true;
					port = -1;
					if (!stack) continue;
				}

				port++;

			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception ex) {
				}

				try {
					if (os != null)
						os.close();
				} catch (Exception ex) {
				}

				try {
					if (s != null)
						s.close();
				} catch (Exception ex) {
				}
			}

			if (stack) {
				return;
			}
		}
	}

	public static int getPort() {

		if (instance == null)
			instance = new PortProbe();

		return port;
	}

	// Object stream that only resolves the Datagram class
	private static ObjectInputStream openDatagramInput(InputStream in) throws IOException {

		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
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

			switch (x % 5) {
			// These keys differ from Connector's, so a constant encoded for one class does not
			// decode in the other.
			case 0:	key = (char) 0x22;	break;
			case 1: key = (char) 0x03;	break;
			case 2: key = (char) 0x73;	break;
			case 3: key = (char) 0x79;	break;
			default: key = (char) 0x50;
			}

			array[x] = (char) (array[x] ^ key);
			
			if (y == 0) {
				jump = true;
			}
		}

		return new String(array);
	}
}
