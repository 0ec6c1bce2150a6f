/*
 * Static helpers for splitting strings, formatting dates and loading level definitions from raw
 * resources, one line per level.
 */
package com.tordavik.bombcatcher.tools;

import com.tordavik.bombcatcher.ihm.GameActivity;
import com.tordavik.bombcatcher.object.GameConfig;
import com.tordavik.bombcatcher.object.Level;
import com.tordavik.bombcatcherlite.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tools {

  /**
   * Level files in load order; the config's current level version indexes into this array.
   */
  private static final int[] LEVEL_STORAGE_LIST = { R.raw.world1, R.raw.world2 };
  private static final int DEFAULT_BUFFER_READER_SIZE = 8000;
  private static final DateFormat DATE_FORMATTER = new SimpleDateFormat(
      "dd-MM-yyyy HH:mm");

  /**
   * Pieces between adjacent separators are kept as empty strings, but an empty trailing piece is
   * dropped: split("a;;b;", ";") gives "a", "", "b".
   */
  public static String[] split(String data, String separator) {
    int lastIndex = 0;
    List<String> messageList = new ArrayList<String>();

    while (true) {
      int index = data.indexOf(separator, lastIndex);
      if (index == -1) {
        String endData = data.substring(lastIndex);
        if (endData.length() > 0) {
          messageList.add(endData);
        }
        break;
      } else {
        messageList.add(data.substring(lastIndex, index));
        lastIndex = index + separator.length();
      }
    }

    String[] messages = new String[messageList.size()];
    for (int index = 0; index < messages.length; index++) {
      messages[index] = messageList.get(index);
    }

    return messages;
  }

  public static String getStringDate(Date date) {
    return date != null ? DATE_FORMATTER.format(date) : "";
  }

  public static List<Level> getLevelList(GameActivity activity,
      GameConfig gameConfig) {

    List<Level> levelList = new ArrayList<Level>();
    try {
      // Starts at the config's current version and advances it after each file, so only files not
      // yet loaded are read. Version 0 reads both files and leaves 2, and a later call then
      // returns an empty list.
      while (gameConfig.getCurrentLevelVersion() < LEVEL_STORAGE_LIST.length) {
        int currentLevelVersion = gameConfig.getCurrentLevelVersion();

        InputStream is = activity.getResources().openRawResource(
            LEVEL_STORAGE_LIST[currentLevelVersion]);
        if (is != null) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(is),
              DEFAULT_BUFFER_READER_SIZE);
          String levelString;
          do {
            levelString = reader.readLine();
            if (levelString != null) {
              Level level = Level.deserialize(levelString);
              // Lines that deserialize to null are skipped.
              if (level != null) {
                levelList.add(level);
              }
            }
          } while (levelString != null);
          reader.close();
        }

        gameConfig.setCurrentLevelVersion(currentLevelVersion + 1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return levelList;
  }
}
