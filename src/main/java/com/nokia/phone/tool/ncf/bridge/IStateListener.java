/*
 * Callback for connection state changes and for the device going down.
 */
package com.nokia.phone.tool.ncf.bridge;

public interface IStateListener
{

    public void connectionStateChanged(String state);

    public void deviceGoingDown();
}
