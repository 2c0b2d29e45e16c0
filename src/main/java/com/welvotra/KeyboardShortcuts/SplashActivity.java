package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Apps.App;
import KeyboardShortcuts.Categories;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.Shortcuts.Shortcut;
import KeyboardShortcuts.UserStats;
import KeyboardShortcuts.UserStats.UserStat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.AppSettings;
import nextpage.core.AppSettings.AppSetting;
import nextpage.core.Utility;

public class SplashActivity extends Activity {
	private static Thread mSplashThread;

	private static String TAG = "KeyboardShortcuts.SplashActivity";
	private static Analytics analytics;
	private static Utility utility;
	private static AppSettings settings;

	private static long startTime;
	private static long endTime;

	private static String dbName;
	private static String dbVersion;

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			startTime = Calendar.getInstance().getTimeInMillis();

			analytics = Apps.getAnalyticsInstance(getApplicationContext());
			utility = Apps.getUtilityInstance(getApplicationContext());
			settings = Apps.getAppSettingsInstance(getApplicationContext());

			dbName = getString(R.string.DbName);
			dbVersion = getString(R.string.DbVersion);

			setContentView(R.layout.splash);

			mSplashThread = new Thread() {
				@Override
				public void run() {
					try {
						// Here this is the thread object itself, the same monitor onTouchEvent
						// locks, so its notifyAll ends the one-second wait early.
						synchronized (this) {
							// Splash delay; a touch wakes the thread early
							wait(1000);
						}
						// An existing database goes through the version check. A new one is
						// just created, since there is nothing to back up. The monitor is not
						// held here, so a touch meanwhile does not wait for this work.
						if (utility.DatabaseExists(dbName)) {
							PrepareDatabase();
						} else {
							utility.PrepareDatabase();
							DonePreparingDatabase();
						}
					} catch (Exception ex) {
						analytics.LogError(TAG, ex.toString(), ex);
					}
				}
			};

			mSplashThread.start();
		} catch (Exception ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		try {
			if (evt.getAction() == MotionEvent.ACTION_DOWN) {
				// notifyAll must be called while holding this monitor or it throws. A touch that
				// arrives before the wait starts is lost, and the full second still passes.
				synchronized (mSplashThread) {
					mSplashThread.notifyAll();
				}
			}
		} catch (Exception ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return true;
	}

	void PrepareDatabase() {
		try {
			AppSetting setting = settings.Get("DbVersion");
			int dbAppValue = 0;
			if (setting != null && setting.Value != null) {
				dbAppValue = Integer.parseInt(setting.Value);
			}
			// A missing or null stored version counts as 0, so a rebuild always happens. For
			// example, stored "2" against resource "3" means back up and rebuild.
			if (dbAppValue < Integer.parseInt(dbVersion)) {
				// Back up favourites and stats, rebuild the database, then restore them
				Apps apps = Apps.getAppsInstance(getApplicationContext());
				Shortcuts commands = Shortcuts
						.getShortcutsInstance(getApplicationContext());
				UserStats stats = UserStats.getUserStatsInstance(getApplicationContext());

				// Backups must be read before utility.PrepareDatabase() rebuilds the database.
				List<App> appList = apps.GetAppsForBackUp();
				List<Shortcut> commandList = commands.GetCommandsForBackUp();
				List<UserStat> userStatList = stats.GetStats();

				utility.PrepareDatabase();
				// The rebuild replaced the file: reopen the helpers on the new one. The DAOs are
				// static fields, so a new instance rebinds every holder.
				Apps.CloseDatabase();
				new Categories(getApplicationContext());
				new Shortcuts(getApplicationContext());
				new UserStats(getApplicationContext());
				if (appList != null && appList.size() > 0) {
					Apps newApps = Apps.getAppsInstance(getApplicationContext());
					for (App favApp : appList) {
						// The restore only sets IsFav on rows matched by id; one the new database
						// lacks is skipped.
						App app = newApps.GetApp(favApp.AppId);
						if (app == null) continue;
						app.IsFav = 1;
						newApps.SaveApp(app);
					}
				}
				if (commandList != null && commandList.size() > 0) {
					Shortcuts newCommands = Shortcuts
							.getShortcutsInstance(getApplicationContext());
					for (Shortcut command : commandList) {
						Shortcut newCommand = newCommands.GetShortcut(command.ShortcutId);
						if (newCommand == null) continue;
						newCommand.IsFav = 1;
						newCommands.SaveShortcut(newCommand);
					}
				}
				if(userStatList != null && userStatList.size() > 0){
					UserStats newStats = UserStats.getUserStatsInstance(getApplicationContext());
					for(UserStat stat : userStatList){
						newStats.SaveStats(stat);
					}
				}
			} else {
				utility.PrepareDatabase();
			}

			DonePreparingDatabase();
		} catch (Exception ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	public void DonePreparingDatabase() {
		try {
			utility.CheckAppVersion(this);
			// The elapsed time includes the splash wait.
			endTime = Calendar.getInstance().getTimeInMillis();
			Log.i(TAG, "Time taken for preparing database : "
					+ String.valueOf(endTime - startTime));

			Intent intent = new Intent(this, StartActivity_.class);
			startActivity(intent);

			// This must follow startActivity to apply to that transition.
			overridePendingTransition(R.anim.right_in, R.anim.left_out);

			// Finishing removes the splash screen from the back stack.
			finish();
		} catch (Exception ex) {
			analytics.LogError(TAG, ex.toString());
		}
	}
}
