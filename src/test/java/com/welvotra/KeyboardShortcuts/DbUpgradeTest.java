/*
 * Checks what a launch does when the stored DbVersion setting is older than the app's. A first
 * splash stores favourites, stats and a read flag, then lowers the version to "0". A second splash
 * after resetting statics must then rebuild the database file and carry the stars and stats
 * across. Every check reads the file through its own read-only connection, so it sees what is on
 * disk rather than what the app's cached instances hold. The final loop repeats the checks over
 * two more launches, which shows that the rebuilt values persist.
 */
package com.welvotra.KeyboardShortcuts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Categories;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import nextpage.core.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Cleared before every test so that state left by an earlier test never carries into this
        // one.
        AppRun.resetStatics();
    }

    /** Reads one value from the database file itself, through a connection of its own. */
    private String fileValue(String sql) {
        // Opening the file read-only at the path from getDatabasePath goes around the app's own
        // connection, so the value comes from the file itself.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("KeyboardShortcuts.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery(sql, null);
            // Only the first column of the first row is read, as a string, so numbers compare as
            // text such as "1"; a query with no row gives null.
            String value = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return value;
        } finally {
            // Closed in finally so that a failing query does not leave a second connection open on
            // the file.
            db.close();
        }
    }

    @Test
    public void anOlderStoredDbVersionRebuildsTheDatabaseAndKeepsFavouritesAndStats() throws Exception {
        AppRun.splash();
        Apps apps = Apps.getAppsInstance(context);
        apps.SetFav(2, 1);
        Apps.App read = apps.GetApp(1);
        read.IsRead = 1;   // not backed up: the rebuild resets it
        apps.SaveApp(read);
        Shortcuts.getShortcutsInstance(context).SetFav(5, 1);
        UserStats.UserStat stat = new UserStats.UserStat();
        stat.FavPoints = 3;
        UserStats.getUserStatsInstance(context).SaveStats(stat);
        // An app and a shortcut that an update had added and the rebuilt asset lacks: skipped
        Apps.App added = new Apps.App();
        added.AppId = 4;
        added.IsFav = 1;
        // Ids 4 and 38 are never asserted afterwards; they only have to get through the upgrade
        // without breaking it.
        apps.SaveApp(added);
        Shortcuts.Shortcut addedShortcut = new Shortcuts.Shortcut();
        addedShortcut.ShortcutId = 38;
        addedShortcut.IsFav = 1;
        Shortcuts.getShortcutsInstance(context).SaveShortcut(addedShortcut);
        // The installed database is older than the app's DbVersion string ("1")
        AppSettings settings = Apps.getAppSettingsInstance(context);
        AppSettings.AppSetting version = settings.Get("DbVersion");
        version.Value = "0";
        // Lowering the stored value to "0" is what makes the next splash treat the installed
        // database as out of date.
        settings.Save(version);

        // Resetting statics and splashing again stands for a new app launch, which is when the
        // version comparison runs.
        AppRun.resetStatics();
        AppRun.splash();
        // App 1's IsRead was 1 before the upgrade, so reading "0" here proves the row comes from
        // the rebuilt file.
        assertEquals("0", fileValue("SELECT IsRead FROM Apps WHERE AppId=1"));
        assertEquals("General", Categories.getCategoriesInstance(context).GetCats(1).Name);
        // A star given after the upgrade, in the same run, lands in the new file too
        Apps.getAppsInstance(context).SetFav(3, 1);

        // The first pass checks the file right after the upgrade; the second checks it after one
        // more launch, when the version already reads "1" and the restored values must still be
        // there.
        for (int launch = 0; launch < 2; launch++) {
            assertEquals("1", fileValue("SELECT Value FROM AppSettings WHERE Key='DbVersion'"));
            assertEquals("1", fileValue("SELECT IsFav FROM Apps WHERE AppId=2"));
            assertEquals("1", fileValue("SELECT IsFav FROM Apps WHERE AppId=3"));
            assertEquals("1", fileValue("SELECT IsFav FROM Shortcuts WHERE ShortcutId=5"));
            // The query has no WHERE, so it is the first UserStats row that must still hold the 3
            // points saved before the upgrade.
            assertEquals("3", fileValue("SELECT FavPoints FROM UserStats"));
            AppRun.resetStatics();
            AppRun.splash();
        }
    }
}
