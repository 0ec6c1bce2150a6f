/*
 * Base socket transport. reconnect starts one thread running this object, and readMessages blocks
 * on the input stream and passes each chunk of up to NB_BYTES_READ bytes to the message manager,
 * which reassembles whole messages. send writes protocol text to the output stream. doFinalize
 * clears the thread so that reconnect can start again, and it reports a lost connection unless
 * closing was requested through hasToClose. Subclasses supply the streams, close and the address.
 */
package com.tordavik.bombcatcher.comm;

import android.util.Log;

import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcherlite.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SocketConnection implements SocketConnectionInterface, Runnable {

    private static final String LOG_TAG = "SocketConnection";

    protected MessageManagerInterface messageManager;
    protected Thread thread;
    /**
     * Set when closing is requested; it stops the read loop and keeps doFinalize from reporting a
     * lost connection.
     */
    protected boolean hasToClose = false;
    protected GameActivity gameActivity;
    protected InputStream dis;
    protected OutputStream dos;

    public SocketConnection(GameActivity gameActivity){
        this.gameActivity = gameActivity;
    }

    protected void serverUnreachable(GameActivity gameActivity){
        Log.i(LOG_TAG, "serverUnreachable");
        gameActivity.getWarningToastHandler()
                .createToast(R.string.toast_server_unreachable, false);
    }

    protected void readMessages() throws IOException{
        while(!hasToClose && dis != null){
            Log.i(LOG_TAG, "readMessages wait for message");
            byte[] buffer = new byte[NB_BYTES_READ];

            int len = dis.read(buffer);

            // read returns -1 at end of stream; that, or an empty read, ends the loop with an
            // IOException thrown to the caller.
            if(len <= 0)
                throw new IOException("Socket cannot read data correctly");

            final String msg = new String(buffer, 0, len);

            if(msg != null && msg.length() != 0){
                messageManager.translateMessage(msg);
            }
        }
        Log.i(LOG_TAG, "readMessages() end hasToClose="+hasToClose+" dis="+dis);
    }

    @Override
    public boolean send(String msg) {
        try {
            // Returns false, without throwing, when there is no output stream or the write fails.
            if(dos != null){
                dos.write(msg.getBytes());
                return true;
            }
            Log.i(LOG_TAG, "dos null");
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        return false;
    }

    @Override
    public void initConnection(MessageManagerInterface messageManager) {
        // Only the first registration starts the connection; later ones swap the manager on the
        // running connection without reconnecting.
        if(this.messageManager == null){
            this.messageManager = messageManager;
            reconnect();
        }else{
            this.messageManager = messageManager;
        }
    }

    /**
     * sets messageManager without restarting connection
     */
    public void setConnection(MessageManagerInterface messageManager){
        this.messageManager = messageManager;
    }

    public void setMessageManager(MessageManagerInterface messageManager){
        this.messageManager = messageManager;
    }

    @Override
    public void reconnect(){
        // A non-null thread means a connection is already running, so repeated calls start nothing
        // until doFinalize clears it.
        if(thread == null){
            thread = new Thread(this);
            thread.start();
        }
    }

    public void doFinalize(){
        Log.i(LOG_TAG, "doFinalize");
        thread = null;
        if(!hasToClose)
            messageManager.connectionLost();
    }

    @Override
    public void setGameActivity(GameActivity gameActivity){
        this.gameActivity = gameActivity;
    }
}
