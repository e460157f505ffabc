/*
 * Stores JZOrder records in a local SQLite table so they survive app restarts until deleted. setup
 * must run before the first getInstance, which builds one shared helper from the stored
 * application context. The table is created by onCreate the first time the database is opened.
 * saveOrder inserts one row per order, getPendingOrderList reads every row back into new JZOrder
 * objects, and removeOrderForNotifyId deletes rows by order id.
 */
package com.dallevel.jztopup.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallevel.jztopup.JZOrder;

import java.util.ArrayList;

public class PendingOrderDBHelper extends SQLiteOpenHelper {
	
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "pending_orders";
	private static final String TABLE_PENDINGORDER = "po_table";

	public static final String KEY_ID = "_id";
	public static final String KEY_ORDER_ID = "orderid";
	public static final String KEY_USER_ID = "userid";
	public static final String KEY_PLAYER_ID = "playerid";
	public static final String KEY_PRODUCT_ID = "productid";
	public static final String KEY_TS = "ts";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_CHANNEL_ID = "channelid";

	/**
	 * The four id columns, token and channel are NOT NULL, so an order with any of those fields
	 * null is not inserted. ts falls back to 0 when no value is given, and _id is assigned by
	 * SQLite.
	 */
	private static final String PENDINGORDER_CREATE = 
    		 String.format(
    				 "CREATE TABLE IF NOT EXISTS %1$s(%2$s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,%3$s VARCHAR(64) NOT NULL,%4$s VARCHAR(64) NOT NULL,%5$s VARCHAR(64) NOT NULL,%6$s VARCHAR(64) NOT NULL,%7$s BIGINT default 0,%8$s TEXT NOT NULL,%9$s INTEGER NOT NULL)"
    				 , TABLE_PENDINGORDER, KEY_ID, KEY_ORDER_ID, KEY_USER_ID, KEY_PLAYER_ID, KEY_PRODUCT_ID, KEY_TS, KEY_TOKEN,KEY_CHANNEL_ID);
	
    /**
     * Built lazily by getInstance and shared by all callers, so every method works on the same
     * open database.
     */
    private static PendingOrderDBHelper static_instance = null;
    private static Context static_context = null;
    
    public static void setup(Context context)
    {
        // Only the application context is kept, so the static field does not hold on to the
        // Activity passed in.
        static_context = context.getApplicationContext();
    }
	
    private PendingOrderDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
    /**
     * Not synchronized and depends on setup having stored a context first, because the helper is
     * built from static_context.
     */
    public static PendingOrderDBHelper getInstance()
    {
        if(null == static_instance)
            static_instance = new PendingOrderDBHelper(static_context);
        return static_instance;
    }

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PENDINGORDER_CREATE);
	}

	/**
	 * With DB_VERSION at 1 this is not reached, and if the version is raised the existing table is
	 * left as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	public ArrayList<JZOrder> getPendingOrderList()
	{
		ArrayList<JZOrder> res = new ArrayList<JZOrder>();
		SQLiteDatabase db = getReadableDatabase();
		// An empty column array selects every column, which is why each getColumnIndexOrThrow
		// lookup below finds its key.
		Cursor c = db.query(TABLE_PENDINGORDER, new String[]{}, null, null, null, null, null);
		// With zero rows the loop is skipped and an empty list is returned.
		if (c.getCount() > 0) {
			c.moveToFirst();
			// Indexes are looked up once and reused for every row, and a missing column throws
			// IllegalArgumentException.
			int orderIdIndex = c.getColumnIndexOrThrow(KEY_ORDER_ID);
			int playerIdIndex = c.getColumnIndexOrThrow(KEY_PLAYER_ID);
			int userIdIndex = c.getColumnIndexOrThrow(KEY_USER_ID);
			int tokenIdIndex = c.getColumnIndexOrThrow(KEY_TOKEN);
			int productIdIndex = c.getColumnIndexOrThrow(KEY_PRODUCT_ID);
			int tsIdIndex = c.getColumnIndexOrThrow(KEY_TS);
			int storeIdIndex = c.getColumnIndexOrThrow(KEY_CHANNEL_ID);
			while(!c.isAfterLast()){
				JZOrder order = new JZOrder();
				order._orderId = c.getString(orderIdIndex);
				order._playerId = c.getString(playerIdIndex);
				order._userId = c.getString(userIdIndex);
				order._purchaseToken = c.getString(tokenIdIndex);
				order._productId = c.getString(productIdIndex);
				order._ts = c.getLong(tsIdIndex);
				order._ChannelID = c.getInt(storeIdIndex);
				
				res.add(order);
				
				c.moveToNext();
			}
		}
		// Only the cursor is closed, because the helper owns the database and reuses it on later
		// calls.
		c.close();
		return res;
	}
	
	public void saveOrder(JZOrder order)
	{
		SQLiteDatabase db = getWritableDatabase();
		// The insert commits only if setTransactionSuccessful is reached, and endTransaction in
		// finally rolls back if anything throws first.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(8);
            values.put(KEY_ORDER_ID, order._orderId);
            values.put(KEY_PLAYER_ID, order._playerId);
            values.put(KEY_USER_ID, order._userId);
            values.put(KEY_PRODUCT_ID, order._productId);
            values.put(KEY_TOKEN, order._purchaseToken);
            values.put(KEY_TS, order._ts);
            values.put(KEY_CHANNEL_ID, order._ChannelID);
            // KEY_ID is the null-column hack, which only matters for empty values, and here seven
            // values are always put.
            db.insert(TABLE_PENDINGORDER, KEY_ID, values);
            db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void removeOrderForNotifyId(String orderId)
	{
		SQLiteDatabase db = getWritableDatabase();  
        db.beginTransaction();  
        try {  
        	// Every row whose orderid matches is deleted, so duplicate saves of one order all go,
        	// and an unknown id deletes nothing.
        	String where = KEY_ORDER_ID + "=? ";
            db.delete(TABLE_PENDINGORDER, where, new String[]{orderId});  
            db.setTransactionSuccessful();  
        }finally {  
            db.endTransaction();  
        }  
	}
}
