/*
 * Holds lazily created helpers shared across the process and gives ORMLite access to the Apps
 * table: saving, lookup by id, the newest modification, a filtered name search, favourite toggling
 * and a favourites list for backup. Each get...Instance method creates its object on the first
 * call and returns that same object afterwards. Categories and LevelStats take their analytics and
 * database helper from these getters, so all three classes work on one open database. The
 * constructor must run before any query method, because it sets the static DAO and analytics
 * fields those methods use. CloseDatabase drops the cached helper and Apps instance, so the next
 * getAppsInstance opens the database again.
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
import com.welvotra.KeyboardShortcuts.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nextpage.core.Advertisement;
import nextpage.core.Analytics;
import nextpage.core.AppSettings;
import nextpage.core.CustomGameActivity;
import nextpage.core.SqliteOpenHelper;
import nextpage.core.Utility;

import org.joda.time.DateTime;

public class Apps {

	private static String TAG = "KeyboardShortcuts.Apps";

	/*Helpers*/
	private static Context _context;

	/**
	 * DAO for the Apps table, keyed by AppId. It is static, so each new Apps replaces the DAO that
	 * every instance uses.
	 */
	private static Dao<App, Integer> da;
	private static Utility utility;
	private static SqliteOpenHelper sqliteOpenHelper;
	private static Analytics analytics;
	private static Advertisement advertisement;
	private static Apps appsInstance;

	private static CustomGameActivity customGameActivity;

	private static AppSettings settings;

	private static String dbName;

	public static CustomGameActivity getCustomGameInstance(){
		if(customGameActivity==null){
			customGameActivity = new CustomGameActivity();
		}
		return customGameActivity;
	}

	public static Utility getUtilityInstance(Context context){
		if(utility == null){ utility = new Utility(context);}
		return utility;
	}

	public static Analytics getAnalyticsInstance(Context context){
		if(analytics == null){ analytics = new Analytics(context);}
		return analytics;
	}

	public static Advertisement getAdvertisementInstance(){
		if(advertisement==null){advertisement = new Advertisement();}
		return advertisement;
	}
	public static AppSettings getAppSettingsInstance(Context context){
		if(settings == null){ settings = new AppSettings(context);}
		return settings;
	}
	/**
	 * The name is read from resources only when the helper is first created; later calls ignore
	 * their context and return the cached helper.
	 */
	public static SqliteOpenHelper getSqliteOpenHelperInstance(Context context){
		if(sqliteOpenHelper == null){
			dbName = context.getString(R.string.DbName);
			sqliteOpenHelper = new SqliteOpenHelper(context, dbName);
		}
		return sqliteOpenHelper;
	}

	public static Apps getAppsInstance(Context context){
		if(appsInstance == null){ appsInstance = new Apps(context);}
		return appsInstance;
	}

	/**
	 * The database upgrade replaces the database file: the helpers opened on the old file are
	 * closed and dropped, so the instances made next open the new one.
	 */
	public static void CloseDatabase(){
		if(sqliteOpenHelper != null){ sqliteOpenHelper.close(); }
		sqliteOpenHelper = null;
		appsInstance = null;
		settings = null;
		utility = null;
	}

	/**
	 * A null context keeps the context stored by an earlier construction, so the helper getters
	 * still receive one. Analytics is fetched before getDao so that a getDao failure can be
	 * logged.
	 */
	public Apps(Context context){

		try{

			if(context!=null){_context = context;}
			analytics = getAnalyticsInstance(_context);
			sqliteOpenHelper = getSqliteOpenHelperInstance(_context);
			da = sqliteOpenHelper.getDao(App.class);	

		}catch(java.sql.SQLException ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}

	@DatabaseTable(tableName = "Apps")
	public static class App 
	{
		/**
		 * allowGeneratedIdInsert lets a row be saved with an AppId the caller chose instead of one
		 * the database assigns.
		 */
		@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
		public int AppId;
		
		@DatabaseField
		public String Name;
		
		@DatabaseField
		public int ItemCount;
		
		@DatabaseField
		public String LastModOn;
		
		@DatabaseField
		public int IsFav;
		
		@DatabaseField
		public int IsRead;
	}

	/**
	 * createOrUpdate inserts when no row has this AppId and updates that row otherwise. A failure
	 * is only logged, and the same object is returned either way.
	 */
	public App SaveApp(App app){
		try{
			da.createOrUpdate(app);
			
		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);
		}
		return app;
	}

	/**
	 * Returns null when no row has this id, but an empty App when the query throws.
	 */
	public App GetApp(int AppId)	{

		App app = null;

		try{
			app = da.queryForId(AppId);
		}catch(Exception e){
			analytics.LogError(TAG, e.toString(), e);
			app = new App();
		}
		return app;
	}

	/**
	 * Only LastModOn is loaded, and the greatest value comes first. The values are compared as
	 * text. With an empty table the result is null; on failure it is an App dated one year before
	 * now.
	 */
	public App GetLastMod(){

		App app = null;

		try
		{
			QueryBuilder<App, Integer> queryBuilder = da.queryBuilder();
			queryBuilder.selectColumns("LastModOn");			
			queryBuilder.orderBy("LastModOn", false);				
			app = queryBuilder.queryForFirst();			
		}
		catch(Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
			app = new App();
			app.LastModOn = DateTime.now().minusYears(1).toString();
		}

		return app;
	}
	
	/**
	 * Lists apps with ItemCount above 0 in ascending name order. A non-empty q adds a prefix
	 * match, so "Ed" matches "Editor". fav true keeps only IsFav=1 rows. Returns null on
	 * SQLException. q and fav must not be null.
	 */
	public List<App> GetShortcuts(String q, Boolean fav){

		List<App> apps = null;
		Where<App, Integer> where;
		try{

			QueryBuilder<App, Integer> queryBuilder = da.queryBuilder();
			queryBuilder.selectColumns("AppId", "Name", "ItemCount", "LastModOn", "IsFav", "IsRead");

			where = queryBuilder.where();
			
			where.gt("ItemCount", 0);

			// Each added condition calls and() first, so it joins the ItemCount test instead of
			// replacing it.
			if(q.length() > 0){
				where.and();
				where.like("Name", q + "%");
			}

			if(fav){
				where.and();
				where.eq("IsFav", 1);
			}
			
			queryBuilder.setWhere(where);

			queryBuilder.orderBy("Name", true); //true=asc
			apps = queryBuilder.query();

		} catch (SQLException ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return apps;
	}
	
	/**
	 * The IsFav value is written with a raw UPDATE, without loading the App.
	 */
	public void SetFav(int id, Integer fav){
		
		try{						
			da.executeRawNoArgs("UPDATE Apps SET IsFav=" + fav + " WHERE AppId=" + id);
		}
		catch(SQLException ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
	}
	
	/**
	 * Returns 1 when the sqlite_master entry named tableName has CREATE text containing
	 * columnName, otherwise 0, and also 0 on error. The test is a substring match on that text.
	 */
	public long CheckIfColumnExist(String tableName, String columnName){

		long rtnVal = 0;

		try
		{
			rtnVal = 
					da.queryRawValue("SELECT EXISTS(SELECT * FROM sqlite_master WHERE name=? AND sql LIKE ?)", tableName, "%" + columnName + "%");
		}
		catch(Exception ex)
		{
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return rtnVal;
	}
	
	/**
	 * Returns the favourite app ids in ascending order, each wrapped in an App that has only AppId
	 * set. Returns null when the IsFav column is absent or the query fails. The column check runs
	 * first, so the IsFav filter is used only on a table that has the column.
	 */
	public List<App> GetAppsForBackUp(){
		
		try{			

			if(CheckIfColumnExist("Apps", "IsFav")==1){
				QueryBuilder<App, Integer> queryBuilder = da.queryBuilder();

				queryBuilder.selectRaw("AppId");

				Where<App, Integer> where = queryBuilder.where();				
				where.raw("IsFav=1");
				queryBuilder.setWhere(where);

				queryBuilder.orderBy("AppId", true); //true=asc

				// The builder only produces the SQL text. queryRaw then runs it with a mapper that
				// reads the selected column by position.
				String cmd = queryBuilder.prepareStatementString();

				GenericRawResults<App> rawResults = da.queryRaw(cmd, 
						new RawRowMapper<App>() {
					@Override
					public App mapRow(String[] columnNames, String[] resultColumns) {
						App app = new App();
						// Index 0 is AppId, the only column selected.
						app.AppId = Integer.parseInt(resultColumns[0]);					
						return app;
					}
				}); 

				List<App> lst = new ArrayList<App>();

				for (App c : rawResults) {
					lst.add(c);
				}
				return lst;
			}
		}catch(Exception e) {
			analytics.LogError(TAG, e.toString(), e);
		}
		return null;
	}


}
