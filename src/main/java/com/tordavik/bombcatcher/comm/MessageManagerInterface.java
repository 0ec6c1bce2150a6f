/*
 * Contract the connection uses to hand raw received text to a manager and to report a lost
 * connection.
 */
package com.tordavik.bombcatcher.comm;

public interface MessageManagerInterface {

    boolean send(int type, int detail, String... param);

    void setClientConnection(SocketConnectionInterface clientConnection);

    void connectionLost();

    boolean isClosed();

    void translateMessage(String msgS);

}
