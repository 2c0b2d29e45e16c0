/*
 * Keeps a local SQLite table of keyboard shortcuts through an ORMLite DAO, and pulls new
 * shortcuts, categories, apps and daily notification data from KeyboardServices. Callers normally
 * get one instance through getShortcutsInstance, but the constructor fills static fields, so each
 * construction replaces the context, DAO and helpers that all instances share. The query methods
 * read the table for lists, search, paging, quiz and random picks, and most of them log failures
 * through Analytics and return null or an empty Shortcut instead of throwing. SendNotification
 * calls getNotificationData, which asks the service what to show today and stores any missing rows
 * locally. It then builds a notification whose text and target activity depend on the returned
 * TypeId.
 */
package KeyboardShortcuts;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.welvotra.KeyboardShortcuts.CatsInfoActivity_;
import com.welvotra.KeyboardShortcuts.Constants;
import com.welvotra.KeyboardShortcuts.FacebookActivity_;
import com.welvotra.KeyboardShortcuts.MainActivity_;
import com.welvotra.KeyboardShortcuts.R;
import com.welvotra.KeyboardShortcuts.StartActivity_;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.AppSettings;
import nextpage.core.SqliteOpenHelper;
import nextpage.core.Utility;

import org.joda.time.DateTime;

import services.KeyboardServices;
import services.KeyboardServices_;

public class Shortcuts {

    /**
     * Shared context for the DAO, resources, package manager and intents. The constructor replaces
     * it only when given a non-null context, so a later null argument keeps the earlier one.
     */
    private static Context _context;

    /**
     * ORMLite DAO for the Shortcuts table, keyed by the integer ShortcutId; every query and raw
     * update in this class goes through it.
     */
    private static Dao<Shortcut, Integer> da;
    private static SqliteOpenHelper sqliteOpenHelper;
    private static AppSettings appSettings;
    private static AppSettings.AppSetting appSetting;
    private static Analytics analytics;
    private static Utility utility;
    private static Apps apps;
    private static Categories categories;
    private static AlertDialog.Builder alertDialogBuilder;
    private static NotificationManager notificationManager;
    /**
     * Every notification posted here uses this same id, so a new notification replaces the one
     * already showing instead of stacking.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    /**
     * Unlike the other fields this is per instance; SendNotification overwrites it each time it
     * posts a notification.
     */
    private Notification myNotification;
    /**
     * Preferences file "apprater", which holds the app_firstLaunch timestamp and the dontshowagain
     * and feedbackSent flags that gate the rate, feedback and similar-app prompts.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static KeyboardServices kbServices;

    private static String TAG = "KeyboardShortcuts.Shortcuts";

    private static Shortcuts shortcutsInstance = null;

    /**
     * Lazily creates the shared instance on first call; later calls ignore the context argument
     * and return the cached object. This check-then-assign has no locking.
     */
    public static Shortcuts getShortcutsInstance(Context context) {
        if (shortcutsInstance == null) {
            shortcutsInstance = new Shortcuts(context);
        }
        return shortcutsInstance;
    }

    public enum FavType {
        Cats, Shortcuts
    }

    /**
     * Direction used by GetShortcutDetails: Previous and Next step to the neighbouring ShortcutId,
     * and Equals loads the exact id.
     */
    public enum LoadingOptions {Previous, Next, Equals}

    /**
     * Row mapped to the Shortcuts table; only the annotated fields are persisted, and the rest are
     * filled from joins or from service responses.
     */
    @DatabaseTable(tableName = "Shortcuts")
    public static class Shortcut {

        /**
         * allowGeneratedIdInsert lets createOrUpdate store rows that arrive with ids set by the
         * service, such as those from UpdateShortcuts, instead of always assigning a new id.
         */
        @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
        public int ShortcutId;

        @DatabaseField
        public String Shortcut;

        @DatabaseField
        public int AppId;

        @DatabaseField
        public String Use;

        /**
         * Stored as an integer flag; SetFav writes the given value, and GetCommandsForBackUp and
         * the favourites filter look for 1.
         */
        @DatabaseField
        public int IsFav;

        @DatabaseField
        public int CatId;

        @DatabaseField
        public int IsRead;

        /**
         * Held as text, so GetLastMod's descending order on this column is a string comparison.
         */
        @DatabaseField
        public String LastModOn;

