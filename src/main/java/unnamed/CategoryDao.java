/*
 * Maps Category objects to and from rows of the "Category" table through a DbAdapter, keyed by
 * "_id" with "_parentId" pointing at the parent. Writes go through saveCategory, which checks
 * whether the row exists and then updates or inserts. insertCategories wraps a batch of those
 * saves in one transaction. Reads fill Category objects from cursor rows with readCategory: one by
 * id, the children of a parent, or every row keyed by id in a map.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.torvera.entities.Category;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryDao {
    protected DbAdapter database;
    
    public CategoryDao(DbAdapter database) {
        this.database = database;
    }
    

    /**
     * The id is written explicitly, so an inserted row keeps the caller's id rather than getting a
     * generated one.
     */
    private static ContentValues toContentValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("_id", category.getId());
        values.put("name", category.getName());
        values.put("_parentId", category.getParentId());
        
        return values;
    }

    /**
     * Fills the given Category from the cursor's current row and returns that same object, so the
     * cursor must already sit on a row holding the three columns.
     */
    public static Category readCategory(Cursor cursor, Category category) {
        category.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));
        category.setParentId(cursor.getInt(cursor.getColumnIndex("_parentId")));
        
        return category;
    }
    
    public void insertCategory(Category category) {
        ContentValues values = toContentValues(category);
        database.insert("Category", null, values);
        
        values.clear();
    }
    
    public void updateCategory(Category category) {
        ContentValues values = toContentValues(category);
        // Matches on the category's own id, so the id column is rewritten with the value it
        // already has.
        database.update("Category", values, "_id=" + category.getId(), null);
    }

    public void saveCategory(Category category) {
        // A null category or an id of -1 causes no write at all, so neither can create a row.
        if (category != null && category.getId() != -1) {
            // Existence is checked by a separate query first. For example, a category with id 7
            // and no row 7 is inserted, and a second save of it becomes an update.
            if(existsCategory(category.getId())) updateCategory(category);
            else insertCategory(category);
        }
    }
    
    public boolean existsCategory(int categoryId) {
        Cursor cursor = database.query("Category", null, "_id=" + categoryId, null, null, null, null);
        // moveToFirst returns false on an empty result, and that becomes the answer.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        
        return exists;
    }
    
    public Category getCategory(int id) {
        Category category;

        // An id of -1 returns a blank Category without querying, and an id with no row also
        // returns a blank Category, so callers get a non-null object either way.
        if (id == -1) {
            category = new Category();
        } else {
            Cursor cursor = database.query("Category", null, "_id=" + id, null, null, null, null);
            category = new Category();

            if (cursor.moveToFirst()) {
                category = readCategory(cursor, category);
            }

            cursor.close();
        }

        return category;
    }
    
    public ArrayList<Category> getChildCategories(int parentId) {
    	Cursor cursor = database.query("Category", null, "_parentId = " + parentId, null, null, null, null);
    	
    	return readCategories(cursor);
    }

    /**
     * Walks from the first row until past the last and skips rows whose id reads as -1. An empty
     * cursor yields an empty list. It closes the cursor itself, so the caller must not use it
     * afterwards.
     */
    private ArrayList<Category> readCategories(Cursor cursor) {
    	ArrayList<Category> categories = new ArrayList<Category>();
        
    	cursor.moveToFirst();
    	
    	while(!cursor.isAfterLast()) {
    		Category category = readCategory(cursor, new Category());
    		
    		if(category.getId() != -1) {
    			categories.add(category);
    		}
    		
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
        return categories;
    }


    /**
     * synchronized so only one thread per DAO runs a batch at a time. A category whose save throws
     * is logged and skipped, and the transaction is still marked successful, so the other saves
     * are committed.
     */
    public synchronized void insertCategories(ArrayList<Category> categories) {
    	database.beginTransaction();

        for(Category category: categories) {
        	try {
        	    saveCategory(category);
        	} catch(Exception e) {
        		// Exceptions without a message are logged with the category id and the exception
        		// class name instead.
        		LogUtils.logError("CategoryDB",e.getMessage()==null? "insertCategories Id: "+category.getId()+" failed: " +  e.getClass().getName(): e.getMessage());
        	}
        }
        
        database.setTransactionSuccessful();
        database.endTransaction();
    }
    
    /**
     * Repeats the readCategories walk inline, then indexes the list by id; if two rows share an
     * id, the later one wins in the map.
     */
    public HashMap<Integer, Category> getAllCategories() {
        Cursor cursor = database.query("Category", null, null, null, null, null, null);
    	
    	ArrayList<Category> categories = new ArrayList<Category>();
    	
    	cursor.moveToFirst();
    	
    	while(!cursor.isAfterLast()) {
    		Category category = readCategory(cursor, new Category());
    		
    		if(category.getId() != -1) {
    			categories.add(category);
    		}
    		
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
        HashMap<Integer, Category> categoryHash = new HashMap<Integer, Category>();
        
        for (Category category : categories) {
            categoryHash.put(category.getId(), category);
        }
        
        return categoryHash;
    }

	
}
