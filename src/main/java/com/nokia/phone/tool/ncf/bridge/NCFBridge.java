/*
 * Client-side access to an external messaging service through one Connector, sending Datagram
 * requests tagged with a unique id, an operation code and the instance id. Registration, property
 * lookup and technology discovery wait for a synchronized reply, while every other request is sent
 * without waiting. Incoming messages pass through one shared connection listener that queues each
 * payload per type under that type's lock and wakes a blocked receive call. A separate listener
 * forwards state strings to the registered state listeners. Receivers start lazily, each at most
 * once, from receive or addMessageListener.
 */
package com.nokia.phone.tool.ncf.bridge;

import com.nokia.phone.tool.ncf.bridge.conn.Connector;
import com.nokia.phone.tool.ncf.bridge.conn.Datagram;
import com.nokia.phone.tool.ncf.bridge.conn.IConnectionEventListener;
import com.nokia.phone.tool.ncf.bridge.conn.IDProvider;

import java.util.StringTokenizer;
import java.util.Vector;

public class NCFBridge
    implements IBridgeConstants
{

    /**
     * Monitors for the matching receive queues: the connection listener adds and notifies under
     * them, and receive waits under them.
     */
    private Object smsLock;
    private Object mmsLock;
    private Object btLock;
    private Connector msgConnector;
    /**
     * Per-type flags set when that type's RECEIVE request is sent, so each request goes out at
     * most once; no shown code clears them.
     */
    private boolean smsReceiverStarted;
    private boolean mmsReceiverStarted;
    private boolean btReceiverStarted;
    /**
     * Set when the shared messageListener is created and attached, so it is attached only once.
     */
    private boolean msgReceiverStarted;
    /**
     * Cleared by the first Bluetooth send, the only one that pauses before sending.
     */
    private boolean firstTime;
    /**
     * Set by a successful register and cleared by unregister; while set, register returns
     * REGISTRATION_FAILED without contacting the service.
     */
    private boolean registered;
    private String registerdAliasId;
    /**
     * True while stateListener is attached to the connector; removeStateListener and
     * stopStateListener clear it.
     */
    private boolean stateListeningStated;
    private String instanceId;
    /**
     * Technology names parsed from the service's comma-separated reply, fetched once and then
     * reused.
     */
    private String availableTechnologies[];
    private int incomeIndex;
    /**
     * FIFO queues of raw payload byte arrays, one per type; the connection listener appends and
     * receive takes from index 0.
     */
    private Vector recMms;
    private Vector recSms;
    private Vector recBt;
    private Vector vectStateListeners;
    private Vector vectMessageListener;
    private IConnectionEventListener messageListener;
    private IConnectionEventListener stateListener;

    /**
     * Creates the locks, queues and connector; instanceId stays null until another constructor or
     * register sets it.
     */
    public NCFBridge()
    {
        smsLock = new Object();
        mmsLock = new Object();
        btLock = new Object();
        firstTime = true;
        incomeIndex = 1;
        vectStateListeners = new Vector();
        vectMessageListener = new Vector();
        recMms = new Vector();
        recSms = new Vector();
        recBt = new Vector();
        msgConnector = new Connector();
    }

    /**
     * Uses the given id as the instance id sent with every datagram.
     */
    public NCFBridge(String id)
    {
        this();
        if(id == null || id.length() == 0)
            try
            {
                throw new IllegalArgumentException("Illegal instanceId: " + id);
            }
            catch(Exception e) { }
        instanceId = id;
    }

    /**
     * Copies another bridge's instance id so both tag their requests alike; locks, queues,
     * listeners and connector are new.
     */
    public NCFBridge(NCFBridge bridge)
    {
        this();
        String id = bridge.instanceId;
        if(id == null || id.length() == 0)
            try
            {
                throw new IllegalArgumentException("Passed NCFBridge has illegal instanceId: " + id);
            }
            catch(Exception e) { }
        instanceId = id;
    }

    /**
     * Sends the alias as a synchronous REGISTER request and takes the reply payload as the new
     * instance id. A non-empty reply sets registered and returns REGISTRATION_SUCCESS, so a reply
     * of the bytes "A1" makes instanceId "A1". A missing or empty reply, or a call while already
     * registered, returns REGISTRATION_FAILED.
     */
    public int register(String alias)
    {
        if(!registered)
        {
            // alias must be non-null; getBytes uses the platform default charset.
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_REGISTER, instanceId, alias.getBytes());
            Datagram response = msgConnector.sendSyncronizedData(datagram);
            byte data[] = response.getData();
            if(data != null)
            {
                // instanceId is overwritten before the length check, so an empty reply still
                // replaces it.
                instanceId = new String(data);
                if(instanceId != null && instanceId.length() > 0)
                {
                    registered = true;
                    return REGISTRATION_SUCCESS;
                }
            }
        }
        return REGISTRATION_FAILED;
    }

    /**
     * Sends UNREGISTER without waiting for a reply and clears the flag at once, which lets
     * register run again.
     */
    public void unregister()
    {
        Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_UNREGISTER, instanceId, new byte[0]);
        msgConnector.sendData(datagram);
        registered = false;
    }

    /**
     * PROPERTY_INSTANCE_ID is answered locally from the cached id. Any other name goes out as a
     * synchronous GET_PROPERTY request, and the reply bytes are returned as a string. A null name
     * or a reply without payload gives null.
     */
    public String getProperty(String property)
    {
        if(property == null)
            return null;
        if(property.equals(PROPERTY_INSTANCE_ID))
            return instanceId;
        Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_GET_PROPERTY, instanceId, property.getBytes());
        Datagram response = msgConnector.sendSyncronizedData(datagram);
        byte data[] = response.getData();
        if(data != null)
            return new String(data);
        return null;
    }

    public void setShutdownDelay(int delay)
    {
        // The delay is sent as its decimal text, so 500 becomes the bytes of "500".
        Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_SET_SHUTDOWN_DELAY, instanceId, Integer.toString(delay).getBytes());
        msgConnector.sendData(datagram);
    }

    /**
     * Maps the type key to its SEND operation and posts the payload without waiting. An
     * unrecognised key is printed and dropped, and type must be non-null.
     */
    public void send(String type, byte data[])
    {
        int operation;
        if(type.equals(KEY_TYPE_SMS))
            operation = OPERATION_SEND_SMS;
        else
        if(type.equals(KEY_TYPE_MMS))
            operation = OPERATION_SEND_MMS;
        else
        if(type.equals(KEY_TYPE_BLUETOOTH))
        {
            operation = OPERATION_SEND_BLUETOOTH;
            // Only the first Bluetooth send waits, for up to one second on this bridge's monitor,
            // before its datagram goes out; later sends go straight through.
            if(firstTime)
                try
                {
                    synchronized(this)
                    {
                        wait(1000L);
                    }
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            firstTime = false;
        } else
        {
            System.out.println("ILLEGAL KEY VALUE FOR SEND: " + type);
            return;
        }
        Datagram datagram = new Datagram(IDProvider.getUniqueID(), operation, instanceId, data);
        msgConnector.sendData(datagram);
    }

    /**
     * Blocks until a payload of the given type is queued, starting that type's receiver on first
     * use, then removes and returns the oldest byte array. An unknown type returns null at once.
     * An interrupt during the SMS wait returns null directly, while other exceptions print a stack
     * trace in the outer catch and return null.
     */
    public Object receive(String type)
    {
        try
        {
            if(type.equals(KEY_TYPE_SMS))
            {
                if(!smsReceiverStarted)
                    startMessageReceiver(KEY_TYPE_SMS);
                synchronized(smsLock)
                {
                    // A loop rather than a single check, so a thread that wakes and finds the
                    // queue still empty waits again.
                    while(recSms.size() == 0)
                        try
                        {
                            smsLock.wait();
                        }
                        catch(InterruptedException interruptedexception)
                        {
                            return null;
                        }
                    Object smsMessage = recSms.elementAt(0);
                    recSms.remove(0);
                    return smsMessage;
                }
            }
            if(type.equals(KEY_TYPE_MMS))
            {
                if(!mmsReceiverStarted)
                    startMessageReceiver(KEY_TYPE_MMS);
                synchronized(mmsLock)
                {
                    while(recMms.size() == 0)
                        mmsLock.wait();
                    Object mmsMessage = recMms.elementAt(0);
                    recMms.remove(0);
                    return mmsMessage;
                }
            }
            if(!type.equals(KEY_TYPE_BLUETOOTH))
                return null;
            if(!btReceiverStarted)
                startMessageReceiver(KEY_TYPE_BLUETOOTH);
            synchronized(btLock)
            {
                while(recBt.size() == 0)
                    btLock.wait();
                Object btMessage = recBt.elementAt(0);
                recBt.remove(0);
                return btMessage;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Duplicates are ignored, and the first listener added starts the connector-side state
     * listener.
     */
    public void addStateListener(IStateListener listener)
    {
        if(!vectStateListeners.contains(listener))
        {
            vectStateListeners.add(listener);
            if(!stateListeningStated)
                startStateListener();
        }
    }

    /**
     * REMOVE_STATE_LISTENER goes out and the connector listener is detached only when the last
     * listener is removed, so a later add starts a fresh one.
     */
    public void removeStateListener(IStateListener listener)
    {
        if(vectStateListeners.contains(listener))
        {
            vectStateListeners.remove(listener);
            if(vectStateListeners.size() > 0)
                return;
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_REMOVE_STATE_LISTENER, instanceId, new byte[0]);
            msgConnector.sendData(datagram);
            msgConnector.removeConnectionEventListener(stateListener);
            stateListeningStated = false;
        }
    }

    /**
     * Each newly added listener calls startMessageListeners, which starts a receiver for every
     * reported technology not yet started. The first such call also fetches the technology list.
     */
    public void addMessageListener(IMessageListener listener)
    {
        if(!vectMessageListener.contains(listener))
        {
            vectMessageListener.addElement(listener);
            startMessageListeners();
        }
    }

    /**
     * Removing a listener stops no receiver; payloads keep queuing for receive.
     */
    public void removeMessageListener(IMessageListener listener)
    {
        if(vectMessageListener.contains(listener))
            vectMessageListener.remove(listener);
    }

    /**
     * Tears down in order: the state listener with its REMOVE request, then the message listener,
     * then the connection.
     */
    private void stopAll()
    {
        stopStateListener();
        stopReceivers();
        msgConnector.disconnect();
    }

    /**
     * Fetches once with a synchronous request and splits the reply on commas, so "SMS,MMS" gives
     * {"SMS", "MMS"}. A reply without payload caches an empty array, so the service is not asked
     * again.
     */
    private String[] getAvailableTechnologies()
    {
        if(availableTechnologies == null)
        {
            Vector vector = new Vector();
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_GET_AVAILABLE_TECHNOLOGIES, instanceId, new byte[0]);
            Datagram response = msgConnector.sendSyncronizedData(datagram);
            byte data[] = response.getData();
            if(data != null)
            {
                // StringTokenizer skips empty tokens, so "SMS,,MMS" still yields two entries.
                for(StringTokenizer tokenizer = new StringTokenizer(new String(data), ","); tokenizer.hasMoreElements(); vector.add(tokenizer.nextElement()));
            }
            availableTechnologies = new String[vector.size()];
            vector.copyInto(availableTechnologies);
        }
        return availableTechnologies;
    }

    /**
     * Starts a receiver for each reported technology that matches a type key; other names are
     * ignored.
     */
    private void startMessageListeners()
    {
        if(availableTechnologies == null)
            getAvailableTechnologies();
        if(availableTechnologies != null)
        {
            for(int i = 0; i < availableTechnologies.length; i++)
                if(availableTechnologies[i].equals(KEY_TYPE_SMS))
                {
                    if(!smsReceiverStarted)
                        startMessageReceiver(KEY_TYPE_SMS);
                } else
                if(availableTechnologies[i].equals(KEY_TYPE_MMS))
                {
                    if(!mmsReceiverStarted)
                        startMessageReceiver(KEY_TYPE_MMS);
                } else
                if(availableTechnologies[i].equals(KEY_TYPE_BLUETOOTH) && !btReceiverStarted)
                    startMessageReceiver(KEY_TYPE_BLUETOOTH);

        }
    }

    /**
     * The first call creates and attaches the shared messageListener. Each call then sends the
     * RECEIVE request for the given type unless it was already sent. The listener queues payloads
     * of all three types, whichever receivers were requested.
     */
    private void startMessageReceiver(String type)
    {
        if(!msgReceiverStarted)
        {
            msgReceiverStarted = true;
            messageListener = new IConnectionEventListener() {

                public void onConnectionEvent(int operation, byte data[])
                {
                    // Read before the payload is handled; it decides whether the shared
                    // Connector.toggle flag is flipped once handling ends.
                    boolean ready = Connector.ready;
                    if(operation == OPERATION_RECEIVE_SMS)
                        synchronized(smsLock)
                        {
                            // Null or empty payloads are dropped without notification. Queuing,
                            // listener callbacks and the wake-up all run while holding the type's
                            // lock.
                            if(data != null && data.length > 0)
                            {
                                recSms.add(data);
                                notifyMessageListeners(decodeString(""));
                                // Wakes one waiting receive call for the one item just queued.
                                smsLock.notify();
                            }
                        }
                    else
                    if(operation == OPERATION_RECEIVE_MMS)
                        synchronized(mmsLock)
                        {
                            if(data != null && data.length > 0)
                            {
                                recMms.add(data);
                                notifyMessageListeners(decodeString(""));
                                mmsLock.notify();
                            }
                        }
                    else
                    if(operation == OPERATION_RECEIVE_BLUETOOTH)
                        synchronized(btLock)
                        {
                            if(data != null && data.length > 0)
                            {
                                recBt.add(data);
                                notifyMessageListeners(decodeString(""));
                                btLock.notify();
                            }
                        }
                    if(ready)
                        Connector.toggle = !Connector.toggle;
                }
            }
;
            msgConnector.addConnectionEventListener(messageListener);
        }
        if(!smsReceiverStarted && type.equals(KEY_TYPE_SMS))
        {
            smsReceiverStarted = true;
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_RECEIVE_SMS, instanceId, new byte[0]);
            msgConnector.sendData(datagram);
        }
        if(!btReceiverStarted && type.equals(KEY_TYPE_BLUETOOTH))
        {
            btReceiverStarted = true;
            Datagram btDatagram = new Datagram(IDProvider.getUniqueID(), OPERATION_RECEIVE_BLUETOOTH, instanceId, new byte[0]);
            msgConnector.sendData(btDatagram);
        }
        if(!mmsReceiverStarted && type.equals(KEY_TYPE_MMS))
        {
            mmsReceiverStarted = true;
            Datagram mmsDatagram = new Datagram(IDProvider.getUniqueID(), OPERATION_RECEIVE_MMS, instanceId, new byte[0]);
            msgConnector.sendData(mmsDatagram);
        }
    }

    /**
     * Does nothing without listeners or when already started. Otherwise it attaches a listener
     * that turns the payload of each ADD_STATE_LISTENER event into a state string, then asks the
     * service to start sending such events.
     */
    private void startStateListener()
    {
        if(vectStateListeners.size() > 0 && !stateListeningStated)
        {
            stateListeningStated = true;
            stateListener = new IConnectionEventListener() {

                public void onConnectionEvent(int operation, byte data[])
                {
                    if(operation == OPERATION_ADD_STATE_LISTENER)
                        notifyStateListeners(new String(data));
                }
            }
;
            msgConnector.addConnectionEventListener(stateListener);
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_ADD_STATE_LISTENER, instanceId, new byte[0]);
            msgConnector.sendData(datagram);
        }
    }

    /**
     * Sends the same request as the last-removal path of removeStateListener, but keeps the
     * registered listeners in the vector.
     */
    private void stopStateListener()
    {
        if(stateListeningStated)
        {
            Datagram datagram = new Datagram(IDProvider.getUniqueID(), OPERATION_REMOVE_STATE_LISTENER, instanceId, new byte[0]);
            msgConnector.sendData(datagram);
            msgConnector.removeConnectionEventListener(stateListener);
            stateListeningStated = false;
        }
    }

    /**
     * Detaches the shared message listener if one was created; no request is sent to the service.
     */
    private void stopReceivers()
    {
        if(messageListener != null)
            msgConnector.removeConnectionEventListener(messageListener);
    }

    /**
     * The exact string STATE_GOING_DOWN gives each listener deviceGoingDown followed by stopAll,
     * so with two listeners stopAll runs twice; any other state goes to connectionStateChanged.
     * The listener count is read once, before the loop.
     */
    private void notifyStateListeners(String state)
    {
        if(state == null)
            return;
        boolean goingDown = state.equals("STATE_GOING_DOWN");
        int i = vectStateListeners.size();
        for(int j = 0; j < i; j++)
        {
            IStateListener listener = (IStateListener)vectStateListeners.elementAt(j);
            if(goingDown)
            {
                listener.deviceGoingDown();
                stopAll();
            } else
            {
                listener.connectionStateChanged(state);
            }
        }

    }

    /**
     * Calls each message listener in the order added. The connection listener calls this while
     * holding the current type's queue lock.
     */
    private void notifyMessageListeners(String type)
    {
        int i = vectMessageListener.size();
        for(int j = 0; j < i; j++)
            ((IMessageListener)vectMessageListener.elementAt(j)).notifyIncomingMessage(type);

    }

    /**
     * Works on a copy from toCharArray, so s is unchanged. The result has the same length, and
     * applying the method twice restores the input because each position always gets the same key.
     */
    private static String decodeString(String s)
    {
        char chars[] = s.toCharArray();
        int length = chars.length;
        int index = 0;
        // xor each character with a repeating five-value key
        while(index < length)
        {
            int key;
            // index % 5 picks the key, so positions 0, 5 and 10 use the first value, positions 1
            // and 6 the second, and so on.
            switch(index % 5)
            {
            case 0:
                key = 24;
                break;

            case 1:
                key = 6;
                break;

            case 2:
                key = 74;
                break;

            case 3:
                key = 13;
                break;

            default:
                key = 68;
                break;
            }
            // Every key is below 128, so only the low seven bits of a character can change.
            chars[index] = (char)(chars[index] ^ key);
            index++;
        }

        return new String(chars);
    }

}
