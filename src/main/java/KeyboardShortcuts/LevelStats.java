/*
 * Keeps per-level quiz progress in the LevelStats table through ORMLite. It builds the level rows
 * for a quiz, reads and saves them, decides whether a level may be played and sums scores. The
 * constructor takes analytics and the database helper from Apps, plus a Shortcuts instance that
 * PrepareQuizStats asks for each level's starting shortcut id. Every query uses the static DAO the
 * constructor sets, so getLevelStatsInstance or the constructor must run first. Most failures are
 * logged and turned into null, 0 or false rather than thrown.
 */
package KeyboardShortcuts;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.SqliteOpenHelper;

public class LevelStats {

	private static String TAG = "KeyboardShortcuts.LevelStats";

	/*Helpers*/
	private static Context _context;
	private static Dao<LevelStat, Integer> da;
	private static SqliteOpenHelper sqliteOpenHelper;
	private static Analytics analytics;
	private static LevelStats levelStatsInstance;
	private static Shortcuts shortcuts;

	@DatabaseTable(tableName = "LevelStats")
	public static class LevelStat 
	{		
		/**
		 * The key is assigned by the database. A stat still holding the default 0 is inserted as a
		 * new row by createOrUpdate.
		 */
		@DatabaseField(id = false, generatedId = true)
		public int LevelStatId;
		
		@DatabaseField
		public int QuizId;								
		
		@DatabaseField
		public int LevelId;
		
		@DatabaseField
		public int Score;
		
		@DatabaseField
		public int RightAnsCount;
		
		@DatabaseField
		public int WrongAnsCount;
	
		@DatabaseField
		public int TopScore;
		
		@DatabaseField
		public boolean IsComplete;
		
		@DatabaseField
		public boolean AllRightAns;
		
		@DatabaseField
		public int LastQuesId;		

		@DatabaseField(canBeNull = true)
		public String LastModOn;
		
		@DatabaseField(canBeNull = true)
		public int CurrentQuestion;
		
		@DatabaseField(canBeNull = true)
		public int QuestionCount;
		
		@DatabaseField(canBeNull = true)
		public int CurrentQuesId;
		
		//temp(not in db)
		public String Content; 
		public int QuestionId;
		public int LevelIdx;
		public String LevelName;	
	}

	public static LevelStats getLevelStatsInstance(Context context){
		if(levelStatsInstance == null){ levelStatsInstance = new LevelStats(context);}
		return levelStatsInstance;
	}

	/**
	 * Analytics is fetched first, so a failure in the later steps can be logged.
	 */
	public LevelStats(Context context){

		try {

			if(context!=null){_context = context;}

			analytics = Apps.getAnalyticsInstance(_context);
			shortcuts = Shortcuts.getShortcutsInstance(_context);
			sqliteOpenHelper = Apps.getSqliteOpenHelperInstance(_context);
			da = sqliteOpenHelper.getDao(LevelStat.class);

		} catch(SQLException ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	/**
	 * Inserts or updates by LevelStatId. Errors are only logged, and the argument is returned
	 * unchanged.
	 */
	public LevelStat Save(LevelStat levelStat){
		try {
			da.createOrUpdate(levelStat);
		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);			
		}
		return levelStat;	
	}

	/**
	 * Returns null for an unknown id, but an empty LevelStat when the query throws.
	 */
	public LevelStat Get(int statId){

		LevelStat stat=null;

		try{							
			stat = da.queryForId(statId);
		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);
			stat = new LevelStat();
		}
		return stat;
	}

