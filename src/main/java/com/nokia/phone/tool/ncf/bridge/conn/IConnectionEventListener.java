/*
 * Receives connection events as an operation code with a byte payload.
 */
package com.nokia.phone.tool.ncf.bridge.conn;

public interface IConnectionEventListener
{

    public void onConnectionEvent(int operation, byte data[]);
}
