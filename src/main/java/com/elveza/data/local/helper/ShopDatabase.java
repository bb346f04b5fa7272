/*
 * Caches shop items in a local SQLite table, grouped by a configId string so that one
 * configuration's items can be deleted or read back together. A single shared instance opens its
 * writable and readable handles on a background thread at construction. Inserts also run on their
 * own new thread, while deletes, reads and the existence check run on the caller's thread. close
 * releases both handles and clears the shared instance, so the next getInstance builds a new one.
 */
package com.elveza.data.local.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.b.a.a.a.a.a_2;
import com.elveza.model.ShopItem;

import java.util.ArrayList;

public class ShopDatabase extends SQLiteOpenHelper {

	/**
	 * Filled in by the constructor's background thread, and null until it finishes, if opening
	 * fails, or after close.
	 */
	private SQLiteDatabase writableDb = null;
	private SQLiteDatabase readableDb = null;
	
	/**
	 * Created lazily by getInstance and reset to null by close.
	 */
	static ShopDatabase instance = null;
	
	private ShopDatabase(Context context) {
		super(context, "shopDataDb.db", null, 2);
		// Databases are opened off the calling thread
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					writableDb = getWritableDatabase();
					readableDb = getReadableDatabase();
				}catch(Exception ex){
					a_2.a(ex);
				}
			}
		};
		new Thread(runnable).start();

	}
	
	/**
	 * Only the first call uses the context; later calls return the existing instance.
	 */
	public static ShopDatabase getInstance(Context context){
		if(instance == null){
			instance = new ShopDatabase(context);
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Version 2 schema. Because of UNIQUE(cardId), inserting an existing cardId fails for that
		// row, and SQLiteDatabase.insert reports this by returning -1 rather than throwing, so the
		// insert loop goes on.
		String query = "create table shopTable"
				+ "(id integer primary key autoincrement, "
				+ "skuId text NOT NULL,"
				+ "encryptedSkuId text,"
				+ "cardId integer,"
				+ "itemType text NOT NULL,"
				+ "isCosumable integer,"
				+ "imageUrl text NOT NULL,"
				+ "shop_imageUrl text /*NOT NULL*/,"
				+ "itemPrice text,"
				+ "quantity integer,"
				+ "configId text NOT NULL,UNIQUE(cardId))";
		
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, and it is recreated empty.
		String query = "DROP TABLE IF EXISTS shopTable";
		db.execSQL(query);
		onCreate(db);
	}
	
	/**
	 * Returns at once because rows are written on a new thread, so a read made right after this
	 * call may not see them yet; each item becomes one row tagged with the given configId.
	 */
	public void insertItems(final ShopItem[] items,final String configId){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try{
					for(ShopItem item: items){
						ContentValues values = new ContentValues();
						values.put("skuId", item.getSkuId());
						values.put("encryptedSkuId", item.getEncryptedSkuId());
						values.put("cardId", item.getCardId());
						values.put("itemType", item.getItemType());
						values.put(" isCosumable", item.isConsumable());
						values.put("imageUrl", item.getImageUrl());
						values.put("shop_imageUrl", item.getLimitedShopImgUrl());
						values.put("itemPrice", item.getItemPrice());
						values.put("quantity", item.getQuantity());
						values.put("configId", configId);
						(writableDb != null ? writableDb : getWritableDatabase()).insert("shopTable", null, values);
					}
				}catch(Exception ex){
					a_2.a(ex);
				}
			}
		};
		new Thread(runnable).start();
		
	}
	
	/**
	 * Does nothing while writableDb is null, for example before the constructor's background open
	 * completes or after close.
	 */
	public void deleteByConfigId(String configId){
		try{
			if(writableDb != null){
				writableDb.delete("shopTable", "configId=?", new String[]{configId});
			}
		}catch(Exception ex){
			a_2.a(ex);
		}
	}
	
	/**
	 * Rows come back in insertion order (ascending id). On a query error, the items read so far
	 * are returned, so the result may be an empty list but is never null.
	 */
	public ArrayList<ShopItem> getItemsByConfigId(String configId){
		ArrayList<ShopItem> items = new ArrayList<ShopItem>();
		Cursor cursor = null;
		try{
			// Falls back to opening a readable database when the cached handle is not yet set.
			cursor = (readableDb != null ? readableDb : getReadableDatabase()).rawQuery("select * from shopTable WHERE configId=? ORDER BY id ASC", new String[]{configId});
			ShopItem item = null;
			while(cursor.moveToNext()){
				item = new ShopItem();
				item.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
				item.setEncryptedSkuId(cursor.getString(cursor.getColumnIndex("encryptedSkuId")));
				item.setCardId(cursor.getInt(cursor.getColumnIndex("cardId")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("itemType")));
				// Any positive stored value reads back as consumable.
				item.setConsumable(cursor.getInt(cursor.getColumnIndex("isCosumable")) > 0);
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
				item.setLimitedShopImgUrl(cursor.getString(cursor.getColumnIndex("shop_imageUrl")));
				item.setItemPrice(cursor.getString(cursor.getColumnIndex("itemPrice")));
				item.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
				
				items.add(item);
			}
		}catch(Exception ex){
			a_2.a(ex);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return items;
	}
	
	/**
	 * True only when the count for configId is above zero; false when readableDb is null, on any
	 * exception, or when no row matches. Unlike the read method, it does not fall back to opening
	 * the database.
	 */
	public boolean hasConfigId(String configId) {
		Cursor cursor = null;
		try {
			if (readableDb != null) {
				cursor = readableDb.rawQuery("SELECT COUNT(*) FROM shopTable WHERE configId=?", new String[] { configId });
				
				if (cursor != null) {
					cursor.moveToFirst();
				
					int count = cursor.getInt(0);
				
					if (count == 0) {
						return false;
					}
					return true;
				}
			}
						
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * After this, delete does nothing and hasConfigId returns false on this object, because both
	 * handles are null.
	 */
	public void close(){
		try{
			if(readableDb != null){
				readableDb.close();
				readableDb = null;
			}
			if(writableDb != null){
				writableDb.close();
				writableDb = null;
			}
			instance = null;
		}catch(Exception ex){
			a_2.a(ex);
		}
	}
}
