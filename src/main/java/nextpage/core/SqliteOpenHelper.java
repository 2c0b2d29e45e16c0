/*
 * Opens the named SQLite file through ORMLite at schema version 1, with no cursor factory, and
 * leaves both lifecycle hooks empty.
 */
package nextpage.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * ORMLite helper over the database file that dbName names. The tables come from the prebuilt
 * database that DefaultDataHelper copies from assets, so nothing is created or upgraded here.
 */
public class SqliteOpenHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this value with the file's stored version. Raising it would run
	 * the empty onUpgrade and then record the new version without altering any table.
	 */
	private static final int DATABASE_VERSION = 1;

	public SqliteOpenHelper(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
