/*
 * Decides on each launch whether to show a rate-the-app prompt, keeping its state in the private
 * "apprater" SharedPreferences: a launch counter, the start of the wait period, and the
 * "dontshowagain" and "IsRemind" flags. app_launched bumps the counter and calls showRateDialog
 * once both the launch and day thresholds are met, using longer thresholds after the user chose
 * "Remind me later". The rate dialog's buttons open the store listing, set the remind flag, or
 * open MultiOptionDialog, whose buttons hand off to UserVoice screens; each choice is logged as an
 * analytics event.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.uservoice.uservoicesdk.UserVoice;

import nextpage.core.Analytics;

public class AppRater {
	private final static String APP_TITLE = "Keyboard Shortcuts";// App Name
	private final static String APP_PNAME = "com.welvotra.KeyboardShortcuts";// Package Name

	private final static int DAYS_UNTIL_PROMPT = 2;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 2;//Min number of launches
	private final static int REMIND_LAUNCHES = 2;// Min No. of launches after remind
	/**
	 * 20 days in milliseconds is 20 * 86,400,000 = 1,728,000,000, which still fits in int
	 * arithmetic.
	 */
	private final static int REMIND_DAYS = 20; // Min No. of days after remind

	private static final String TAG = "Apprater";

	/**
	 * Call once per launch; it returns early once "dontshowagain" is set, and otherwise commits
	 * the incremented counter even when no dialog appears.
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater",
				Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means unset; this timestamp starts the wait period, and showRateDialog later
		// moves it to the time the dialog was shown.
		if (date_firstLaunch == 0) {

			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		Long App_firstLaunch = prefs.getLong("App_first_launch", 0);
		if (App_firstLaunch == 0) {
			editor.putLong("App_first_launch", System.currentTimeMillis());
		}

		// Wait at least n days before opening
		boolean IsRemind = prefs.getBoolean("IsRemind", false);

		if (IsRemind) {
			if (launch_count >= REMIND_LAUNCHES) {
				// Example: with the wait started at time T, the prompt reappears no earlier than T
				// + 1,728,000,000 ms (20 days), and only if at least 2 launches have been counted.
				if (System.currentTimeMillis() >= date_firstLaunch
						+ (REMIND_DAYS * 24 * 60 * 60 * 1000)) {
					showRateDialog(mContext, editor);
				}
			}
		} else {
			if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
				if (System.currentTimeMillis() >= date_firstLaunch
						+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

					showRateDialog(mContext, editor);
				}
			}
		}
		// Runs whether or not a dialog was shown, so the launch count grows on every call that
		// gets past the early return.
		editor.commit();
	}

	/**
	 * Builds the dialog in code with three vertically stacked buttons; the editor passed in is
	 * shared by the button handlers, which each commit their own flag changes when clicked.
	 */
	public static void showRateDialog(final Context mContext,
			final SharedPreferences.Editor editor) {

		final Analytics analytics = Apps.getAnalyticsInstance(mContext
				.getApplicationContext());

		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Rate " + APP_TITLE);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(5, 5, 5, 5);

		Button b1 = new Button(mContext);
		b1.setText("Rate " + APP_TITLE);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ AppRater.APP_PNAME)));
				// Setting dontshowagain makes every later app_launched call return at once.
				editor.putBoolean("dontshowagain", true);
				editor.commit();

				dialog.dismiss();
				analytics.LogEvent(Constants.EventCats.USER_RATE_PREFERENCE,
						Constants.EventActions.RATE_APP, "", null);
			}
		});

		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Switches app_launched to the REMIND thresholds; nothing in this class clears the
				// flag.
				editor.putBoolean("IsRemind", true);
				editor.commit();

				dialog.dismiss();
				analytics.LogEvent(Constants.EventCats.USER_RATE_PREFERENCE,
						Constants.EventActions.REMIND_LATER, "", null);
			}
		});

		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("Provide Feedback");
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				MultiOptionDialog(mContext, editor);
				dialog.dismiss();
				analytics.LogEvent(Constants.EventCats.FEEDBACK_FORM,
						Constants.EventActions.SHOWING_FEEDBACK_FORM, "", null);
			}
		});

		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
		analytics.LogEvent(Constants.EventCats.RATE_APP_DIALOG, Constants.EventActions.SHOW_RATE_APP_DIALOG,
				"", null);

		// Resets the wait-period start to now, so the next prompt is measured from this showing
		// rather than from the first launch.
		if (editor != null) {
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * Errors while building the dialog are caught and only logged; show is the last step, so an
	 * earlier failure means no dialog appears.
	 */
	public static void MultiOptionDialog(final Context mContext,
			final SharedPreferences.Editor editor) {
		try {

			final Analytics analytics = Apps.getAnalyticsInstance(mContext
					.getApplicationContext());
			analytics.LogEvent(Constants.EventCats.MULTI_OPTIONS_DIALOG,
					Constants.EventActions.MULTI_OPTIONS_DIALOG_LAUNCHED, null);

			final Dialog multi_dialog = new Dialog(mContext);
			multi_dialog.setTitle(APP_TITLE + " Feedback");

			LinearLayout linearLayout = new LinearLayout(mContext);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setPadding(5, 5, 5, 5);

			Button b1 = new Button(mContext);

			b1.setText("Help");
			b1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UserVoice.launchUserVoice(mContext);
					multi_dialog.dismiss();
					analytics.LogEvent(Constants.EventCats.MULTI_OPTIONS_DIALOG,
							Constants.EventActions.HELP_CLICKED, null);
				}
			});

			linearLayout.addView(b1);

			Button b2 = new Button(mContext);

			b2.setText("Forum");
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the Forum choice suppresses future rate prompts; the other options
					// leave the prompt schedule unchanged.
					if (editor != null) {
						editor.putBoolean("dontshowagain", true);
						editor.commit();
					}
					UserVoice.launchForum(mContext);
					multi_dialog.dismiss();
					analytics.LogEvent(Constants.EventCats.MULTI_OPTIONS_DIALOG,
							Constants.EventActions.FORUM_CLICKED, null);
				}
			});

			linearLayout.addView(b2);

			Button b3 = new Button(mContext);

			b3.setText("Contact us");
			b3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserVoice.launchContactUs(mContext);
					multi_dialog.dismiss();
					analytics.LogEvent(Constants.EventCats.MULTI_OPTIONS_DIALOG,
							Constants.EventActions.CONTACT_US_CLICKED, null);
				}
			});

			linearLayout.addView(b3);

			Button b4 = new Button(mContext);

			b4.setText("Post Idea");
			b4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserVoice.launchPostIdea(mContext);
					multi_dialog.dismiss();
					analytics.LogEvent(Constants.EventCats.MULTI_OPTIONS_DIALOG,
							Constants.EventActions.POST_IDEA_CLICKED, null);
				}
			});

			linearLayout.addView(b4);

			multi_dialog.setContentView(linearLayout);
			multi_dialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
}
