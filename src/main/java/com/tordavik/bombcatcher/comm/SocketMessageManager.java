/*
 * Concrete protocol handler for the game client. Incoming messages are handled one at a time in
 * the synchronized translateMessage. An authentication uuid is adopted, then locally updated
 * levels are pushed and the server is asked for level updates. Every other message must pass
 * checkBadAuthentication before level sharing, level updates, the end-of-update notice or total
 * scores are applied to the local store and screens. send builds the outgoing text from the
 * current uuid, type, detail, any fields the type requires and the caller's arguments, then hands
 * it to the connection.
 */
package com.tordavik.bombcatcher.comm;

import android.util.Log;

import com.tordavik.bombcatcher.constants.Constants;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.ihm.TopScoresIHM;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcher.object.TopScores;
import com.tordavik.bombcatcher.tools.ExceptionManager;
import com.tordavik.bombcatcherlite.Main;
import com.tordavik.bombcatcherlite.R;

import java.util.Date;

public class SocketMessageManager extends MessageManager {

    public SocketMessageManager(GameActivity gameActivity, SocketConnectionInterface clientConnection){
        super(gameActivity, clientConnection);
    }

    private static final String LOG_TAG = "SocketMessageManager";

    /**
     * Merges server data into a stored level and saves it. Scenario levels keep their own
     * descriptive fields, while other levels take them from the server, except that a non-positive
     * minimum move count leaves the stored one. Every level takes the server's last change date as
     * both its creation and last change date, plus the public note and best public time.
     */
    private void updateLevel(Level storedLevel, Level level){
        if(storedLevel.getLevelType() != Constants.SCENARIO_LEVEL_TYPE){
            storedLevel.setScenarioLevel(level.getScenarioLevel());
            storedLevel.setPosition(level.getPosition());
            storedLevel.setDifficulty(level.getDifficulty());
            storedLevel.setLevelType(level.getLevelType());
            storedLevel.setLevelName(level.getLevelName());
            storedLevel.setCreator(level.getCreator());
            if(level.getMinNbMvt() > 0)
                storedLevel.setMinNbMvt(level.getMinNbMvt());
        }
        storedLevel.setCreationDate(level.getLastChangeDate());
        storedLevel.setLastChangeDate(level.getLastChangeDate());
        storedLevel.setPublicNote(level.getPublicNote());
        storedLevel.setBestPublicTime(level.getBestPublicTime());
        storedLevel.setBestPublicTimeOwner(level.getBestPublicTimeOwner());

        BombsweeperResources.getBombsweeperResources().getDAO().simpleUpdateLevel(storedLevel);
    }

