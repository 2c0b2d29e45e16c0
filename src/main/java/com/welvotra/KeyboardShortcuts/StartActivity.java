/*
 * Builds the app's start screen: a menu of buttons leading to browsing, quiz, favourites, search,
 * settings, rating and feedback, plus a knowledge-rank panel and sign-in controls. Setup runs in
 * order: onCreate sets the layout and feedback SDK and records the first launch time, then
 * Initialize (after view injection) loads the shared stats and shortcut singletons, picks at most
 * one launch prompt, styles buttons and may start an update check. An update check resets two
 * counters, then Update fetches changed shortcuts and apps on a background thread and merges them
 * into local storage, and Updated reports the counts on the UI thread. Every onResume recomputes
 * rank and points through SetProgress.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.nineoldandroids.animation.ObjectAnimator;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Pattern;

import services.KbPref_;
import services.KeyboardServices;

/**
 * Start Activity Class
 */
@EActivity
public class StartActivity extends ParentGameActivity {
	private static String TAG = "KeyboardShortcuts.StartActivity";
	/**
	 * Static, so these singletons outlive one activity instance; Initialize assigns them, and
	 * SetProgress, ShareOnFb and Notify assume that has already happened.
	 */
	private static LevelStats levelStats;
	private static UserStats userStats;
	private static Shortcuts shortcuts;
	private static UserStats.UserStat userStat;

	@Pref
	KbPref_ kbPref;
	@ViewById
	Button btnBrowse;
	@ViewById
	Button btnPlayQuiz;
	@ViewById
	Button btnFavorites;
	@ViewById
	Button btnCheckforUpdates;
	@ViewById
	Button btnSearch;
	@ViewById
	Button btnSignIn;
	@ViewById
	Button btnSignOut;
	@ViewById
	Button btnSettings;
	@ViewById
	Button btnRate;
	@ViewById
	Button btnFeedback;
	@ViewById
	ImageButton btnFbShare;
	@ViewById
	ImageButton btnRateApp;
	@ViewById
	ProgressBar progressBar;

	@ViewById
	LinearLayout rankLayout;
	@ViewById
	RelativeLayout relativeSignIn;
	@ViewById
	RelativeLayout relativeSignOut;
	@ViewById
	LinearLayout linearProgressBar;
	@ViewById
	TextView txtEarndPoints;
	@ViewById
	TextView txtRank;
	@ViewById
	TextView txtKnwRank;
	@ViewById
	TextView txtPoints;
	@ViewById
	TextView txtReadCount;
	@ViewById
	TextView txtFavCount;
	@ViewById
	TextView txtFbCount;
	@ViewById
	TextView txtQuizScore;
	@ViewById
	TextView txtShortReadCount;
	@ViewById
	TextView txtShared;
	@RestService
	KeyboardServices keyboardServices;

	@Extra
	boolean showRateDialog = false;
	@Extra
	boolean showFeedDialog = false;

	/**
	 * Counts of records saved by the latest update run; CheckForUpdates zeroes both before Update
	 * increments them and Updated reads them.
	 */
	private int kbUpdated;
	private int AppUpdated;
	/**
	 * Outputs of SetProgress: points holds the remainder within the current rank, not the grand
	 * total kept in totalPoints.
	 */
	private int points;
	private int rank;
	private int totalPoints;
	@StringRes
	String DbName;
	@StringRes
	String DbVersion;
	@StringRes
	String DEV_HASH;
	@StringRes
	String fb_app_id;
	/**
	 * Length in milliseconds shared by both button bounce animations in onResume.
	 */
	private int duration = 2500;

