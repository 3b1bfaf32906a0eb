// Two bridges on the NCF service: one sends two SMS, the other receives them.
// Run with: java -cp target/classes example/SmsExample.java
import com.nokia.phone.tool.ncf.bridge.IBridgeConstants;
import com.nokia.phone.tool.ncf.bridge.NCFBridge;

public class SmsExample {

	public static void main(String[] args) {

		NCFBridge receiver = new NCFBridge();
		receiver.register("receiver");
		// Starts the receivers, so that nothing sent from now on is lost
		receiver.addMessageListener(type -> System.out.println("receiver: a message came in"));

		NCFBridge sender = new NCFBridge();
		if (sender.register("sender") != IBridgeConstants.REGISTRATION_SUCCESS) {
			System.out.println("sender: registration failed");
			System.exit(1);
		}
		System.out.println("sender: INSTANCE_ID " + sender.getProperty(IBridgeConstants.PROPERTY_INSTANCE_ID));
		System.out.println("sender: PHONE_NUMBER " + sender.getProperty(IBridgeConstants.PROPERTY_PHONE_NUMBER));
		// getBytes and new String below both use the platform's default charset, so the text comes
		// back unchanged.
		sender.send(IBridgeConstants.KEY_TYPE_SMS, "Hello".getBytes());
		sender.send(IBridgeConstants.KEY_TYPE_SMS, "Goodbye".getBytes());

		// Two SMS were sent, so two are read, in the order they were sent.
		for (int i = 0; i < 2; i++)
			System.out.println("receiver: SMS " + new String((byte[]) receiver.receive(IBridgeConstants.KEY_TYPE_SMS)));
		System.exit(0);
	}
}
