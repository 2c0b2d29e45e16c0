/*
 * Stores and reads per-quiz progress rows in the QuizStats table through an ORMLite DAO, shared by
 * a lazily created instance. The constructor must run first: it fills the static context,
 * analytics, helper and DAO fields that every method uses. Each query method catches any
 * exception, logs it through analytics and returns a fallback instead of throwing: the argument
 * itself, a blank QuizStat, or a total of 0.
 */
package KeyboardShortcuts;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.SqliteOpenHelper;

public class QuizStats {
	private static QuizStats quizStatsInstance;
	private static String TAG = "KeyboardShortcuts.QuizStats";
	private static SqliteOpenHelper sqliteOpenHelper;
	private static Analytics analytics;
	private static Context _context;
	private static Dao<QuizStat, Integer> da;

	/**
	 * Builds the instance on the first call only; later calls ignore their context argument.
	 */
	public static QuizStats getQuizStatsInstance(Context context) {
		if (quizStatsInstance == null) {
			quizStatsInstance = new QuizStats(context);
		}
		return quizStatsInstance;
	}

	public QuizStats(Context context) {
		try {
			// A null context keeps whatever context an earlier construction stored.
			if (context != null) {
				_context = context;
			}
			analytics = Apps.getAnalyticsInstance(_context);
			sqliteOpenHelper = Apps.getSqliteOpenHelperInstance(_context);
			da = sqliteOpenHelper.getDao(QuizStat.class);
		} catch (SQLException e) {
			analytics.LogError(TAG, e.toString(), e);
		}
	}

	/**
	 * Returns the argument whether or not the write succeeded, so a failure shows only in the log.
	 */
	public QuizStat Save(QuizStat quizStat) {
		try {
			da.createOrUpdate(quizStat);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
		return quizStat;
	}

	/**
	 * A missing id gives whatever queryForId returns; only an exception gives a blank QuizStat.
	 */
	public QuizStat Get(int id) {
		QuizStat quizStat;
		try {
			quizStat = da.queryForId(id);
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
			quizStat = new QuizStat();
		}
		return quizStat;
	}

	/**
	 * Returns the first matching row; with no match or on error it gives a blank QuizStat whose
	 * StatsId is 0.
	 */
	public QuizStat GetStatsForQuiz(int QuizId) {
		try {
			List<QuizStat> quizStats = da.queryForEq("QuizId", QuizId);
			if (quizStats.size() > 0) {
				return quizStats.get(0);
			}
		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}

		return new QuizStat();
	}

	public long GetTotalScore() {
		long totalScore = 0;

		try {
			// Rewrites NULL TopScore values to 0 in the table itself, so reading the total also
			// changes stored data.
			da.executeRaw("UPDATE QuizStats SET TopScore=0 WHERE TopScore IS NULL");
			totalScore = da
					.queryRawValue("SELECT SUM(TopScore) AS TotalScore FROM QuizStats");

		} catch (Exception e) {
			analytics.LogError(TAG, e.toString(), e);

		}
		return totalScore;
	}

	@DatabaseTable(tableName = "QuizStats")
	public static class QuizStat {
		@DatabaseField(generatedId = true)
		public int StatsId;

		@DatabaseField
		public int QuizId;

		@DatabaseField
		public boolean IsComplete;

		@DatabaseField
		public int LastQuesId;

		@DatabaseField
		public int Score;

		@DatabaseField
		public int RightAnsCount;

		@DatabaseField
		public int WrongAnsCount;

		@DatabaseField
		public int TopScore;
	}
}
