/*
 * Stand-in for the NCF service that NCFBridge talks to; the real service is not
 * on this machine. It listens on loopback and routes between the instances that
 * register with it, each known by the alias id that its Datagrams carry.
 * Start it with: java -cp target/classes stubs/ncfservice/NCFService.java [port]
 */
package ncfservice;

import com.nokia.phone.tool.ncf.bridge.IBridgeConstants;
import com.nokia.phone.tool.ncf.bridge.conn.Datagram;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NCFService implements IBridgeConstants, Runnable {

	private final ServerSocket server;

	private final Thread acceptor = new Thread(this);

	private final List<Client> clients = new ArrayList<>();

	// instance id -> its properties
	private final Map<String, Map<String, String>> instances = new HashMap<>();

	private final List<Subscription> subscriptions = new ArrayList<>();

	private int lastInstance;

	private int shutdownDelay;

	public NCFService(int port) throws IOException {

		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor.start();
	}

	public static void main(String[] args) throws IOException {

		NCFService service = new NCFService(args.length > 0 ? Integer.parseInt(args[0]) : 7653);
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
		System.out.println("NCF service stand-in listening on loopback port " + service.server.getLocalPort());
	}

	public void run() {

		try {
			while (true) {
				Client client = new Client(server.accept());
				synchronized (this) {
					clients.add(client);
				}
				new Thread(client).start();
			}
		} catch (IOException closed) {
		}
	}

	// Tells the state listeners that the service goes down, waits the longest delay asked for, and closes
	public void stop() {

		int delay;
		synchronized (this) {
			if (server.isClosed())
				return;
			try {
				server.close();
			} catch (IOException e) {
			}
			deliver(OPERATION_ADD_STATE_LISTENER, null, "STATE_GOING_DOWN");
			delay = shutdownDelay;
		}
		try {
			Thread.sleep(delay);
			acceptor.join(); // the port is free once it has ended
		} catch (InterruptedException e) {
		}
		synchronized (this) {
			for (Client client : clients)
				client.close();
		}
	}

	private synchronized void handle(Client client, Datagram request) {

		int operation = request.getOperation();
		String alias = request.getAliasId();
		String data = new String(request.getData());

		switch (operation) {
		case OPERATION_SCAN_NCF_SERVICE:
			client.send(request.getID(), operation, "");
			break;
		case OPERATION_REGISTER:
			String id = "";
			if (data.length() > 0) {
				id = "instance-" + ++lastInstance;
				Map<String, String> properties = new HashMap<>();
				properties.put(PROPERTY_PHONE_NUMBER, String.format("+35840%07d", lastInstance));
				properties.put(PROPERTY_BLUETOOTH_NUMBER, String.format("00:00:00:00:%02X:%02X", lastInstance >> 8 & 255, lastInstance & 255));
				instances.put(id, properties);
				deliver(OPERATION_ADD_STATE_LISTENER, id, KEY_STATE_CHANGE_EVENT);
			}
			client.send(request.getID(), operation, id);
			break;
		case OPERATION_UNREGISTER:
			if (instances.remove(alias) != null) {
				subscriptions.removeIf(s -> s.alias.equals(alias));
				deliver(OPERATION_ADD_STATE_LISTENER, alias, KEY_STATE_CHANGE_EVENT);
			}
			break;
		case OPERATION_GET_PROPERTY:
			Map<String, String> properties = instances.get(alias);
			String value = properties == null ? null : properties.get(data);
			client.send(request.getID(), operation, value == null ? "" : value);
			break;
		case OPERATION_GET_AVAILABLE_TECHNOLOGIES:
			client.send(request.getID(), operation, KEY_TYPE_SMS + "," + KEY_TYPE_MMS);
			break;
		case OPERATION_ADD_STATE_LISTENER:
		case OPERATION_RECEIVE_SMS:
		case OPERATION_RECEIVE_MMS:
		case OPERATION_RECEIVE_BLUETOOTH:
			subscriptions.add(new Subscription(operation, alias, client));
			break;
		case OPERATION_REMOVE_STATE_LISTENER:
			subscriptions.removeIf(s -> s.operation == OPERATION_ADD_STATE_LISTENER && s.alias.equals(alias) && s.client == client);
			break;
		case OPERATION_SEND_SMS:
		case OPERATION_SEND_MMS:
		case OPERATION_SEND_BLUETOOTH:
			// SEND_SMS + 3 is RECEIVE_SMS, and so on
			deliver(operation + 3, alias, data);
			break;
		case OPERATION_SET_SHUTDOWN_DELAY:
			shutdownDelay = Math.max(shutdownDelay, Integer.parseInt(data));
			break;
		}
	}

	// Sends to each subscription to the operation but the sender's own; messages only to registered instances
	private void deliver(int operation, String from, String data) {

		for (Subscription s : subscriptions)
			if (s.operation == operation && !s.alias.equals(from)
					&& (operation == OPERATION_ADD_STATE_LISTENER || instances.containsKey(s.alias)))
				s.client.send(0, operation, data);
	}

	private synchronized void drop(Client client) {

		clients.remove(client);
		subscriptions.removeIf(s -> s.client == client);
	}

	private static class Subscription {

		final int operation;

		final String alias;

		final Client client;

		Subscription(int operation, String alias, Client client) {

			this.operation = operation;
			this.alias = alias;
			this.client = client;
		}
	}

	private class Client implements Runnable {

		private final Socket socket;

		private final ObjectOutputStream output;

		Client(Socket socket) throws IOException {

			this.socket = socket;
			output = new ObjectOutputStream(socket.getOutputStream());
			output.flush();
		}

		public void run() {

			try {
				ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
				while (true)
					handle(this, (Datagram) input.readObject());
			} catch (Exception closed) {
			} finally {
				drop(this);
				close();
			}
		}

		synchronized void send(int id, int operation, String data) {

			try {
				output.writeObject(new Datagram(id, operation, "", data.getBytes()));
				output.flush();
			} catch (IOException gone) {
			}
		}

		void close() {

			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
