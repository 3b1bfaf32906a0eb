/*
 * Reads Datagrams from the connector's input in a loop and passes each one to the matcher. An
 * IOException, including a closed stream or a rejected class, disconnects the connector and ends
 * the thread.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import java.io.IOException;

class ReceiveThread extends Thread {

	private final Connector connector;

	public ReceiveThread(Connector connector) {
		
		this.connector = connector;
	}

	public void run() {

		// Looping to read
		while (connector.connected && connector.socket != null && !connector.socket.isClosed()) {

			try {
				Datagram reply = (Datagram) connector.input.readObject();
				connector.matcher.onReceived(reply);

			} catch (ClassNotFoundException ex1) {
				ex1.printStackTrace();
			} catch (IOException ex2) {
				ex2.printStackTrace();
				connector.disconnect();
				break;
			}
		}
	}
}
