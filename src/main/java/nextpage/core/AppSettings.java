/*
 * Stores key/value rows in the ORMLite table "AppSettings" on a database named by the "DbName"
 * string resource. Save inserts or updates by generated id. Get returns the first row whose Key
 * matches. Both log failures and hand back a blank AppSetting instead of throwing.
 */
package nextpage.core;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

public class AppSettings {

	SqliteOpenHelper sqliteOpenHelper;
	Dao<AppSetting, Integer> da;
	Context _context;
	String TAG = "NextPage.Core.AppSettings";

	/**
	 * Key is not unique. Saving a new object with SettingId 0 inserts a row even if the key
	 * already exists, and Get then returns only the first match.
	 */
	@DatabaseTable(tableName = "AppSettings")
	public static class AppSetting {
		@DatabaseField(generatedId = true)
		public int SettingId;

		@DatabaseField
		public String Key;

		@DatabaseField
		public String Value;
	}

	public AppSettings(Context context) {
		try {
			// Only "com.welvotra" packages open the database; otherwise da stays null, and Save and Get
			// just log the failure.
			if (context.getPackageName().contains("com.welvotra")) {
				_context = context;
				sqliteOpenHelper = new SqliteOpenHelper(_context, DbName());
				da = sqliteOpenHelper.getDao(AppSetting.class);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * A missing resource makes getIdentifier return 0, and getString then throws; the
	 * constructor's catch logs it and leaves da null.
	 */
	String DbName() {
		String resName = "DbName";
		return _context.getString(_context.getResources().getIdentifier(resName, "string", _context.getPackageName()));
	}

	/**
	 * On failure the result is a new empty AppSetting, not the argument, so SettingId 0 and null
	 * fields signal the failure.
	 */
	public AppSetting Save(AppSetting setting) {
		AppSetting saved = setting;
		try {
			da.createOrUpdate(setting);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			saved = new AppSetting();
		}
		return saved;
	}

	/**
	 * A key with no row gives an AppSetting with null Key and Value.
	 */
	public AppSetting Get(String key) throws SQLException {
		try {
			List<AppSetting> appSettings = da.queryForEq("Key", key);
			if (appSettings.size() > 0)
				return appSettings.get(0);			
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return new AppSetting();
	}
}
