/*
 * Holds shared integer codes and tuning values for the game. The codes are grouped by purpose:
 * directions, orientations, game and editor states, button and object types, level sort orders and
 * level update results. A value only has meaning inside its own group, because the same numbers
 * recur across groups. For example, 0 is LEFT_DIRECTION, HORIZONTAL_ORIENTATION, RUNNING_STATE and
 * BAR_TYPE.
 */
package com.tordavik.bombcatcher.constants;

public class Constants {
	/**
	 * The four real directions take 0 to 3 in the order left, top, right, bottom, so -1 marks
	 * none.
	 */
	public static final int NO_DIRECTION = -1;
	public static final int LEFT_DIRECTION = 0;
	public static final int TOP_DIRECTION = 1;
	public static final int RIGHT_DIRECTION = 2;
	public static final int BOTTOM_DIRECTION = 3;
	
	/**
	 * -1 marks no orientation, beside horizontal 0 and vertical 1.
	 */
	public static final int NO_ORIENTATION = -1;
	public static final int HORIZONTAL_ORIENTATION = 0;
	public static final int VERTICAL_ORIENTATION = 1;
	
	public static final int RUNNING_STATE = 0;
	public static final int CREATING_STATE = 1;
	public static final int TESTING_STATE = 2;
	public static final int EDITING_STATE = 3;
	
	public static final int EDITOR_DEFAULT_STATE = 0;
	public static final int EDITOR_BAR_STATE = 1;
	public static final int EDITOR_ROTATING_BAR_STATE = 2;
	
	public static final int BAR_BUTTON_TYPE = 0;
	public static final int ROTATING_BAR_BUTTON_TYPE = 1;
	public static final int ROTATE_BUTTON_TYPE = 2;
	public static final int DELETE_BUTTON_TYPE = 3;
	
	public static final int BAR_TYPE = 0;
	public static final int ROTATING_BAR_TYPE = 1;
	public static final int SCENARIO_LEVEL_TYPE = 2;
	public static final int BOMB_TYPE = 4;
	public static final int SPRITE_TYPE = 5;
	public static final int FINGER_TYPE = 6;
	public static final int PILON_TYPE = -1;
	
	public static final int BACK_BUTTON_TYPE = 7;
	
	
	public static final String DEFAULT_LEVEL_NAME = "";
	/**
	 * A new level starts at 4 by 6, with both sides inside the MIN_LEVEL_SIZE to MAX_LEVEL_SIZE
	 * range of 4 to 20.
	 */
	public static final int DEFAULT_LEVEL_WIDTH = 4;
	public static final int DEFAULT_LEVEL_HEIGHT = 6;
	/**
	 * The default of 30 sits above MIN_TIME_TO_EXPLODE of 10.
	 */
	public static final int DEFAULT_TIME_TO_EXPLODE = 30;
	public static final int MAX_LEVEL_SIZE = 20;
	public static final int MIN_LEVEL_SIZE = 4;

	public static final String SCENARIO_LEVEL = "scenario_level";
	
	public static final int MIN_MVT_TO_VALID_LEVEL = 3;
	public static final int MAX_MVT_TO_WIN_TWO_STARS = 5;
	public static final int MAX_NB_STARS = 3;
	public static final int MIN_TIME_TO_EXPLODE = 10;
	
	public static final String GAME_STATE = "game_state";
	
	public static final int USER_LEVEL_TYPE = 0;
	public static final int USER_VALIDATED_LEVEL_TYPE = 1;
	public static final int LEVEL_CREATED_TO_BE_SHARED = 4;
	

	public static final int PLAYING_STATE = 0;
	public static final int WINNING_STATE = 1;
	public static final int WON_STATE = 2;
	public static final int LOSING_STATE = 3;
	public static final int LOST_STATE = 4;
	public static final int PREVIEW_STATE = 4;
	public static final int PLAYING_CUSTOM_STATE = 5;
	public static final int TUTORIAL_STATE = 6;
	
	
	/**
	 * Sort-order codes run 0 to 4 over date, position, name, difficulty and note.
	 */
	public static final int LEVEL_ORDER_BY_DATE = 0;
	public static final int LEVEL_ORDER_BY_POSITION = 1;
	public static final int LEVEL_ORDER_BY_NAME = 2;
	public static final int LEVEL_ORDER_BY_DIFFICULTY = 3;
	public static final int LEVEL_ORDER_BY_NOTE = 4;
	
	/**
	 * Update results: 0 means nothing changed, 1 a new best time, 2 a new note.
	 */
	public static final int LEVEL_NOT_UPDATED = 0;
	public static final int LEVEL_UPDATED_BEST_TIME = 1;
	public static final int LEVEL_UPDATED_NOTE = 2;
	
	/**
	 * A double, so divisions by it stay floating point.
	 */
	public static final double DECIMAL_PRECISION = 1000.0D;
	
	/**
	 * Text sizes as fractions of a reference size: for a reference of 1000 they give 80, 60, 40
	 * and 30.
	 */
	public static final double RATIO_BIG_TEXT = 0.08;
	public static final double RATIO_MEDIUM_TEXT = 0.06;
	public static final double RATIO_SMALL_TEXT = 0.04;
	public static final double RATIO_VERY_SMALL_TEXT = 0.03;
	
	public static final int MAX_ATTEMPT_TO_FREE_BITMAP = 5;
}
