/*
 * Frames and unframes the text protocol between the game and its server, and hands each received
 * message to a subclass handler in arrival order. translateMessage(String) takes raw chunks from
 * the connection and joins each one to any leftover tail. It cuts out complete messages at
 * MESSAGE_SEPARATOR and splits each into uuid, type, detail and arguments. It then starts one
 * MessageTranslation thread per message, and that thread waits for the one before it. The subclass
 * implements send and the four-argument translateMessage, and checkBadAuthentication lets handlers
 * reject refused logins and messages carrying a uuid other than the assigned one.
 */
package com.tordavik.bombcatcher.comm;

import android.util.Log;

import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.tools.Tools;
import com.tordavik.bombcatcherlite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * msg = uuid{#;#}type{#;#}detail{#;#}arg...{#;#}...{#!#}uuid{#;#}type{#;#}detail{#;#}...{#!#}
 */
public abstract class MessageManager implements MessageManagerInterface{

    public static final String MESSAGE_SEPARATOR = "{#!#}";

    public static final String ARGUMENT_SEPARATOR = "{#;#}";

    /**
     * Type codes select a message family; detail codes only mean something within their type, so
     * the same number recurs across families.
     */
    public static final int INFO_TYPE_EXCEPTION = 0;
    public static final int INFO_DETAIL_NEW_EXCEPTION = 0;
    public static final int INFO_DETAIL_EXCEPTION_RECEIVED = 1;

    public static final int INFO_TYPE_AUTHENTICATION = 1;
    public static final int INFO_DETAIL_ASK_AUTHENTICATION = 0;
    public static final int INFO_DETAIL_AUTHENTICATION_UUID = 1;
    public static final int INFO_DETAIL_AUTHENTICATION_REFUSED = 2;
    /**
     * Refusal reasons, read from param[0] of a refused-authentication message in
     * checkBadAuthentication.
     */
    public static final int BAD_LOGIN_PASSWORD = 0;
    public static final int VERSION_TOO_OLD = 1;
    public static final int VERSION_TOO_RECENT = 2;
    public static final int VERSION_CORRUPTED = 3;

    public static final int INFO_TYPE_LEVEL = 2;
    public static final int INFO_DETAIL_ASKS_FOR_UPDATE = 3;
    public static final int INFO_DETAIL_SHARE_LEVEL = 0;
    public static final int INFO_DETAIL_LEVEL_ADDED = 1;
    public static final int INFO_DETAIL_LEVEL_ALREADY_EXISTS = 2;
    public static final int INFO_DETAIL_UPDATE_LEVEL = 4;
    public static final int INFO_DETAIL_END_UPDATE = 5;
    public static final int INFO_DETAIL_TOTAL_SCORE = 6;

    private static final String LOG_TAG = "MessageManager";

    protected SocketConnectionInterface clientConnection;
    protected GameActivity gameActivity;

    /**
     * Text after the last MESSAGE_SEPARATOR of the previous chunk; it is put in front of the next
     * chunk so that a message, or even a separator, split across reads is reassembled.
     */
    private String lastEndMessage = "";
    /**
     * Session identifier assigned by the server; send puts it in front of outgoing messages, and
     * checkBadAuthentication rejects incoming messages that carry another one.
     */
    protected String uuid = "";
    /**
     * The translation started last. The next one waits for it, so messages are handled in the order
     * they arrived.
     */
    private Thread lastTranslation;

    public MessageManager(){

    }
    public MessageManager(GameActivity gameActivity, SocketConnectionInterface clientConnection){
        this();

        this.clientConnection = clientConnection;
        this.gameActivity = gameActivity;

        // Done last so that the connection, which may start reading at once, sees a manager whose
        // activity and connection are already set.
        this.clientConnection.initConnection(this);
    }

    @Override
    public abstract boolean send(int type, int info, String... param);
    public abstract boolean translateMessage(String uuid, int type, int info, String... param);

    public class MessageTranslation extends Thread {

        private String uuid;
        private int type;
        private int detail;
        private String[] args;
        /**
         * Read when the object is built, which is before translateMessage(String) stores this
         * thread as lastTranslation, so it links to the message before it.
         */
        private Thread previous = lastTranslation;

        public MessageTranslation(String uuid, int type, int detail, String[] args){
            this.uuid = uuid;
            this.type = type;
            this.detail = detail;
            this.args = args;
        }

        @Override
        public void run(){
            try{
                if(previous != null)
                    previous.join();
            }catch(InterruptedException e){
                // If interrupted while waiting, this message is dropped without being handled.
                return;
            }
            // Releases the finished predecessor so that completed threads do not stay reachable
            // through a chain of links.
            previous = null;
            translateMessage(uuid, type, detail, args);
        }
    }

    @Override
    public void translateMessage(String msgS){
        // For example, with tail "b{#;#}2" left from before and chunk "{#;#}0{#!#}c", the loop
        // yields the one message "b{#;#}2{#;#}0" and keeps "c" as the new tail.
        msgS = lastEndMessage+msgS;
        int nextIndex = 0;

        List<String> messages = new ArrayList<String>();

        while(true){
            int separatorIndex = msgS.indexOf(MESSAGE_SEPARATOR, nextIndex);
            if(separatorIndex == -1){
                // keep the incomplete tail for the next chunk
                lastEndMessage = msgS.substring(nextIndex);
                break;
            }else{
                messages.add(msgS.substring(nextIndex, separatorIndex));
                nextIndex = separatorIndex + MESSAGE_SEPARATOR.length();
            }
        }
        for(int i=0;i<messages.size();i++){
            // A message "u{#;#}2{#;#}0{#;#}x" splits into four parts: uuid u, type 2, detail 0,
            // args ["x"]; two parts give detail 0 with no args, and a single part is skipped.
            String[] parse = Tools.split(messages.get(i), ARGUMENT_SEPARATOR);

            if(parse.length > 1){
                MessageTranslation messageTranslation = null;
                if(parse.length == 2){
                    messageTranslation = new MessageTranslation(parse[0], Integer.parseInt(parse[1]), 0, new String[0]);
                }else if(parse.length != 3){
                    String[] args = new String[parse.length-3];

                    for(int j=3;j<parse.length;j++){
                        args[j-3] = parse[j];
                    }
                    messageTranslation = new MessageTranslation(parse[0], Integer.parseInt(parse[1]), Integer.parseInt(parse[2]), args);
                }else{
                    messageTranslation = new MessageTranslation(parse[0], Integer.parseInt(parse[1]), Integer.parseInt(parse[2]), new String[0]);
                }
                // Each message gets its own thread, which waits for the one before it, so a uuid
                // assignment is handled before the messages that follow it.
                lastTranslation = messageTranslation;
                messageTranslation.start();
            }
        }
    }

    /**
     * @return true if bad authentication
     */
    protected synchronized boolean checkBadAuthentication(boolean verbosed, String uuid, int type, int info, String... param){
        // A refused login adopts the uuid that the refusal carries and shows a toast chosen by the
        // reason code, or the server text in param[1] for other codes. It then closes the
        // connection; verbosed is passed through to the toast.
        if(type == INFO_TYPE_AUTHENTICATION && info == INFO_DETAIL_AUTHENTICATION_REFUSED){
            Log.i(LOG_TAG, "Authentication refused.");
            this.uuid = uuid;
            if(param.length == 0){
                gameActivity.getWarningToastHandler()
                    .createToast(R.string.authentication_failed_unknown, verbosed);
            }else{
                if(Integer.parseInt(param[0]) == BAD_LOGIN_PASSWORD){
                    gameActivity.getWarningToastHandler()
                        .createToast(R.string.bad_login_password, verbosed);
                }else if(Integer.parseInt(param[0]) == VERSION_TOO_OLD){
                    gameActivity.getWarningToastHandler()
                        .createToast(R.string.version_too_old, verbosed);
                }else if(Integer.parseInt(param[0]) == VERSION_TOO_RECENT){
                    gameActivity.getWarningToastHandler()
                        .createToast(R.string.version_too_recent, verbosed);
                }else if(Integer.parseInt(param[0]) == VERSION_CORRUPTED){
                    gameActivity.getWarningToastHandler()
                        .createToast(R.string.version_corrupted, verbosed);
                }else{
                    gameActivity.getWarningToastHandler()
                        .createToast(param[1], verbosed);
                }
            }
            closeAll();
            return true;
        }
        // Any other message must carry the current uuid. On a mismatch, verbose callers show a
        // warning and finalize the activity, and other callers just close the connection.
        if(!uuid.equals(this.uuid)){
            Log.i(LOG_TAG, "bad UUID. "+uuid+"!="+this.uuid);
            if(verbosed){
                gameActivity.getWarningToastHandler()
                    .createToast(R.string.bad_server_identifier, true);
                gameActivity.doFinalize();
            }else{
                clientConnection.close();
            }
            return true;
        }
        // Returns false only when the message is neither a refusal nor from another uuid.
        return false;
    }

    public void closeAll(){
        clientConnection.close();
    }

    public SocketConnectionInterface getClientConnection(){
        return clientConnection;
    }

    @Override
    public void setClientConnection(SocketConnectionInterface clientConnection){
        this.clientConnection = clientConnection;
    }

    public static String encryptMessage(String password, String uuid, byte[] keysToEncrypt){
        return null;
    }

    public static String decryptMessage(String password, String uuid, byte[] msgToDecrypt){
        return null;
    }

    public String getUuid(){
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean isClosed() {
        // A manager with no connection counts as closed.
        return clientConnection == null || clientConnection.isClosed();
    }

    public void setGameActivity(GameActivity gameActivity){
        this.gameActivity = gameActivity;
        if(clientConnection != null) {
            // Passed on so that the connection's own toasts go to the current activity.
            clientConnection.setGameActivity(gameActivity);
        }
    }
}
