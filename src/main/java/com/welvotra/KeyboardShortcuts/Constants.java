/*
 * Gathers fixed values shared across the app: a package-style app name, two nested groups of text
 * labels for analytics events (actions and categories), integer point values, ad slot names and a
 * prompt delay. Every member is static, so it is read as Constants.X or Constants.EventActions.X
 * without making an instance. All fields are final compile-time constants except
 * DAYS_UNTIL_PROMPT.
 */
package com.welvotra.KeyboardShortcuts;

public class Constants {

	/**
	 * APP_NAME equals the package name of this class.
	 */
	public static final String APP_NAME = "com.welvotra.KeyboardShortcuts";

	/**
	 * Action labels; each value is the exact text that is passed on, so spacing counts, such as
	 * the double space in PLAYING_QUESTION and the trailing space in NO_THANKS.
	 */
	public static class EventActions
	{		
		public static final String MULTI_OPTIONS_DIALOG_LAUNCHED="Multi Option dialog launched";
		public static final String PLAYING_QUESTION="Playing  Question";
		public static final String LOADING_QUESTION_FOR_LEVEL="Loading Question for Level";
		public static final String LEVEL_END_OF_QUIZ="Level Ended of Quiz";
		public static final String QUIZ_COMPLETED="End of Quiz";
		public static final String INVITING_FRIEND_FACEBOOK ="Invite a Friend on facebook";
		public static final String LOADING_LEVELS_FOR_QUIZ="Loading levels for Quiz";
		public static final String LOADING_CATS_FOR_QUIZ="Loading Cats for Quiz";
		public static final String LOADING_LIST_OF_COMMANDS="Loading List of Commands";
		public static final String LOADING_INFO_FOR_CAT="Loading info for cat";
		public static final String LOADING_CATS_FOR_BROWSING="Loading Cats for Browsing";
		
		public static final String SHOWING_FEEDBACK_FORM="Showing Feedback form";
		public static final String HELP_CLICKED="User clicked Help button";
		public static final String FORUM_CLICKED="User clicked Forum button";
		public static final String POST_IDEA_CLICKED="User clicked Post Idea button";
		public static final String CONTACT_US_CLICKED="User clicked Contact us button";
		
		public static final String RATE_APP="User Rate App on Google Play";
		public static final String SHOW_RATE_APP_DIALOG="Showing Rate app dialog";
		public static final String REMIND_LATER="User choose Remind me later";
		public static final String NO_THANKS="User choose no thanks for rating ";
		
		
	}
	
	/**
	 * Category labels.
	 */
	public static class EventCats
	{		
		/**
		 * Category labels may repeat action texts: QUIZ_END and EventActions.QUIZ_COMPLETED both
		 * hold End of Quiz, so the two are equal as strings.
		 */
		public static final String MULTI_OPTIONS_DIALOG="Multi Option Dialog launched";
		public static final String PLAY_QUESTION="Play Question";
		public static final String LOADING_QUESTION="Loading Question";
		public static final String LEVEL_END="Level End of Quiz";
		public static final String QUIZ_END="End of Quiz";

		public static final String INVITE_FRIEND="Invite a Friend";
		public static final String LOADING_LEVELS="Loading levels";
		public static final String LOADING_CATS="Loading Cats";
		public static final String LOADING_COMMANDS ="Loading Commands";
		public static final String LOADING_CAT_INFO="Loading cat info";
		public static final String CHECKING_FOR_UPDATES="Checking for Updates";
		public static final String UPDATING_DATABASE="Updating Database";

		public static final String FEEDBACK_FORM="Launched Feedback form";
		public static final String RATE_APP_DIALOG="Launched Rating Dialog";
		public static final String USER_RATE_PREFERENCE="User Rate preference";
		
	}
	
	public final static String TYPE = "json";
	/**
	 * Point constants are plain ints; no code here adds, scales or checks them.
	 */
	public final static int ReadPoints = 1;
	public final static int CatReadPoints= 5;
	public final static int SharePoints= 5;
	public final static int FacebookSharePoints= 10;
	public final static int FavPoints= 1;
	public final static int Rank1Points = 50;
	public static final int score =10;
	
	/**
	 * Ad slot names, each starting with the same KeyboardShortcuts prefix followed by a screen or
	 * placement suffix.
	 */
	public final static String AdSlotSearchList = "KeyboardShortcuts-Search-InList";
	public final static String AdSlotSearchTop = "KeyboardShortcuts-Search";;
	public final static String AdSlotCats = "KeyboardShortcuts-Cats";
	public final static String AdSlotTop = "KeyboardShortcuts-Top";
	public final static String AdSlotContent = "KeyboardShortcuts-InContent";
	public final static String AdSlotShortcuts = "KeyboardShortcuts-Shortcut";
	public final static String AdSlotEnd ="KeyboardShortcuts-LevelEnd";
	public final static String AdSlotCatsList ="KeyboardShortcuts-Cats-InList";
	public final static String AdSlotLevels ="KeyboardShortcuts-Levels";
	public final static String AdSlotProfile = "KeyboardShortcuts-Profile";
	
	/**
	 * Not final, unlike the other fields, so code can reassign it at run time, and the new value
	 * is then seen by every reader in the process.
	 */
	public static int DAYS_UNTIL_PROMPT=3;
	
}
