// Stand-in for UserVoice's SDK (not served): init keeps the Config, and each launch opens a page
// of the configured feedback site in the browser.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {
	private static Config config;

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	/**
	 * Opens a browser page, whereas the library shows its own in-app screens.
	 */
	private static void open(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + config.getSite() + path));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void launchUserVoice(Context context) {
		open(context, "/");
	}

	public static void launchForum(Context context) {
		open(context, "/forums/" + config.getForumId());
	}

	public static void launchPostIdea(Context context) {
		open(context, "/forums/" + config.getForumId() + "/suggestions/new");
	}

	public static void launchContactUs(Context context) {
		open(context, "/contact");
	}
}