    @Override
    public synchronized boolean translateMessage(String uuid, int type, int detail, String... param) {
        try{
            // Handled before checkBadAuthentication, since this is the message that assigns the
            // uuid the check compares against.
            if(type == INFO_TYPE_AUTHENTICATION && detail == INFO_DETAIL_AUTHENTICATION_UUID){
                this.uuid = uuid;

                if(BombsweeperResources.getBombsweeperResources().bombsweeperManager != null)
                    BombsweeperResources.getBombsweeperResources().bombsweeperManager.sendUpdatedLevels();

                // Local changes are pushed first, then updates are requested; send appends the
                // last local level update time.
                send(INFO_TYPE_LEVEL, INFO_DETAIL_ASKS_FOR_UPDATE);
                Log.i(LOG_TAG, "Authentication OK uuid="+this.uuid);
            }else if(!checkBadAuthentication(false, uuid, type, detail, param)){
                if(type == INFO_TYPE_LEVEL){
                    if(detail == INFO_DETAIL_SHARE_LEVEL){
                        if(param.length >= 1){
                            Level level = Level.deserialize(param[0]);

                            if(level != null){
                                Level storedLevel = BombsweeperResources.getBombsweeperResources()
                                    .getDAO().getLevel(level.getUid());

                                // A level with an unknown uid is added; a known one is merged.
                                if(storedLevel == null){
                                    BombsweeperResources.getBombsweeperResources().getDAO().addLevel(level);
                                }else{
                                    updateLevel(storedLevel, level);
                                }
                                gameActivity.askForUpdateActivity();
                            }

                        }
                    }else if(detail == INFO_DETAIL_UPDATE_LEVEL){
                        if(param.length >= 1){
                            Level level = Level.deserializeUpdate(param[0]);

                            if(level != null){
                                Level storedLevel = BombsweeperResources.getBombsweeperResources()
                                    .getDAO().getLevel(level.getUid());

                                // Updates for levels not stored locally are ignored.
                                if(storedLevel != null){
                                    updateLevel(storedLevel, level);
                                }
                            }

                        }
                    }else if(detail == INFO_DETAIL_END_UPDATE){
                        // Unless the app runs under the package com.tordavik.bombcatcher, the
                        // connection is closed after updates end and the shared manager reference
                        // is dropped.
                        if(!Main.APPLICATION_PACKAGE.equals("com.tordavik.bombcatcher")){
                            closeAll();
                            BombsweeperResources.getBombsweeperResources().messageManager = null;
                        }
                    }else if(detail == INFO_DETAIL_TOTAL_SCORE){
                        if(param.length >= 1){
                            TopScores topScores = TopScores.deserialize(param[0]);
                            BombsweeperResources.getBombsweeperResources().getGameConfig().setTopScores(topScores);
                            gameActivity.askForUpdateActivity();

                            TopScoresIHM topScoresIHM = BombsweeperResources.getBombsweeperResources().topScoresIHM;

                            if(topScoresIHM != null)
                                topScoresIHM.askForUpdateActivity();
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Any failure while handling is logged and recorded, and the method still returns
            // true.
            Log.e(LOG_TAG, e.toString());
            ExceptionManager.getExceptionManager().addException(e);
        }
        return true;
    }

    @Override
    public synchronized boolean send(int type, int detail, String... param){
        String msg = "";

        // Every message carries the uuid except a refused-authentication one.
        if(type != INFO_TYPE_AUTHENTICATION || detail != INFO_DETAIL_AUTHENTICATION_REFUSED)
            msg += uuid;

        msg += ARGUMENT_SEPARATOR+type+ARGUMENT_SEPARATOR+detail;

        if(type == INFO_TYPE_AUTHENTICATION){
            // An authentication request appends a fixed 2, the app uuid, the package name and the
            // serialized game config.
            if(detail == INFO_DETAIL_ASK_AUTHENTICATION){
                msg += ARGUMENT_SEPARATOR+2+ARGUMENT_SEPARATOR+Main.BOMBSWEEPER_UUID
                        +ARGUMENT_SEPARATOR+Main.APPLICATION_PACKAGE+ARGUMENT_SEPARATOR+
                        BombsweeperResources.getBombsweeperResources().getGameConfig().completeSerialize();
            }
        }else if(type == INFO_TYPE_LEVEL){
            // Example: with uuid "u", send(INFO_TYPE_LEVEL, INFO_DETAIL_ASKS_FOR_UPDATE) builds
            // "u{#;#}2{#;#}3{#;#}" followed by the last level update time in milliseconds and
            // "{#!#}".
            if(detail == INFO_DETAIL_ASKS_FOR_UPDATE
                    || detail == INFO_DETAIL_SHARE_LEVEL){
                Date lastUpdate = BombsweeperResources.getBombsweeperResources().getDAO()
                        .getLastLevelUpdate();
                msg += ARGUMENT_SEPARATOR+lastUpdate.getTime();
            }
        }

        for(String str: param){
            msg += ARGUMENT_SEPARATOR+str;
        }
        msg += MESSAGE_SEPARATOR;

        return clientConnection.send(msg);
    }

    public void reconnect(){
        clientConnection.reconnect();
    }

    /**
     * Reports the lost connection to the user as an unreachable server; no reconnection is
     * attempted here.
     */
    @Override
    public void connectionLost(){
        gameActivity.getWarningToastHandler()
                .createToast(R.string.toast_server_unreachable, false);
    }
}
