package com.allavia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allavia.objects.BrandItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
	private String TAG = DatabaseHandler.class.getSimpleName();
	// Database Name
    private static final String DATABASE_NAME = "brandsList";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BRANDS = "brands";
    // Brands Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "Brands";
    private static final String KEY_ALLAVIA_ID = "AllaviaRowId";

	
	public DatabaseHandler (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	 // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows are matched elsewhere by AllaviaRowId, not by id. Nothing makes AllaviaRowId
        // unique, so a duplicate value can appear in several rows.
        String CREATE_BRANDS_TABLE = "CREATE TABLE " + TABLE_BRANDS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_NAME + " TEXT,"
                + KEY_ALLAVIA_ID + " INTEGER"+ ")";
        db.execSQL(CREATE_BRANDS_TABLE);
    }
    
    /**
     * Any rise in DATABASE_VERSION drops the brands table and recreates it empty, so every stored
     * row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BRANDS);
 
        // Create tables again
        onCreate(db);
    }
    
 /**
  * All CRUD(Create, Read, Update, Delete) Operations
  */
    
 // Adding new Brand
    public void addBrand(BrandItem brand) {
    	
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
       
        values.put(KEY_NAME, brand.getTitle()); // Brand Name
        values.put(KEY_ALLAVIA_ID, brand.getRowId()); // Allavia Row Id  
        
        // Inserting Row
        db.insert(TABLE_BRANDS, null, values);        
        
        // Each method closes the database after use. The next getWritableDatabase or
        // getReadableDatabase call reopens it.
        db.close(); // Closing database connection
    }
    
    // Adding new Brands List
    public void addBrandsList(List<BrandItem> brandsList) {
    	
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
       
        for (BrandItem brandsItem : brandsList) {
        	
        	ContentValues values = new ContentValues();
        	values.put(KEY_NAME, brandsItem.getTitle()); // Brand Name
        	values.put(KEY_ALLAVIA_ID, brandsItem.getRowId()); // Allavia Row Id  
            
            // Inserting Row
            db.insert(TABLE_BRANDS, null, values);        
        }
        // Every insert in the loop commits together at endTransaction only because it was marked
        // successful here. An empty list commits nothing.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close(); // Closing database connection
    }
    
    // Getting count
    public int getBrandsCount() {
        String countQuery = "SELECT  * FROM " + TABLE_BRANDS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from fetching every row and counting the cursor.
        int cnt = cursor.getCount();
        cursor.close();
        db.close();
        return cnt;
    }
    
    // Getting All Brand Items
    public ArrayList<BrandItem> getAllBrands() {
    	ArrayList<BrandItem> brandsList = new ArrayList<BrandItem>();
    	BrandItem brandItem;
    	
    	// Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_BRANDS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Columns are read by position, so this relies on the CREATE TABLE order: 0 is id,
            	// 1 is Brands, 2 is AllaviaRowId. Reordering the columns breaks this read.
            	int rowId = cursor.getInt(2);
            	String title = cursor.getString(1);
            	brandItem = new BrandItem(rowId, title);            
            	
                brandsList.add(brandItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        
        // return brands list
        return brandsList;
    }
	
  //Updating single Brand
    public int updateBrand(String brandTitle, String brandRowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, brandTitle);
        int rowsAffected = 0;
        // updating row
        rowsAffected = db.update(TABLE_BRANDS, values, KEY_ALLAVIA_ID + " = ?",
                new String[] { brandRowId });
        db.close();
        return rowsAffected;
    }
    
    // Deleting single Brand
    public void deleteBrand (String brandRowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BRANDS, KEY_ALLAVIA_ID + " = ?",
                new String[] { brandRowId });
        db.close();
    }
    
 // Deleting Brands List from database
    public void deleteBrands(List<String> brandsRowIdList) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Every delete runs in one transaction. Ids with no matching row remove nothing.
        for(String rowId : brandsRowIdList) {
	        db.delete(TABLE_BRANDS, KEY_ALLAVIA_ID + " = ?", new String[] { rowId });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
    
    // Closing database connection
    public void closeDatabase() {
    	// This opens the database if it is closed, then closes it.
    	SQLiteDatabase db = this.getReadableDatabase();
        if (db.isOpen()) {
            db.close();
        }
    }
}
