package nextpage.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt database that ships in assets under the name given by DbName.
 */
class DefaultDataHelper {
	
	private SQLiteDatabase sqlDB;
	private SQLiteStatement sqlInsertStatement;
	private static final int VERSION = 1;
	public String MyDbName = "";
	/**
	 * DB_PATH and contentContext are static, so the most recent instance sets them for all
	 * instances.
	 */
	private static String DB_PATH = "";
	private static Context contentContext;
	public String TAG = "DefaultDataHelper";

	public DefaultDataHelper(Context _context) {
		try {

			contentContext = _context;

			DefaultOpenHelper dbOpenHelper = new DefaultOpenHelper(contentContext);

			// First run: create the database, then overwrite it with the copy from assets
			if (!dbOpenHelper.isDataBaseExist()) {
				// Opening the database creates the databases directory and file so the copy has
				// somewhere to go; it is closed before being overwritten.
				sqlDB = dbOpenHelper.getWritableDatabase();
				sqlDB.close();

				// If the copy fails, the empty database created above is deleted and not opened
				// again, so Utility.PrepareDatabase reports it and the next run copies again.
				try {
					dbOpenHelper.copyDataBase();
				} catch (IOException e) {
					Log.d(TAG, e.toString());
					DeleteOldDatabase();
					return;
				}
			}
			// On later runs the file exists and the copy is skipped, so replacing the asset does
			// not change an installed database.
			sqlDB = dbOpenHelper.getWritableDatabase();
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
		}
	}

	/**
	 * MyDbName takes priority; without it and without a "DbName" resource the result is null.
	 */
	String DbName() {
		int id = 0;
		if (MyDbName != "")
			return MyDbName;
		else {
			String resName = "DbName";
			id = contentContext.getResources().getIdentifier(resName, "string", contentContext.getPackageName());
			if (id > 0)
				return contentContext.getString(id);
		}
		return null;

	}

	public void createDataBase() throws IOException {
		checkDataBase();
	}

	/**
	 * True only if the file opens read-only; the result is not used by createDataBase.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DbName();
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	public void DeleteOldDatabase() {
		// Deleting the file makes the next constructor copy from assets again.
		contentContext.deleteDatabase(DbName());
	}

	private class DefaultOpenHelper extends SQLiteOpenHelper {

		DefaultOpenHelper(Context context) {
			super(context, DbName(), null, VERSION);
			// DB_PATH is set only here, so isDataBaseExist and copyDataBase need this helper to be
			// built first. It is the context's databases folder, where SQLiteOpenHelper opens the file.
			DB_PATH = contentContext.getDatabasePath(DbName()).getParent() + "/";

		}

		private boolean isDataBaseExist() {
			File dbFile = new File(DB_PATH + DbName());
			return dbFile.exists();
		}

		/**
		 * Copies in 1 KB chunks and overwrites any existing file at the path.
		 */
		private void copyDataBase() throws IOException {

			InputStream myInput = contentContext.getAssets().open(DbName());

			String outFileName = DB_PATH + DbName();

			OutputStream myOutput = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			try {
				// Tables are never created here; their content comes only from the copied asset.
				createDataBase();

			} catch (IOException e) {
				Log.d("Db_OnCreate", e.toString());
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

		}
	}
}