	public List<LevelStat> GetStats(){

		List<LevelStat> lst = null;

		try{			
			lst = da.queryForAll();

		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return lst;
	}

	/**
	 * Returns an empty list when the quiz has no rows, and null on error. PrepareQuizStats relies
	 * on this to tell whether rows exist yet.
	 */
	public List<LevelStat> GetStatsForQuiz(int quizId){
		
		List<LevelStat> lst = null;
			
		try{			
			lst = da.queryForEq("QuizId", quizId);

		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return lst;

	}

	/**
	 * Returns the first row for levelId, filtered by quizId only when quizId is positive, so with
	 * 0 a row from any quiz can match. Only the listed columns are loaded, so QuizId and LastModOn
	 * stay at their defaults. Returns null when no row matches or on error.
	 */
	public LevelStat GetStatsForLevel(int quizId, int levelId){
		
		LevelStat stat = null;
			
		try{
									
			QueryBuilder<LevelStat, Integer> queryBuilder = da.queryBuilder();
			
			queryBuilder.selectColumns("LevelStatId", "RightAnsCount", "WrongAnsCount", "IsComplete", "LastQuesId", "AllRightAns","Score","TopScore",
					"CurrentQuesId", "LevelId","CurrentQuestion", "QuestionCount");
			
			Where<LevelStat, Integer> where = queryBuilder.where();
			
			if(quizId>0){	where.eq("QuizId", quizId);	}
			
			// and() is added only after a QuizId condition; otherwise the LevelId test stands
			// alone.
			if(quizId>0){ where.and();	}
			
			where.eq("LevelId", levelId);			
			
			queryBuilder.setWhere(where);			
							
			stat = queryBuilder.queryForFirst();
			
		}catch(Exception e){
			
			analytics.LogError(TAG, e.toString(), e);
		}

		return stat;
	}

	/**
	 * On the first call for a quiz it creates Levels rows, then it returns all of that quiz's
	 * rows. Each level holds 10 questions, except the last, which takes remainder when that is
	 * non-zero: Levels 3 and remainder 4 give 10, 10, 4. Level 1 starts at LastQuesId 0, and every
	 * other level asks Shortcuts for its id. synchronized makes concurrent calls on this instance
	 * run one after another, so they cannot both see no rows and both insert.
	 */
	public synchronized List<LevelStat> PrepareQuizStats(int quizId, int Levels, int remainder){
	
		List<LevelStat> lst = null;
		
		try{			
									
			List<LevelStat> lststat = GetStatsForQuiz(quizId);
			
			if( lststat==null || lststat.size() <=0 ){
			
				for(int a=1; a<=Levels; a++){

					LevelStat stat = new LevelStat();
					stat.QuizId = quizId;
					stat.LevelId = a;
					stat.IsComplete = false;
					stat.AllRightAns = true;
					stat.QuestionCount = 10;
					
					// With remainder 0 the last level keeps the full 10.
					if(a == Levels && remainder != 0){
						stat.QuestionCount = remainder;
					}
					stat.LastQuesId=0;
					
					if(a!=1){
						stat.LastQuesId=shortcuts.FetchLastShortcutId(quizId, a);							
					}										
					Save(stat);
				}
			}
			
			lst = GetStatsForQuiz(quizId);

		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return lst;
	}

	/**
	 * Returns the LevelId of a row in this quiz whose LevelId is greater than currentLevelId, or 0
	 * when no such row exists or on error.
	 */
	public int GetNextLevelId(int quizId, int currentLevelId) throws SQLException{
		
		int levelId = 0;

		try {

			QueryBuilder<LevelStat, Integer> queryBuilder = da.queryBuilder();
	
			queryBuilder.selectColumns("LevelId");
			Where<LevelStat, Integer>where = queryBuilder.where();

			where.gt("LevelId", currentLevelId);
			where.and();
			where.eq("QuizId", quizId);

			LevelStat stat = queryBuilder.queryForFirst();
			
			if(stat != null) levelId = stat.LevelId;

		}catch(Exception e){			
			analytics.LogError(TAG, e.toString(), e);			
		}
		return levelId;
	}

	/**
	 * True only when levelId equals the lowest LevelId stored for the quiz. A quiz with no rows
	 * makes stat null, which ends in the catch and gives false; any other error also gives false.
	 */
	public boolean IsFirstLevel(int quizId, int levelId) throws SQLException{
		
		boolean IsFirstLevel = true;

		try {

			QueryBuilder<LevelStat, Integer> queryBuilder = da.queryBuilder();
			queryBuilder.selectColumns("QuizId", "LevelId");
			Where<LevelStat, Integer>where = queryBuilder.where();

			where.eq("QuizId", quizId);

			// Ascending order puts the lowest LevelId first for queryForFirst.
			queryBuilder.orderBy("LevelId", true);

			LevelStat stat = queryBuilder.queryForFirst();

			if(stat.LevelId != levelId){
				IsFirstLevel = false;
			}
			
		}catch(Exception e) {			

			analytics.LogError(TAG, e.toString(), e);
			IsFirstLevel = false;
		}
		return IsFirstLevel;
	}

	/**
	 * Returns true when IsFirstLevel says levelId is the quiz's first level. Otherwise it returns
	 * IsComplete of the first row its LevelId and QuizId conditions match, or false when no row
	 * matches or a call fails. An error inside IsFirstLevel counts as not first, so the query
	 * still runs.
	 */
	public boolean CanPlayLevel(int quizId, int levelId) throws SQLException{

		boolean IsComplete = true;

		try {

			boolean isFirstLevel = IsFirstLevel(quizId, levelId);

			if(!isFirstLevel){

				QueryBuilder<LevelStat, Integer> queryBuilder = da.queryBuilder();
				queryBuilder.selectColumns("QuizId", "IsComplete");
				// subquery for the previous level of this quiz
				String rawQuery = "(SELECT LevelId FROM LevelStats WHERE QuizId="+ quizId +" AND LevelId<"+ levelId +" ORDER BY LevelId DESC LIMIT 1)";

				Where<LevelStat, Integer>where = queryBuilder.where();

				where.eq("LevelId", rawQuery);	

				where.and();	
				where.eq("QuizId", quizId);		

				LevelStat stat = queryBuilder.queryForFirst();

				if(stat != null){
					return stat.IsComplete; 
				}else{
					IsComplete = false;
				}
			}
		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);
			IsComplete = false;
		}
		return IsComplete;
	}
	
	/**
	 * Sums TopScore across every quiz. queryRawValue returns the first column of the first row as
	 * a long.
	 */
	public long GetTotalScore() throws SQLException{
		
		long TotalScore = 0;
		
		try {
			
			TotalScore = da.queryRawValue("SELECT SUM(TopScore) AS TotalScore FROM LevelStats");
			
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return TotalScore;
	}
	
	/**
	 * Sums Score for one quiz, while GetQuizTopScore sums TopScore. The alias does not change the
	 * value returned.
	 */
	public long GetTotalScore(int quizId) throws SQLException{
		
		long TotalScore = 0;

		try {
			TotalScore = da.queryRawValue(
					"SELECT SUM(Score) AS TopScore FROM LevelStats WHERE QuizId=" + quizId); 
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return TotalScore;
	}

	public long GetQuizTopScore(int quizId) throws SQLException{
		
		long TotalScore = 0;

		try {
			TotalScore = da.queryRawValue(
					"SELECT SUM(TopScore) AS TopScore FROM LevelStats WHERE QuizId=" + quizId); 
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return TotalScore;

	}

	/**
	 * Sums wrong answers across all levels of the quiz, or returns 0 on error.
	 */
	public long GetWrongAnsCount(int quizId) throws SQLException{
		
		long TotalCount = 0;

		try {
			TotalCount = da.queryRawValue("SELECT SUM(WrongAnsCount)FROM LevelStats WHERE QuizId= " + quizId);
			
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return TotalCount;
	}
	
	/**
	 * Raw SQL through this DAO can read another table, so this counts rows in Questions for the
	 * level and quiz. Returns 0 on error.
	 */
	public long GetTotalQuestions(int quizId,  int levelId){
		
		long TotalCnt=0;
		
		try{

			TotalCnt = da.queryRawValue(
					"SELECT Count(QuestionId) FROM Questions WHERE LevelId=" + levelId + " AND QuizId=" + quizId);

		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return TotalCnt;
	
	}

	/**
	 * Returns the row with the greatest LastModOn text, with only the columns needed to resume
	 * loaded. Returns null when the table is empty or on error.
	 */
	public LevelStat GetLastQuestionId(){

		LevelStat stat = null;

		try
		{			

			QueryBuilder<LevelStat, Integer> queryBuilder = da.queryBuilder();
			queryBuilder.selectColumns("LastQuesId", "LastModOn","LevelId","QuizId");			

			queryBuilder.orderBy("LastModOn", false);				
			stat = queryBuilder.queryForFirst();


		}
		catch(Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return stat;
	}

	/**
	 * Maps raw rows for the quiz whose id is passed as appId into LevelStat objects by column
	 * position, in the order of the SELECT list. Fields outside that list keep their defaults.
	 */
	public List<LevelStat> GetStatsForQuizWithLevelInfo(final int appId){

		List<LevelStat> _stats = null;

		try{

			String cmd = "SELECT s.LevelStatId, s.QuizId, s.LevelId, s.Score, s.RightAnsCount, s.WrongAnsCount, s.TopScore, s.AllRightAns FROM LevelStats AS s " + 
					"WHERE s.QuizId="+ appId;

			GenericRawResults<LevelStat> rawResults =
					da.queryRaw(
							cmd,
							new RawRowMapper<LevelStat>() {
								@Override
								public LevelStat mapRow(String[] columnNames, String[] resultColumns) {
									LevelStat stat = new LevelStat();
									
									stat.LevelStatId = Integer.parseInt(resultColumns[0]);
									stat.QuizId = Integer.parseInt(resultColumns[1]);
									stat.LevelId = Integer.parseInt(resultColumns[2]);
									stat.Score = Integer.parseInt(resultColumns[3]);
									stat.RightAnsCount = Integer.parseInt(resultColumns[4]);
									stat.WrongAnsCount = Integer.parseInt(resultColumns[5]);
									stat.TopScore = Integer.parseInt(resultColumns[6]);
									// SQLite stores booleans as 1/0
									stat.AllRightAns = "1".equals(resultColumns[7]) || Boolean.parseBoolean(resultColumns[7]);
									return stat;
								}
							}
							);

			_stats = new ArrayList<LevelStat>();

			for (LevelStat r : rawResults) {
				
				_stats.add(r);
			}
			// An empty result is returned as null, the same as a failure.
			if(_stats.size() <= 0){ _stats = null; }

		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);
		}
		return _stats;
	}

}
