/*
 * Keeps the user's activity counters in the UserStats table and turns them into a weighted points
 * total using weights from Constants. All instances share the static DAO, analytics and context
 * set by the constructor. IncreaseKnowledgeRank and TotalPoints both work only on the row whose id
 * is 1. GetStats and TotalPoints first check sqlite_master so that they read the table only when
 * it exists. Errors are logged and swallowed, and the methods return 0, null or a blank UserStat.
 */
package KeyboardShortcuts;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.welvotra.KeyboardShortcuts.Constants;

import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.SqliteOpenHelper;

/**
 * Besides this annotation, getUserStatsInstance keeps its own lazily built instance; every
 * construction overwrites the same static fields.
 */
@EBean(scope = Scope.Singleton)
public class UserStats {
	private static UserStats userStatsInstance;
	private static String TAG = "KeyboardShortcuts.UserStats";
	private static SqliteOpenHelper sqliteOpenHelper;
	private static Analytics analytics;
	private static Context _context;
	private static Dao<UserStat, Integer> da;

	public static UserStats getUserStatsInstance(Context context) {
		if (userStatsInstance == null) {
			userStatsInstance = new UserStats(context);
		}
		return userStatsInstance;
	}

	public UserStats(Context context) {
		try {
			if (context != null) {
				// Keeps the application context so the static field does not hold on to an
				// Activity.
				_context = context.getApplicationContext();
			}
			analytics = Apps.getAnalyticsInstance(_context);
			sqliteOpenHelper = Apps.getSqliteOpenHelperInstance(_context);
			da = sqliteOpenHelper.getDao(UserStat.class);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
	}

	/**
	 * Returns a blank UserStat instead of the argument when the write throws.
	 */
	public UserStat SaveStats(UserStat userStat) {
		try {
			da.createOrUpdate(userStat);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
			userStat = new UserStat();
		}
		return userStat;
	}

	/**
	 * Returns null, not an empty list, when the table is absent, when its CREATE SQL lacks IsRead,
	 * or on error, so callers must check for null.
	 */
	public List<UserStat> GetStats() {
		try {
			if (this.CheckIfTableExist("UserStats") == 1
					&& this.CheckIfColumnExist("UserStats", "IsRead") == 1) {
				return da.queryForAll();
			}
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
		return null;
	}

	public UserStat GetStat(int UserStatId) {
		UserStat userStat;
		try {
			userStat = da.queryForId(UserStatId);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
			userStat = new UserStat();
		}
		return userStat;
	}

	public int TotalPoints() {
		int totalPoints = 0;
		try {
			if (this.CheckIfTableExist("UserStats") == 1) {
				UserStat userStat = this.GetStat(1);
				if (userStat == null) {
					userStat = new UserStat();
				}
				// FavPoints and IsRead count one point each, and the other three are scaled. For
				// example, FavPoints 3 and IsRead 4 with the rest 0 gives 7.
				totalPoints = userStat.CatReadPoints * Constants.CatReadPoints + userStat.FavPoints
						+ userStat.FbSharePoints * Constants.FacebookSharePoints + userStat.IsShared * Constants.SharePoints
						+ userStat.IsRead;
			}
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
		return totalPoints;
	}

	public void IncreaseKnowledgeRank(boolean isCatRead, boolean IsFav,
			boolean isSharedOnFb, boolean isShared, boolean isRead) {
		try {
			UserStat userStat = this.GetStat(1);
			// A failed read gives a zeroed UserStat with no id; saving it would add a row that the
			// totals never read.
			if (userStat != null && userStat.UserStatId <= 0) {
				return;
			}
			// A missing row 1 becomes a new zeroed row, and generatedId lets the database assign
			// its id.
			if (userStat == null) {
				userStat = new UserStat();
			}
			// Only the first true flag, taken in parameter order, is counted. With every flag
			// false the row is saved unchanged.
			if (isCatRead) {
				userStat.CatReadPoints += 1;
			} else if (IsFav) {
				userStat.FavPoints += 1;
			} else if (isSharedOnFb) {
				userStat.FbSharePoints += 1;
			} else if (isShared) {
				userStat.IsShared += 1;
			} else if (isRead) {
				userStat.IsRead += 1;
			}
			this.SaveStats(userStat);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
	}

	public long CheckIfTableExist(String TableName) {
		long exists = 0;
		try {
			// EXISTS yields 1 or 0, and an error leaves 0, so a failure reads as absent. The name
			// matches any sqlite_master entry, not only tables.
			exists = da
					.queryRawValue("SELECT EXISTS(SELECT * FROM sqlite_master WHERE name=?)",
							TableName);

		} catch (Exception e) {
			analytics.LogError(TAG, e.toString());
		}
		return exists;
	}

	public long CheckIfColumnExist(String TableName, String ColumnName) {
		long exists = 0;
		try {
			exists = da
					.queryRawValue("SELECT EXISTS(SELECT * FROM sqlite_master WHERE name=? AND sql LIKE ?)",
							TableName,
							"%" + ColumnName + "%");
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
		return exists;
	}

	@DatabaseTable(tableName = "UserStats")
	public static class UserStat {
		@DatabaseField(generatedId = true)
		public int UserStatId;

		@DatabaseField
		public int CatReadPoints;

		@DatabaseField
		public int FavPoints;

		@DatabaseField
		public int FbSharePoints;

		@DatabaseField
		public int IsRead;

		@DatabaseField
		public int IsShared;
	}
}