	@Override
	protected void onStart() {
		try
		{
			super.onStart();
			analytics.StartSession();
			EasyTracker.getInstance(this).activityStart(this);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Override
	protected void onStop() {
		try
		{
			super.onStop();
			analytics.EndSession();
			EasyTracker.getInstance(this).activityStop(this);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Override
	protected void onResume() {
		try
		{
			super.onResume();
			// Each button moves 100 px down, 30 or 25 px up, then back to rest over one 2500 ms
			// animation, so it always ends where the layout put it.
			ObjectAnimator.ofFloat(btnFbShare, "translationY", 0, 100, -30, 0)
					.setDuration(duration).start();
			ObjectAnimator.ofFloat(btnRateApp, "translationY", 0, 100, -25, 0)
					.setDuration(duration).start();
			// Facebook app events
			AppEventsLogger.activateApp(this, fb_app_id);
			// Refreshing here rather than only at start means points earned in another screen,
			// such as the quiz, appear when the user comes back.
			SetProgress();
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.start);
			// declare a config object
			Config config = new Config("feedback-site.example");
			// forum that feedback is posted to (placeholder id)
			config.setForumId(0);
			// setting user values for display name and e-mail
			String User_Email = FetchPrimaryEmail();
			// Without an email the feedback config is left without a user identity;
			// FetchPrimaryEmail returns null when no account name looks like an email.
			if (User_Email != null)
			{
				config.identifyUser("USER_ID", "User Name", User_Email);
			}
			// init the Uservoice sdk
			UserVoice.init(config, this);

			gameHelper.setMaxAutoSignInAttempts(0);
			@SuppressWarnings("static-access")
			SharedPreferences pref = getSharedPreferences("apprater", 0);
			SharedPreferences.Editor editor = pref.edit();
			// The stored launch time is written only while it is still zero, so later launches
			// keep the very first timestamp.
			Long app_firstLaunch = pref.getLong("app_firstLaunch", 0);
			if (app_firstLaunch == 0)
			{
				editor.putLong("app_firstLaunch", System.currentTimeMillis()).commit();
			}
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Runs after view injection, so the view fields used here are already bound; this is why it,
	 * not onCreate, touches the sign-in panels.
	 */
	@AfterViews
	void Initialize() {
		try
		{
			userStats = UserStats.getUserStatsInstance(getApplicationContext());
			levelStats = LevelStats
					.getLevelStatsInstance(getApplicationContext());

			// Shows only one of the two panels: sign-in when the games client is not connected,
			// sign-out when it is.
			if (!gameHelper.getApiClient().isConnected())
			{
				relativeSignOut.setVisibility(View.GONE);
			}
			else
			{
				relativeSignIn.setVisibility(View.GONE);
			}

			shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());

			// At most one prompt per launch: an intent-requested rate dialog, then an
			// intent-requested feedback form, then the share prompt. The share counter only moves
			// on launches that reach the last two branches.
			if (showRateDialog)
			{
				AppRater.showRateDialog(this, editor);
			}
			else if (showFeedDialog)
			{
				UserVoice.launchPostIdea(this);
			}
			else if (kbPref.FbAlertLaunchCount().get() == kbPref
					.FbAlertLaunchTarget().get())
			{
				ShareOnFb();
				kbPref.FbAlertLaunchCount().put(0);
			}
			else
			{
				kbPref.FbAlertLaunchCount().put(
						kbPref.FbAlertLaunchCount().get() + 1);
			}

			// Each call gives a button its pressed and normal drawables.
			shortcuts.ChangeState(btnBrowse, R.drawable.browse_pressed,
					R.drawable.browse);
			shortcuts.ChangeState(btnPlayQuiz, R.drawable.play_pressed,
					R.drawable.play);
			shortcuts.ChangeState(btnFavorites, R.drawable.fav_pressed,
					R.drawable.fav);
			shortcuts.ChangeState(btnCheckforUpdates,
					R.drawable.updates_pressed, R.drawable.updates);
			shortcuts.ChangeState(btnSearch, R.drawable.find_pressed,
					R.drawable.find);
			shortcuts.ChangeState(btnSignIn, R.drawable.signin_pressed,
					R.drawable.signin);
			shortcuts.ChangeState(btnSignOut, R.drawable.signout_pressed,
					R.drawable.signout);
			shortcuts.ChangeState(btnSettings, R.drawable.setting_pressed,
					R.drawable.setting);
			shortcuts.ChangeState(btnRate, R.drawable.ratings_pressed,
					R.drawable.ratings);
			shortcuts.ChangeState(btnFeedback, R.drawable.feedback_pressed,
					R.drawable.feedback);

			AppRater.app_launched(this);
			// Automatic checks pass false so an offline device gets no connection dialog.
			if (utility.ShouldCheckForUpdates())
				CheckForUpdates(false);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
		finally
		{
			// In the finally block, so the broadcast to NotificationReceiver_ is sent even when
			// setup above throws.
			Intent intentUpdate = new Intent(getApplicationContext(),
					NotificationReceiver_.class);
			sendBroadcast(intentUpdate);
		}
	}

	/**
	 * Posted to the UI thread because it opens a dialog and may be called from non-UI contexts; it
	 * depends on the static shortcuts set in Initialize.
	 */
	@UiThread
	void ShareOnFb() {
		try
		{
			shortcuts.ShowAlertMessage(this);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnRateApp)
	void btnRateApp_Click() {
		try
		{
			AppRater.showRateDialog(this, editor);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnFbShare)
	void btnFbShare_Click() {
		try
		{
			shortcuts.ShowAlertMessage(this);
			EasyTracker.getInstance(this).set("&ea", "Facebook share Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnBrowse)
	void btnBrowse_Click() {
		try
		{
			Intent i = new Intent(this, CatsActivity_.class);
			i.putExtra("Quiz", false);
			startActivity(i);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			EasyTracker.getInstance(this).set("&ea", "Browse Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnPlayQuiz)
	void btnPlayQuiz_Click() {
		try
		{
			// The quiz opens only when the store package is installed; otherwise an alert is
			// shown, and the click is tracked either way.
			if (this.isPlayStoreInstalled())
			{
				Intent i = new Intent(this, QuizActivity_.class);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			else
			{
				utility.ShowAlert("Error!",
						"Please install Google Play Services to use this app");
			}
			EasyTracker.getInstance(this).set("&ea", "Play Quiz Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnFavorites)
	void btnFavorites_Click() {
		try
		{
			Intent i = new Intent(this, FavsActivity_.class);
			startActivity(i);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			EasyTracker.getInstance(this)
					.set("&ea", "Favorites Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnCheckforUpdates)
	void btnCheckforUpdates_Click() {
		try
		{
			CheckForUpdates(true);
			EasyTracker.getInstance(this).set("&ea", "Updates Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnSignIn)
	void SignInClick() {
		try
		{
			// Sign-in is attempted only with a network connection; the panel swap happens later in
			// onSignInSucceeded or onSignInFailed.
			if (utility.IsNetConnectionAvailable())
			{
				gameHelper.beginUserInitiatedSignIn();
			}
			else
			{
				utility.ShowAlert("Connection Failed!",
						"Must be connected to internet to use this option.");
			}
			EasyTracker.getInstance(this).set("&ea", "SignIn Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnSignOut)
	void SignOutClick() {
		try
		{
			// Panels are swapped right away instead of waiting for a callback, so the UI shows
			// signed-out state as soon as signOut is called.
			gameHelper.signOut();
			relativeSignIn.setVisibility(View.VISIBLE);
			relativeSignOut.setVisibility(View.GONE);
			EasyTracker.getInstance(this).set("&ea", "SignOut Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnSettings)
	void btnSettings_Click() {
		try
		{
			startActivity(new Intent(this, KbPrefActivity_.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			EasyTracker.getInstance(this).set("&ea", "Settings Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnRate)
	void btnRate_Click() {
		try
		{
			// Opens the store listing through the market scheme; if no app handles it,
			// startActivity throws and the exception is logged by the catch below.
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.welvotra.KeyboardShortcuts")));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			EasyTracker.getInstance(this).set("&ea",
					"Rate this App Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnFeedback)
	void btnFeedback_Click() {
		try
		{
			UserVoice.launchPostIdea(this);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			EasyTracker.getInstance(this).set("&ea", "Feedback Clicked.");
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Override
	public void onSignInSucceeded() {
		try
		{
			super.onSignInSucceeded();
			relativeSignIn.setVisibility(View.GONE);
			relativeSignOut.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Override
	public void onSignInFailed() {
		try
		{
			super.onSignInFailed();
			relativeSignIn.setVisibility(View.VISIBLE);
			relativeSignOut.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * showAlert is true only for the manual button, so offline auto checks stay silent. When
	 * online, the counters are reset before the background run so Updated reports only this run.
	 */
	private void CheckForUpdates(boolean showAlert) {
		try
		{
			if (utility.IsNetConnectionAvailable())
			{
				kbUpdated = 0;
				AppUpdated = 0;
				// Called before the fetch starts, so it happens even if the fetch later fails.
				utility.CheckedForUpdates();
				StartingUpdate();
				Update();
			}
			else
			{
				if (showAlert)
					ShowAlert();
			}

		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	public void ShowAlert() {
		try
		{

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Connection Problem!!");
			alertDialog.setMessage("Need to be connected to internet to use this feature");
			alertDialog.setIcon(R.drawable.ic_launcher);
			// The listener does nothing; pressing OK just dismisses the dialog.
			alertDialog.setButton("OK",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});

			alertDialog.show();
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}

	}

	@UiThread
	void StartingUpdate() {
		try
		{
			Toast.makeText(this, "Checking for Updates", Toast.LENGTH_SHORT)
					.show();
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Runs on a background thread; the two halves have separate try blocks, so a failure fetching
	 * shortcuts still lets apps be fetched. Errors here go to console logging, not the main error
	 * logger.
	 */
	@Background
	void Update() {
		try
		{
			Shortcuts shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
			// The LastModOn of the record returned by GetLastMod is sent as the since-value; if it
			// returns null, no shortcut request is made at all.
			Shortcuts.Shortcut shortcut = shortcuts.GetLastMod();
			if (shortcut != null)
			{
				JsonElement shortcutsObj = keyboardServices.GetShortcuts(
						shortcut.LastModOn.toString(), Constants.TYPE);
				Gson gson = new Gson();
				// An anonymous TypeToken subclass keeps the generic List element type, so Gson
				// builds Shortcut objects rather than generic maps.
				Type listType = new TypeToken<List<Shortcuts.Shortcut>>() {
				}.getType();
				/* Deserialize the JSON as a list of shortcuts. */
				List<Shortcuts.Shortcut> shortcutList = gson.fromJson(
						shortcutsObj.toString(), listType);

				if (shortcutList != null && shortcutList.size() > 0)
				{
					for (Shortcuts.Shortcut c : shortcutList)
					{
						// Each shortcut has its own try, so one failing record is logged and
						// skipped while the rest are still saved and counted.
						try
						{
							Shortcuts.Shortcut db_shortcut = shortcuts
									.GetShortcut(c.ShortcutId);
							// For a shortcut already stored locally, its read and favourite flags
							// are copied onto the incoming record so the server copy does not
							// overwrite them; new records start at 0 for both.
							if (db_shortcut != null && db_shortcut.ShortcutId > 0)
							{
								c.IsRead = db_shortcut.IsRead;
								c.IsFav = db_shortcut.IsFav;
							}
							else
							{
								c.IsRead = 0;
								c.IsFav = 0;
							}
							shortcuts.SaveShortcut(c);
							// Counted only after SaveShortcut returns, so a record whose save
							// throws is not included in the toast.
							kbUpdated++;
						}
						catch (Exception ex)
						{
							analytics.LogError(TAG, ex.toString(), ex);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			analytics.LogErrorToConsole(TAG, ex.toString(), ex);
		}
		try
		{
			Apps apps = Apps.getAppsInstance(getApplicationContext());
			Apps.App app = apps.GetLastMod();
			if (app != null)
			{
				JsonElement appsObj = keyboardServices.GetApps(
						app.LastModOn.toString(), Constants.TYPE);
				Gson gson = new Gson();
				Type listType = new TypeToken<List<Apps.App>>() {
				}.getType();
				List<Apps.App> appList = gson.fromJson(appsObj.toString(),
						listType);
				if (appList != null && appList.size() > 0)
				{
					// Unlike the shortcut loop, there is no per-item try here: an exception on one
					// app ends the rest of this loop, though the count so far is still reported.
					for (Apps.App a : appList)
					{
						Apps.App db_App = apps.GetApp(a.AppId);
						if (db_App != null && db_App.AppId > 0)
						{
							a.IsRead = db_App.IsRead;
							a.IsFav = db_App.IsFav;
						}
						else
						{
							a.IsRead = 0;
							a.IsFav = 0;
						}
						apps.SaveApp(a);
						AppUpdated++;
					}
				}

			}

		}
		catch (Exception ex)
		{
			analytics.LogErrorToConsole(TAG, ex.toString(), ex);
		}
		finally
		{
			// In finally so the user always gets a result toast, even when both fetches fail.
			Updated();
		}
	}

	@Override
	public boolean isPlayStoreInstalled() {
		boolean isPlayInstalled;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is absent; that
			// exception is the only signal used.
			getPackageManager().getApplicationInfo("com.android.vending", 0);
			isPlayInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isPlayInstalled = false;
		}
		return isPlayInstalled;
	}

	@UiThread
	void Updated() {
		try
		{
			// Example: 4 shortcuts and 0 apps gives a two-line toast "4 shortcuts updated." and "0
			// categories updated."; the no-updates text appears only when both counts are zero.
			if (kbUpdated > 0 || AppUpdated > 0)
			{
				utility.ShowToast(kbUpdated + " shortcuts updated.\n"
						+ AppUpdated + " categories updated.");

			}
			else
			{
				utility.ShowToast("No updates found!");

			}
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.btnSearch)
	void btnSearch_Click() {
		try
		{

			Intent intent = new Intent(this, SearchActivity_.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);

		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Click(R.id.linearProgressBar)
	public void linearProgressBar_Click() {
		try
		{
			Intent intent = new Intent(this, ProfileActivity_.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);

		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Runs off the UI thread and uses the static shortcuts set in Initialize: it clears the
	 * current notification, then sends a new one.
	 */
	@Background
	@Override
	public void Notify() {
		try
		{
			shortcuts.ClearNotification();
			shortcuts.SendNotification(false, true, 0);
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@UiThread
	public void SetProgress() {
		try
		{
			// The panel is filled only when the table check returns 1; otherwise every label keeps
			// its layout text.
			if (userStats.CheckIfTableExist("UserStats") == 1)
			{
				long quizScore = levelStats.GetTotalScore();
				// The total is stored user points plus the summed quiz score, cast down to int.
				totalPoints = (int) (userStats.TotalPoints() + quizScore);
				rank = 1;
				// first rank takes 50 points, every further rank 100
				if (totalPoints > Constants.Rank1Points)
				{
					points = totalPoints - Constants.Rank1Points;
					rank++;
					rank += points / 100;
					points = points % 100;
					progressBar.setProgress(points % 100);

				}
				else
				{

					rank = 1;
					points = totalPoints;
					// Below the threshold the bar is driven by points times two, so 20 points sets
					// progress 40.
					progressBar.setProgress(points * 2);
				}

				txtPoints.setVisibility(View.VISIBLE);

				// Ranks below 10 get a leading zero, so rank 7 shows as "07"; 10 and above are
				// shown as they are.
				if (rank < 10)
				{
					txtRank.setText("Knowledge Rank: 0" + String.valueOf(rank));
					txtKnwRank.setText("0" + String.valueOf(rank));
				}
				else
				{
					txtRank.setText("Knowledge Rank: " + String.valueOf(rank));
					txtKnwRank.setText(String.valueOf(rank));
				}
				txtPoints.setText("Points: " + String.valueOf(points));
				txtEarndPoints.setText(String.valueOf(totalPoints));

				// Only the stat row with id 1 is read; when it is missing every counter shows zero
				// with the same fixed prefixes.
				userStat = userStats.GetStat(1);
				if (userStat != null)
				{
					txtReadCount.setText("5x" + userStat.CatReadPoints);
					txtFavCount.setText("1x" + userStat.FavPoints);
					txtFbCount.setText("10x" + userStat.FbSharePoints);
					// Quiz score comes from the level stats total computed above, not from the
					// user stat row.
					txtQuizScore.setText("" + quizScore);
					txtShortReadCount.setText("1x" + userStat.IsRead);
					txtShared.setText("5x" + userStat.IsShared);
				}
				else
				{
					txtReadCount.setText("5x" + String.valueOf(0));
					txtFavCount.setText("1x" + String.valueOf(0));
					txtFbCount.setText("10x" + String.valueOf(0));
					txtQuizScore.setText("" + 0);
					txtShortReadCount.setText("1x" + String.valueOf(0));
					txtShared.setText("5x" + String.valueOf(0));
				}
			}
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Returns the last account whose name matches the platform email pattern, since later matches
	 * overwrite earlier ones. Returns null when none match or when listing accounts throws.
	 */
	public String FetchPrimaryEmail() {
		String result = null;
		try
		{
			final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts)
			{
				if (EMAIL_PATTERN.matcher(account.name).matches())
				{
					result = account.name;
				}

			}
		}
		catch (Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
			result = null;
		}
		return result;
	}

}
