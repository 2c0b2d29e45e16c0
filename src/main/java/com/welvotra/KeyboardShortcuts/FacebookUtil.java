/*
 * Holds two public static Facebook user slots shared across the whole process.
 */
package com.welvotra.KeyboardShortcuts;

import com.facebook.model.GraphUser;

import java.util.List;

public class FacebookUtil {

	static String TAG="KeyboardShortcuts.FacebookUtil";
	public static GraphUser graphUser;
	public static List<GraphUser> userFriendList;
}
