/*
 * Transport contract used by the message managers: start or restart, send framed text, close and
 * report state; NB_BYTES_READ sizes each read.
 */
package com.tordavik.bombcatcher.comm;

import com.tordavik.bombcatcher.ihm.GameActivity;

public interface SocketConnectionInterface {

    int NB_BYTES_READ = 10000;
    int CONNECTION_TIME_OUT = 10000;

    void reconnect();
    boolean send(String msg);

    void initConnection(MessageManagerInterface messageManager);

    void close();

    boolean isClosed();

    String getAddress();

    void setGameActivity(GameActivity gameActivity);
}
