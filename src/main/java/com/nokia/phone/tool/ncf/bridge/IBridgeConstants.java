/*
 * Shared constants for the bridge protocol: two registration result codes, type keys that send and
 * receive compare against, property names for lookups, and numeric operation codes. Each outgoing
 * datagram carries one of these codes, and the bridge's connection listeners match incoming events
 * against them.
 */
package com.nokia.phone.tool.ncf.bridge;

public interface IBridgeConstants
{

    /**
     * Result codes returned by register, which returns no other value.
     */
    static final int REGISTRATION_SUCCESS = 0;
    static final int REGISTRATION_FAILED = 1;
    public static final String KEY_TYPE_SMS = "SMS";
    public static final String KEY_TYPE_MMS = "MMS";
    public static final String KEY_TYPE_BLUETOOTH = "";
    public static final String KEY_STATE_CHANGE_EVENT = "STATE_CHANGED";
    public static final String KEY_REGISTRATION = "REGISTRATION";
    public static final String PROPERTY_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String PROPERTY_BLUETOOTH_NUMBER = "BLUETOOTH_NUMBER";
    public static final String PROPERTY_INSTANCE_ID = "INSTANCE_ID";
    /**
     * Request codes; RECEIVE_SMS, RECEIVE_MMS, RECEIVE_BLUETOOTH and ADD_STATE_LISTENER are also
     * the codes NCFBridge's connection listeners match on incoming events.
     */
    public static final int OPERATION_REGISTER = 0;
    public static final int OPERATION_UNREGISTER = 1;
    public static final int OPERATION_GET_PROPERTY = 2;
    public static final int OPERATION_ADD_STATE_LISTENER = 3;
    public static final int OPERATION_REMOVE_STATE_LISTENER = 4;
    public static final int OPERATION_SEND_SMS = 5;
    public static final int OPERATION_SEND_MMS = 6;
    public static final int OPERATION_SEND_BLUETOOTH = 7;
    public static final int OPERATION_RECEIVE_SMS = 8;
    public static final int OPERATION_RECEIVE_MMS = 9;
    public static final int OPERATION_RECEIVE_BLUETOOTH = 10;
    public static final int OPERATION_SET_SHUTDOWN_DELAY = 11;
    public static final int OPERATION_SCAN_NCF_SERVICE = 12;
    public static final int OPERATION_GET_AVAILABLE_TECHNOLOGIES = 13;
}