        /**
         * Not a table column; the raw queries fill it from the joined Categories or Apps name, and
         * the featured-shortcut notification puts the app name here.
         */
        public String Name;

        //Notification data
        public String AppName;
        /**
         * Chooses the notification kind in getNotificationData and SendNotification: 1 is a new
         * app, 7 a featured shortcut, and 2, 3 and 4 are the rate, feedback and similar-app
         * prompts.
         */
        public int TypeId;
        /**
         * Id of the app or shortcut that a type 1 or type 7 notification refers to; zero or less
         * sends type 2 to 4 data down the prompt branch.
         */
        public int ItemId;
        public String Title;
        /**
         * For type 4 this holds the package name that is checked for installation and opened in
         * the market.
         */
        public String Content;
    }

    /**
     * Each step depends on the one before. analytics must be set before anything can be logged,
     * and _context must be non-null on first construction, or the later calls throw.
     */
    public Shortcuts(Context context) {
        try {
            if (context != null) {
                _context = context;
            }

            analytics = Apps.getAnalyticsInstance(_context);
            sqliteOpenHelper = Apps.getSqliteOpenHelperInstance(_context);
            da = sqliteOpenHelper.getDao(Shortcut.class);

            appSettings = Apps.getAppSettingsInstance(_context);
            utility = Apps.getUtilityInstance(_context);
            apps = Apps.getAppsInstance(_context);
            categories = Categories.getCategoriesInstance(_context);

            notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

            prefs = _context.getSharedPreferences("apprater", 0);
            editor = prefs.edit();

            kbServices = new KeyboardServices_();
        }
        catch (SQLException ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * createOrUpdate inserts when no row has this ShortcutId and updates otherwise. On failure the
     * error is logged and the same object is returned unchanged.
     */
    public Shortcut SaveShortcut(Shortcut shortcut) {
        try {
            da.createOrUpdate(shortcut);
            Log.i(TAG, "Saved " + shortcut.ShortcutId);
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
        return shortcut;
    }

    /**
     * Returns null when no row has this id, and a blank Shortcut whose ShortcutId is 0 on a query
     * error; callers treat both as absent by testing for null or ShortcutId <= 0.
     */
    public Shortcut GetShortcut(int ShortcutId) {
        Shortcut shortcut;
        try {
            shortcut = da.queryForId(ShortcutId);
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            shortcut = new Shortcut();
        }
        return shortcut;
    }

    /**
     * Returns the lowest-id shortcut after lastShortcutId, limited to appId when it is positive.
     * Example: with ids 4, 7 and 12 for the app and lastShortcutId 7, the result is 12.
     * queryForFirst gives null when nothing follows.
     */
    public Shortcut GetQuizShortcut(int appId, int lastShortcutId) {
        Shortcut shortcut;
        try {
            QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();
            // Only these three columns are loaded, so the other fields of the result keep their
            // defaults.
            queryBuilder.selectColumns("ShortcutId", "Shortcut", "Use");
            Where<Shortcut, Integer> where = queryBuilder.where();

            if (appId > 0) {
                where.eq("AppId", appId);
            }
            if (lastShortcutId > 0) {
                // The AND joins the two filters only when the app filter was added first;
                // otherwise the id filter stands alone.
                if (appId > 0)
                    where.and();
                where.gt("ShortcutId", lastShortcutId);
            }

            queryBuilder.setWhere(where);
            queryBuilder.orderBy("ShortcutId", true);
            shortcut = queryBuilder.queryForFirst();
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            shortcut = new Shortcut();
        }
        return shortcut;
    }

    public void SetShortcutRead(int shortcutId) {
        try {
            // The id is an int, so concatenating it into the statement adds only digits.
            da.executeRawNoArgs("UPDATE Shortcuts SET IsRead= 1" + " WHERE ShortcutId=" + shortcutId);
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Returns a Shortcut with only LastModOn filled, taken from the greatest stored value. It
     * returns null when the table is empty or the query fails.
     */
    public Shortcut GetLastMod() {
        Shortcut shortcut = null;
        try {
            QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();
            queryBuilder.selectColumns("LastModOn");
            queryBuilder.orderBy("LastModOn", false);

            shortcut = queryBuilder.queryForFirst();
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
        return shortcut;
    }

    /**
     * Lists shortcuts with their category name, ordered by CatId. The LEFT JOIN keeps shortcuts
     * whose category is missing, and their Name is then null.
     */
    public List<Shortcut> GetShortcutsInfo(int appId, String q, Boolean fav) throws Exception {
        List<Shortcut> commandList;
        try {
            String where = "";
            String[] args = new String[0];
            if (appId > 0)
                where = "WHERE s.AppId=" + appId;
            if (q.length() > 0) {
                where = where + " AND s.Shortcut LIKE ?";
                args = new String[]{q + "%"};
            }
            // A true fav replaces both the app and search filters, and it clears the bound
            // argument so the placeholder count still matches.
            if (fav) {
                where = "WHERE s.IsFav=1";
                args = new String[0];
            }
            String cmd = "SELECT s.ShortcutId, s.Shortcut, s.Use, s.AppId, s.IsFav, s.CatId, c.Name " +
                    "FROM Shortcuts AS s LEFT JOIN Categories AS c ON c.CatId = s.CatId " +
                    where + " ORDER BY s.CatId";
            GenericRawResults<Shortcut> rawResults = da.queryRaw(
                    cmd,
                    new RawRowMapper<Shortcut>() {
                        public Shortcut mapRow(String[] columnNames, String[] resultColumns) {
                            Shortcut shortcut = new Shortcut();
                            shortcut.ShortcutId = Integer.parseInt(resultColumns[0]);
                            shortcut.Shortcut = resultColumns[1];
                            shortcut.Use = resultColumns[2];
                            shortcut.AppId = Integer.parseInt(resultColumns[3]);
                            // IsFav is null-checked because it can be absent in stored rows; the
                            // other integer columns are parsed directly, so a null there throws,
                            // and the method logs the error and returns null.
                            shortcut.IsFav = Integer.parseInt(resultColumns[4] == null ? "0" : resultColumns[4]);
                            shortcut.CatId = Integer.parseInt(resultColumns[5]);
                            shortcut.Name = resultColumns[6];
                            return shortcut;
                        }
                    },
                    args);
            commandList = new ArrayList<>();
            for (Shortcut shortcut : rawResults) {
                commandList.add(shortcut);
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            commandList = null;
        }
        return commandList;
    }

    /**
     * Matches by shortcut prefix or app name prefix, binding the same q + "%" to both
     * placeholders. The inner JOIN drops shortcuts with no matching app, and Name here holds the
     * app name.
     */
    public List<Shortcut> SearchShortcuts(String q) throws Exception {
        List<Shortcut> commandList;
        try {
            String cmd = "SELECT s.ShortcutId, s.Shortcut, s.Use, s.AppId, s.IsFav, s.CatId, c.Name " +
                    "FROM Shortcuts AS s JOIN Apps AS c ON c.AppId = s.AppId " +
                    "WHERE s.Shortcut LIKE ? OR c.Name LIKE ?" +
                    " ORDER BY s.ShortcutId";
            GenericRawResults<Shortcut> rawResults = da.queryRaw(
                    cmd,
                    new RawRowMapper<Shortcut>() {
                        public Shortcut mapRow(String[] columnNames, String[] resultColumns) {
                            Shortcut shortcut = new Shortcut();
                            shortcut.ShortcutId = Integer.parseInt(resultColumns[0]);
                            shortcut.Shortcut = resultColumns[1];
                            shortcut.Use = resultColumns[2];
                            shortcut.AppId = Integer.parseInt(resultColumns[3]);
                            shortcut.IsFav = Integer.parseInt(resultColumns[4] == null ? "0" : resultColumns[4]);
                            shortcut.CatId = Integer.parseInt(resultColumns[5]);
                            shortcut.Name = resultColumns[6];
                            return shortcut;
                        }
                    },
                    q + "%", q + "%");
            commandList = new ArrayList<>();
            for (Shortcut shortcut : rawResults) {
                commandList.add(shortcut);
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            commandList = null;
        }
        return commandList;
    }

    /**
     * Picks up to three shortcuts of the same app other than shortcutId, in random order through
     * SQLite's RANDOM(). Fewer are returned when the app has fewer other rows.
     */
    public List<Shortcut> GetRandom(int appId, int shortcutId) throws SQLException {

        List<Shortcut> commandList;
        try {
            QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();
            queryBuilder.selectRaw("ShortcutId", "Shortcut");
            Where<Shortcut, Integer> where = queryBuilder.where();
            where.eq("AppId", appId);
            where.and();
            where.ne("ShortcutId", shortcutId);

            queryBuilder.setWhere(where);
            queryBuilder.orderByRaw("RANDOM()");
            queryBuilder.limit(3L);

            // The built statement is run through queryRaw so that each row can be mapped from just
            // the two selected columns.
            String cmd = queryBuilder.prepareStatementString();
            GenericRawResults<Shortcut> rawResults = da.queryRaw(
                    cmd,
                    new RawRowMapper<Shortcut>() {
                        public Shortcut mapRow(String[] columnNames, String[] resultColumns) {
                            Shortcut shortcut = new Shortcut();
                            shortcut.ShortcutId = Integer.parseInt(resultColumns[0]);
                            // String.valueOf on a null column gives the text "null" instead of a
                            // null field.
                            shortcut.Shortcut = String.valueOf(resultColumns[1]);
                            return shortcut;
                        }
                    });
            commandList = new ArrayList<>();
            for (Shortcut shortcut : rawResults) {
                commandList.add(shortcut);
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            commandList = null;
        }
        return commandList;
    }

    /**
     * Previous yields the largest lower id and Next the smallest higher id, through the sort
     * direction plus queryForFirst. Example: for app ids 3, 5 and 9 and shortcutId 5, Previous
     * gives 3 and Next gives 9. Returns null when no row matches or on error.
     */
    public Shortcut GetShortcutDetails(int appId, int shortcutId, LoadingOptions loadingOptions) {
        try {
            QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();

            Where<Shortcut, Integer> where = queryBuilder.where();

            if (appId > 0) {
                where.eq("AppId", appId);
            }

            if (shortcutId > 0) {
                if (appId > 0)
                    where.and();
                switch (loadingOptions) {
                    case Previous:
                        where.lt("ShortcutId", shortcutId);
                        queryBuilder.orderBy("ShortcutId", false);
                        break;
                    case Next:
                        where.gt("ShortcutId", shortcutId);
                        queryBuilder.orderBy("ShortcutId", true);
                        break;
                    case Equals:
                        where.eq("ShortcutId", shortcutId);
                        break;
                }
            }
            queryBuilder.setWhere(where);

            return queryBuilder.queryForFirst();
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Sets IsFav for one row to whatever value is passed in; the favourite queries only look for
     * 1.
     */
    public void SetFav(int id, Integer fav) {
        try {
            da.executeRawNoArgs("UPDATE Shortcuts SET IsFav=" + fav + " WHERE ShortcutId=" + id);
        }
        catch (SQLException ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Returns favourites in ascending id order with only ShortcutId filled. It returns null when
     * the IsFav column does not exist yet or when the query fails.
     */
    public List<Shortcut> GetCommandsForBackUp() {
        try {
            // The column check runs first because the query filters on IsFav, which an older table
            // layout may lack.
            if (Apps.getAppsInstance(_context).CheckIfColumnExist("Shortcuts", "IsFav") == 1) {
                QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();
                queryBuilder.selectRaw("ShortcutId");

                Where<Shortcut, Integer> where = queryBuilder.where();
                where.eq("IsFav", 1);

                queryBuilder.setWhere(where);
                queryBuilder.orderBy("ShortcutId", true);

                String cmd = queryBuilder.prepareStatementString();
                GenericRawResults<Shortcut> rawResults = da.queryRaw(
                        cmd,
                        new RawRowMapper<Shortcut>() {
                            public Shortcut mapRow(String[] columnNames, String[] resultColumns) {
                                Shortcut command = new Shortcut();
                                command.ShortcutId = Integer.parseInt(resultColumns[0]);
                                return command;
                            }
                        });

                List<Shortcut> commandsList;
                commandsList = new ArrayList<Shortcut>();
                for (Shortcut commands : rawResults) {
                    commandsList.add(commands);
                }
                return commandsList;
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex);
        }
        return null;
    }

    /**
     * The builder is kept in a static field and built with the first context passed in. Later
     * calls set the title, message and buttons again, so the Yes handler starts the share screen
     * from the latest context.
     */
    public void ShowAlertMessage(final Context context) {
        try {
            if (alertDialogBuilder == null) {
                alertDialogBuilder = new AlertDialog.Builder(context);
            }
            // setCancelable(false) below means back presses do not dismiss the dialog; only Yes or
            // Later close it.
            alertDialogBuilder.setTitle("Loved Keyboard Shortcuts Pro?");
            alertDialogBuilder
                    .setMessage("Tell your friends on facebook")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // open the share screen
                                    Intent intent = new Intent(context, FacebookActivity_.class);
                                    Bundle bundle = new Bundle();
                                    // FacebookActivity_ reads this flag to open in app-sharing
                                    // mode.
                                    bundle.putBoolean("ShareApp", true);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton("Later",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex);
        }
    }

    /**
     * Returns the id at the end of the previous page of ten for the app, so the next page can
     * start after it. Example: i = 3 gives totalItem 20, and the 20th id in ascending order comes
     * back.
     */
    public int FetchLastShortcutId(int AppId, int i) {
        int shortcutId;
        int totalItem = (i - 1) * 10;
        try {
            QueryBuilder<Shortcut, Integer> queryBuilder = da.queryBuilder();
            queryBuilder.selectColumns("ShortcutId");

            Where<Shortcut, Integer> where = queryBuilder.where();
            where.eq("AppId", AppId);

            queryBuilder.limit((long) totalItem);
            queryBuilder.orderBy("ShortcutId", true);

            List<Shortcut> commandList = queryBuilder.query();
            // With fewer than totalItem rows, or with i = 1 where totalItem is 0, this index is
            // out of range; the catch then returns 0.
            shortcutId = commandList.get(totalItem - 1).ShortcutId;

        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString());
            return 0;
        }
        return shortcutId;
    }

    /**
     * Gives the button a background that shows PressedBackground while touched and DefBackground
     * otherwise. Both arguments are drawable resource ids.
     */
    public void ChangeState(Button ButtonId, int PressedBackground, int DefBackground) {
        try {
            StateListDrawable background = new StateListDrawable();
            // button touched by user
            background.addState(new int[]{android.R.attr.state_pressed}, _context.getResources().getDrawable(PressedBackground));
            // button not touched
            background.addState(new int[]{}, _context.getResources().getDrawable(DefBackground));
            ButtonId.setBackgroundDrawable(background);
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString());
        }
    }

    /**
     * Downloads the app's shortcuts, inserts those not yet stored with IsFav and IsRead reset to
     * 0, and leaves existing rows untouched. It then makes sure each referenced category is stored
     * locally. It returns the whole downloaded list, or null when the download or parse fails or
     * yields nothing.
     */
    public List<Shortcut> UpdateShortcuts(int appId) {
        try {
            Log.i(TAG, "Fetching Shortcuts online");
            JsonElement cmdObj;
            Gson gson;
            List<Shortcut> shortcutList = null;
            try {
                cmdObj = kbServices.GetShortcuts(appId, Constants.TYPE);
                gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<Shortcut> type, so Gson
                // builds Shortcut objects instead of generic maps.
                Type listType = new TypeToken<List<Shortcut>>() {
                }.getType();

                shortcutList = gson.fromJson(cmdObj.toString(), listType);
            }
            catch (Exception ex) {
                // Fetch and parse errors are only written to the console; shortcutList stays null,
                // and the method returns null without touching the database.
                analytics.LogErrorToConsole(TAG, ex.toString(), ex);
            }

            if (shortcutList != null && shortcutList.size() > 0) {
                for (Shortcut shortcut : shortcutList) {
                    Shortcut db_shortcut = GetShortcut(shortcut.ShortcutId);
                    // GetShortcut signals absence either as null or as a blank object with id 0,
                    // so both are tested.
                    if (db_shortcut == null || db_shortcut.ShortcutId <= 0) {
                        shortcut.IsFav = 0;
                        shortcut.IsRead = 0;
                        SaveShortcut(shortcut);
                        Log.i(TAG, "Shortcut Saved");
                    }
                    else {
                        Log.i(TAG, "Shortcut Exists");
                    }

                    if (shortcut.CatId > 0) {
                        Log.i(TAG, "Fetching Category online");
                        Categories.Category category = categories.GetCats(shortcut.CatId);
                        // The category is fetched from the service only when it is missing
                        // locally, and saved only if the service returns one with a positive id.
                        if (category == null || category.CatId <= 0) {
                            category = kbServices.GetCategory(shortcut.CatId, Constants.TYPE);
                            if (category != null && category.CatId > 0) {
                                categories.SaveCats(category);
                            }
                            Log.i(TAG, "Category Saved");
                        }
                        else {
                            Log.i(TAG, "Category Exists");
                        }
                    }
                    else {
                        Log.i(TAG, "Category is Zero");
                    }
                }
                return shortcutList;
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Returns the notification data for today, or null when nothing should be shown. Types 1 and 7
     * are handled only when ItemId > 0 and the call is not from preferences. Types 2, 3 and 4 are
     * returned only when ItemId <= 0 or the call is from preferences, and never when
     * isOptionMenuClicked is true.
     */
    public Shortcut getNotificationData(boolean isPrefClicked, boolean isOptionMenuClicked, int PrefTypeId) {
        Shortcut shortcut;
        try {
            if (utility.IsNetConnectionAvailable()) {
                try {
                    shortcut = kbServices.GetNotificationForToday(Constants.TYPE);
                }
                catch (Exception ex) {
                    // Any service failure yields null here; it is logged only when it is caused by
                    // an unresolved host.
                    if (ex.getCause() != null  && ex.getCause() instanceof UnknownHostException) {
                        Log.i(TAG, "No internet connection available");
                    }
                    shortcut = null;
                }

                if (shortcut != null) {
                    if (shortcut.ItemId > 0 && isPrefClicked == false) {
                        // A type 7 entry is skipped when its ItemId equals the LastItemId setting
                        // that SendNotification stored after the previous featured shortcut. This
                        // keeps the same shortcut from being notified twice.
                        if (shortcut.TypeId == 7)
                        {
                            try {
                                appSetting = appSettings.Get("LastItemId");
                                // When the LastItemId setting is missing or has no value, nothing
                                // is prepared, and the code falls through to the null return
                                // below.
                                if (appSetting != null && appSetting.Value != null) {
                                    if (Integer.parseInt(appSetting.Value) == shortcut.ItemId) {
                                        Log.i(TAG, "ItemId Matched");
                                        return null;
                                    }
                                    else {
                                        Log.i(TAG, "ItemId Not Matched, preparing notification");
                                        // The notification data is replaced by the full shortcut
                                        // fetched online, so later fields come from that response;
                                        // the app name is copied into Name for the notification
                                        // text.
                                        shortcut = kbServices.GetShortcut(shortcut.ItemId, Constants.TYPE);
                                        if (shortcut != null && shortcut.ShortcutId > 0) {
                                            Shortcut db_shortcut = GetShortcut(shortcut.ShortcutId);
                                            if (db_shortcut == null || db_shortcut.ShortcutId <= 0) {
                                                SaveShortcut(shortcut);
                                            }
                                            Apps.App app = kbServices.GetApp(shortcut.AppId, Constants.TYPE);
                                            if (app != null && app.AppId > 0) {
                                                shortcut.Name = app.Name;
                                            }
                                            // TypeId is set again because the freshly fetched
                                            // shortcut does not carry the notification type that
                                            // SendNotification checks.
                                            shortcut.TypeId = 7;
                                            return shortcut;
                                        }
                                        else
                                        {
                                            return null;
                                        }
                                    }
                                }
                            }
                            catch (SQLException ex)
                            {
                                analytics.LogError(TAG, ex.toString(), ex);
                            }
                            return null;
                        }
                        else if (shortcut.TypeId == 1) {
                            Apps.App app = apps.GetApp(shortcut.ItemId);
                            // A type 1 notice is raised only for an app that is not yet stored; an
                            // app that is already known returns null.
                            if (app == null || app.AppId <= 0) {
                                Log.i(TAG, "Fetching Apps online");
                                app = kbServices.GetApp(shortcut.ItemId, Constants.TYPE);
                                if (app != null) {

                                    // The app is saved only after its shortcuts were downloaded,
                                    // so a stored app always comes with its shortcut rows.
                                    List<Shortcut> commandList = UpdateShortcuts(app.AppId);
                                    if (commandList != null && commandList.size() > 0) {
                                        Log.i(TAG, "Saving App");
                                        app.IsFav = 0;
                                        app.IsRead = 0;
                                        apps.SaveApp(app);
                                    }
                                }
                                else {
                                    Log.i(TAG, "Apps is null from online");
                                    return null;
                                }
                            }
                            else {
                                Log.i(TAG, "Apps already exists");
                                return null;
                            }
                            // The database is read again to confirm that the save happened. If
                            // UpdateShortcuts returned nothing, the app is absent, and the method
                            // ends with null.
                            Apps.App db_app = apps.GetApp(app.AppId);
                            if (db_app != null && db_app.AppId > 0) {
                                shortcut.AppId = db_app.AppId;
                                shortcut.AppName = db_app.Name;
                                shortcut.TypeId = 1;
                                Log.i(TAG, "App exists in db, returning shortcut");
                                return shortcut;
                            }
                        }
                    }
                    else if (isOptionMenuClicked == false && (shortcut.TypeId == 2 || shortcut.TypeId == 3 || (shortcut.TypeId == 4 && shortcut.Content.startsWith("com.welvotra")))) {
                        // When called from preferences, only the requested PrefTypeId is returned.
                        // TypeId 4 also requires Content to start with "com.welvotra"; a null Content
                        // throws and ends in the outer catch as null.
                        if (isPrefClicked && PrefTypeId != shortcut.TypeId) {
                            shortcut = null;
                            Log.i(TAG, "PrefTypeId not Matched");
                        }
                        return shortcut;
                    }
                }
            }
            else {
                Log.i(TAG, "Internet connection not available");
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
        return null;
    }

    /**
     * Shows a notification only when the local hour is 8 through 22, so up to 22:59. Types 1 and 7
     * open app or shortcut screens. Types 2, 3 and 4 are rate, feedback or similar-app prompts
     * that are throttled by preferences unless opened from preferences.
     */
    public void SendNotification(boolean isPrefClicked, boolean isOptionMenuClicked, int PrefTypeId) {
        try {
            DateTime currentDate = DateTime.now();

            if (currentDate.getHourOfDay() >= 8 && currentDate.getHourOfDay() <= 22) {
                Shortcut shortcut = getNotificationData(isPrefClicked, isOptionMenuClicked, PrefTypeId);

                // Only types 1 and 7 take this branch; other values fall through to the prompt
                // branch or to the logging branches.
                if (shortcut != null && (shortcut.TypeId == 1 || shortcut.TypeId == 7)) {
                    String notificationTitle = "";
                    String notificationContent = "";

                    if (shortcut.TypeId == 1) {
                        notificationTitle = "New App added in Keyboard Shortcuts Pro!";
                        notificationContent = "Check " + shortcut.AppName + " in Keyboard Shortcuts Pro.";
                    }
                    else if (shortcut.TypeId == 7) {
                        notificationTitle = "Featured Shortcut";
                        notificationContent = "Check " + shortcut.Shortcut + " Shortcut in " + shortcut.Name;
                    }

                    // Uses the legacy Notification constructor with the launcher icon and the
                    // content as ticker text.
                    myNotification = new Notification(R.drawable.ic_launcher, notificationContent,
                            System.currentTimeMillis());

                    Intent myIntent = null;
                    Bundle b = new Bundle();

                    if (shortcut.TypeId == 1) {
                        // The new-app notification opens that app's category view, keyed by AppId
                        // and Name.
                        myIntent = new Intent(_context, CatsInfoActivity_.class);
                        b.putInt("AppId", shortcut.AppId);
                        b.putString("Name", shortcut.AppName);
                        myIntent.putExtras(b);
                    }
                    else if (shortcut.TypeId == 7) {
                        myIntent = new Intent(_context, MainActivity_.class);
                        b.putInt("shortcutId", shortcut.ShortcutId);
                        myIntent.putExtras(b);
                    }

                    // Request code 0 with the same target activity means a newer PendingIntent can
                    // share identity with an earlier one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0,
                            myIntent,
                            Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Adds the default sound and auto-cancel, so tapping the notification removes
                    // it.
                    myNotification.defaults |= Notification.DEFAULT_SOUND;
                    myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    myNotification.setLatestEventInfo(_context, notificationTitle,
                            notificationContent, pendingIntent);
                    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

                    if (shortcut.TypeId == 7) {
                        try {
                            appSetting = appSettings.Get("LastItemId");
                            if (appSetting != null && appSetting.Value != null) {
                                // Stores the shown ShortcutId only into an existing setting with a
                                // value; getNotificationData compares later ItemIds against it.
                                appSetting.Value = String.valueOf(shortcut.ShortcutId);
                                appSettings.Save(appSetting);
                                Log.i(TAG, "App Setting saved");
                            }
                        }
                        catch (SQLException ex)
                        {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                }
                else if (shortcut != null && (shortcut.TypeId == 2 || shortcut.TypeId == 3 || shortcut.TypeId == 4)) {
                    if (isPrefClicked == false) {
                        // Wait at least n days before opening
                        Long date_firstLaunch = prefs.getLong("app_firstLaunch", 0);
                        if (date_firstLaunch == 0) {
                            date_firstLaunch = System.currentTimeMillis();
                            editor.putLong("app_firstLaunch", date_firstLaunch).commit();
                        }

                        // The wait is DAYS_UNTIL_PROMPT days in milliseconds; for example, 2 days
                        // gives 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms after the stored start.
                        if (System.currentTimeMillis() < date_firstLaunch +
                                (Constants.DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                            Log.i(TAG, "below " + Constants.DAYS_UNTIL_PROMPT + " days since launch");
                            return;
                        }

                        if (shortcut.TypeId == 2) {
                            boolean dontshowagain = (prefs.getBoolean("dontshowagain", false));
                            if (dontshowagain == true) {
                                Log.i(TAG, "dontshowagain is true");
                                return;
                            }
                        }
                        else if (shortcut.TypeId == 3) {
                            boolean feedbackSent = (prefs.getBoolean("feedbackSent", false));
                            if (feedbackSent == true) {
                                Log.i(TAG, "feedbackSent is true");
                                return;
                            }
                        }
                        else if (shortcut.TypeId == 4) {
                            // A similar-app prompt is skipped when that package is already on the
                            // device.
                            if (isPackageInstalled(shortcut.Content)) {
                                Log.i(TAG, "Package already exists");
                                return;
                            }
                        }
                    }

                    String notificationTitle = "Love Keyboard Shortcuts Pro?";
                    String notificationContent = "";

                    // notificationContent is still empty at this point, so the ticker text is
                    // blank; the real text is set later through setLatestEventInfo.
                    myNotification = new Notification(R.drawable.ic_launcher, notificationContent,
                            System.currentTimeMillis());

                    Intent myIntent;
                    if (shortcut.TypeId == 4) {
                        // A Title of five characters or fewer falls back to the default line.
                        if (shortcut.Title != null && shortcut.Title.length() > 5) {
                            notificationContent = shortcut.Title;
                        }
                        else {
                            notificationContent = "Check this similar App";
                        }
                        // Opens the Play Store listing for the package named in Content through
                        // the market scheme.
                        myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + shortcut.Content));
                    }
                    else {
                        notificationContent = "Rate this App / help us to improve";
                        myIntent = new Intent(_context, StartActivity_.class);
                        Bundle bundle = new Bundle();
                        // StartActivity_ reads these flags to decide whether to show the rate
                        // dialog or the feedback dialog.
                        if (shortcut.TypeId == 2) {
                            bundle.putBoolean("showRateDialog", true);
                        }
                        else if (shortcut.TypeId == 3) {
                            bundle.putBoolean("showFeedDialog", true);
                        }
                        myIntent.putExtras(bundle);
                    }

                    PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0,
                            myIntent,
                            Intent.FLAG_ACTIVITY_NEW_TASK);

                    myNotification.defaults |= Notification.DEFAULT_SOUND;
                    myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                    myNotification.setLatestEventInfo(_context, notificationTitle,
                            notificationContent, pendingIntent);
                    notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

                    // After a prompt is shown, the current time is stored as the
                    // new start and the wait becomes 2 days. Both happen only for prompts the user
                    // did not open from preferences.
                    if (!isPrefClicked && myNotification != null) {
                        editor.putLong("app_firstLaunch", System.currentTimeMillis()).commit();
                        Constants.DAYS_UNTIL_PROMPT = 2;
                    }
                }
                else if (shortcut == null) {
                    Log.i(TAG, "Shortcut is null");
                }
                else {
                    Log.i(TAG, "Shortcut is not null");
                }
            } else {
                Log.i(TAG, "Skipping notification in DND hours.");
            }
        }
        catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an unknown package, which maps to false;
     * any other outcome counts as installed.
     */
    public boolean isPackageInstalled(String pacName) {
        try {
            PackageManager pacman = _context.getPackageManager();
            pacman.getApplicationInfo(pacName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * Resets LastItemId to "0", so the next featured-shortcut notification is not filtered out as
     * a repeat, since type 7 requires ItemId > 0. A missing setting throws inside the try, and
     * that error is only logged.
     */
    public void ClearNotification() {
        try {
            AppSettings.AppSetting setting = appSettings.Get("LastItemId");
            setting.Value = String.valueOf(0);
            appSettings.Save(setting);
        }
        catch (Exception ex)
        {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }
}
