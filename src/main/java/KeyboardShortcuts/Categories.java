/*
 * Gives ORMLite access to the Categories table and derives slide markers from an ordered list of
 * shortcuts. The constructor borrows analytics and the database helper from Apps, so categories
 * share the same database. It must run before the other methods, which use the static DAO it sets;
 * getCategoriesInstance keeps a single instance.
 */
package KeyboardShortcuts;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nextpage.core.Analytics;
import nextpage.core.SqliteOpenHelper;

public class Categories {

	private static String TAG = "KeyboardShortcuts.Categories";

	/*Helpers*/
	private static Context _context;
	private static Dao<Category, Integer> da;
	private static SqliteOpenHelper sqliteOpenHelper;
	private static Analytics analytics;
	private static Categories catsInstance;


	public static Categories getCategoriesInstance(Context context){
		if(catsInstance == null){ catsInstance = new Categories(context);}
		return catsInstance;
	}

	public Categories(Context context){

		try {

			if(context!=null){_context = context;}
			
			analytics = Apps.getAnalyticsInstance(_context);
			sqliteOpenHelper = Apps.getSqliteOpenHelperInstance(_context);
			da = sqliteOpenHelper.getDao(Category.class);	

		} catch (SQLException ex) {
			analytics.LogError(TAG, ex.toString(), ex);
		}
		
	}
	
	@DatabaseTable(tableName = "Categories")
	public static class Category 
	{		
		@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
		public int CatId;
		
		@DatabaseField
		public String Name;
		
		@DatabaseField(canBeNull = true)
		public int ParentCatId;
		
		@DatabaseField(canBeNull = true)
		public String ImageFile;
		
		@DatabaseField(canBeNull = true)
		public String LastModOn;
		
		/**
		 * Not a column. It holds the index in the shortcut list where this category's run starts,
		 * and GetSlideCats fills it.
		 */
		public int catIndex;

	}

	/**
	 * Inserts or updates by CatId. Errors are only logged, and the object passed in is returned
	 * either way.
	 */
	public Category SaveCats(Category cat){
		try {
			da.createOrUpdate(cat);			
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);			
		}
		return cat;	
	}

	/**
	 * Returns null for an unknown id, but an empty Category when the query throws.
	 */
	public Category GetCats(int catId){
		
		Category cat=null;
		
		try{			
			
			cat = da.queryForId(catId);
			
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
			cat = new Category();
		}
		return cat;
	}
	
	/**
	 * Walks the shortcuts in order and adds a Category at each index where CatId is positive and
	 * differs from the previous entry's CatId. For example, CatIds 3,3,5,0,5 give entries at 0
	 * (3), 2 (5) and 4 (5 again, because the previous CatId was 0). The Name is copied from the
	 * shortcut. Returns null when no entry qualifies or on error.
	 */
	public List<Category> GetSlideCats(List<Shortcuts.Shortcut> shortcuts){

		try{

			List<Category> Cats = new ArrayList<Category>();  

			for(int c=0; c<shortcuts.size(); c++){

				Category cat = new Category();				

				if(shortcuts.get(c).CatId > 0){
					if(c == 0){

						cat.CatId = shortcuts.get(c).CatId;
						cat.Name = shortcuts.get(c).Name;
						cat.catIndex = c;
						Cats.add(cat);

					}else if(shortcuts.get(c).CatId != shortcuts.get(c-1).CatId){
						cat.CatId = shortcuts.get(c).CatId;
						cat.Name = shortcuts.get(c).Name;
						cat.catIndex = c;
						Cats.add(cat);
					}
				}
			}
			if(Cats != null && Cats.size() > 0){
				return Cats;
			}
		}catch(Exception ex){
			analytics.LogError(TAG, ex.toString(), ex);
		}
		return null;
	}

}
