/*
 * Callback told of each incoming message, given only its type string.
 */
package com.nokia.phone.tool.ncf.bridge;

public interface IMessageListener
{

    public void notifyIncomingMessage(String type);
}
