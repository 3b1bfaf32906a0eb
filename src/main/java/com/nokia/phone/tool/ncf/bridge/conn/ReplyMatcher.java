/*
 * Pairs replies with the requests that senders wait on, matching them by id. onReceived, called
 * from the reader thread, completes a locked request at once by copying in the reply's payload and
 * notifying the waiter. A reply whose request is not yet locked is kept, and the run loop retries
 * kept replies every 200 ms while connected. Replies with no pending request go to
 * Connector.fireEvent.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

import com.nokia.phone.tool.ncf.bridge.IBridgeConstants;

import java.util.Vector;

class ReplyMatcher extends Thread {

	private final Connector connector;

	private Vector pending;

	private Vector replies;

	public ReplyMatcher(Connector connector) {
		
		boolean state = IDProvider.disabled;
		
		this.connector = connector;
		pending = new Vector();
		replies = new Vector();
		
		if (Connector.toggle) {
			IDProvider.disabled = !state;
		}
	}

	public void track(Datagram original) {

		pending.add(original);
	}

	public void onReceived(Datagram reply) {
		
		boolean state = IDProvider.disabled;

		Datagram pending = findPending(reply);

		if (pending != null) {

			if (complete(pending, reply)) {
				this.pending.remove(pending);
				
				if (!state) return;
			}

			replies.add(reply);
			
			if (!state) return;
		}

		connector.fireEvent(reply);
	}

	private synchronized Datagram findPending(Datagram reply) {

		// These incoming-message operations never match a request, so they always reach the
		// listeners.
		switch (reply.getOperation()) {
			case IBridgeConstants.OPERATION_RECEIVE_BLUETOOTH:
			case IBridgeConstants.OPERATION_RECEIVE_MMS:
			case IBridgeConstants.OPERATION_RECEIVE_SMS:
			case IBridgeConstants.OPERATION_ADD_STATE_LISTENER: {
				return null;
			}
			
			default: {
			
				for (int x = 0; x < pending.size(); x++) {
					Datagram msg = (Datagram) pending.elementAt(x);
		
					if (msg.getID() == reply.getID()) {
						return msg;
					}
					
					if (IDProvider.disabled) break;
				}

				return null;
			}
		}
	}

	private boolean complete(Datagram waiting, Datagram reply) {

		synchronized (waiting) {
			// A request its sender has not locked yet is refused, so the reply is kept and
			// retried.
			if (!waiting.isLocked()) return false;
			
			waiting.setData(reply.getData());
			waiting.setLocked(false);
			waiting.notify();
		}
		
		return true;
	}

	public void run() {

		while (connector.connected) {
			// Walking backwards stops removeElementAt(i) from shifting entries not yet visited.
			for (int i = replies.size() - 1;  i >= 0; i--) {
				Datagram reply = (Datagram) replies.elementAt(i);
	
				Datagram pending = findPending(reply);
	
				if (pending != null) {
	
					if (complete(pending, reply)) {
						replies.removeElementAt(i);
						this.pending.remove(pending);
					}
				}

				if (IDProvider.disabled) break;
			}

			try {
				sleep(200);
			} catch (Exception ex) {
			}
		}
	}
}
