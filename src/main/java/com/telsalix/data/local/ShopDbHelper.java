/*
 * Caches shop items in a local SQLite table where every row carries a configuration id, so each
 * configuration's items can be stored, listed in insertion order, counted and removed. One helper
 * lives in a static field handed out by getInstance, and each data method takes its own configId
 * to scope the rows it touches.
 */
package com.telsalix.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telsalix.model.ShopItem;

import java.util.ArrayList;

public class ShopDbHelper extends SQLiteOpenHelper {

    static ShopDbHelper instance;
    Context context;
    static String configId;

    private ShopDbHelper(Context context, String configId) {
        super(context, "shopDataDb.db", null, 1);
        this.context = context;
        this.configId = configId;
    }

    /**
     * A helper is built only while none exists and the given configId differs, ignoring case, from
     * the stored one; after that the same instance is returned for any configId, so the configId
     * passed to each method selects rows.
     */
    public static ShopDbHelper getInstance(Context context, String configId) {
        if (instance == null && !configId.equalsIgnoreCase(ShopDbHelper.configId)) {
            instance = null;
            instance = new ShopDbHelper(context, configId);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table shopTable(id integer primary key autoincrement," +
                " skuId text NOT NULL," +
                "encryptedSkuId text," +
                "cardId integer," +
                "itemType text NOT NULL," +
                "isCosumable integer," +
                "imageUrl text NOT NULL," +
                "itemPrice text," +
                "quantity integer," +
                "configId text NOT NULL," +
                "UNIQUE(cardId))"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Any version change discards every cached item, since the table is rebuilt empty rather
        // than migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS shopTable");
        onCreate(sqLiteDatabase);
    }

    /**
     * Items are inserted one by one with no transaction; a row whose cardId is already stored is
     * rejected, insert returns -1 and the loop moves on.
     */
    public void insertItems(ShopItem[] shopItems, String configId) {

        SQLiteDatabase writableDatabase = getWritableDatabase();
        for (ShopItem shopItem : shopItems) {
            ContentValues values = new ContentValues();
            values.put("skuId", shopItem.getSkuId());
            values.put("encryptedSkuId", shopItem.getEncryptedSkuId());
            values.put("cardId", shopItem.getCardId());
            values.put("itemType", shopItem.getItemType());
            values.put(" isCosumable", shopItem.isConsumable());
            values.put("imageUrl", shopItem.getImageUrl());
            values.put("itemPrice", shopItem.getItemPrice());
            values.put("quantity", shopItem.getQuantity());
            values.put("configId", configId);


            writableDatabase.insert("shopTable", null, values);
        }

    }

    public void deleteItems(String configId) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Removes only rows of the given configuration.
        writableDatabase.delete("shopTable", "configId=?", new String[]{configId});

    }

    public ArrayList<ShopItem> queryItems(String configId) {

        ArrayList<ShopItem> list = new ArrayList<>();


        SQLiteDatabase writableDatabase = getReadableDatabase();

        // Ordering by id returns items in the order they were inserted.
        Cursor cursor = writableDatabase.rawQuery("select * from shopTable WHERE configId=? ORDER BY id ASC", new String[]{configId});

        while (cursor.moveToNext()) {
            ShopItem shopItem = new ShopItem();

            shopItem.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
            shopItem.setEncryptedSkuId(cursor.getString(cursor.getColumnIndex("encryptedSkuId")));
            shopItem.setCardId(cursor.getInt(cursor.getColumnIndex("cardId")));
            shopItem.setItemType(cursor.getString(cursor.getColumnIndex("itemType")));
            // Stored as an integer, so any positive value reads back as true.
            shopItem.setConsumable(cursor.getInt(cursor.getColumnIndex("isCosumable")) > 0);
            shopItem.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
            shopItem.setItemPrice(cursor.getString(cursor.getColumnIndex("itemPrice")));
            shopItem.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));

            list.add(shopItem);
        }
        cursor.close();

        return list;
    }

    public boolean hasItems(String configId) {
        boolean isAvailable = false;

        // COUNT(*) always yields one row, so column 0 holds the count: three matching rows give 3
        // and true, none give 0 and false.
        String selectItems = "SELECT COUNT(*) FROM shopTable WHERE configId=?";
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(selectItems, new String[]{configId});

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getInt(0) != 0) {
                isAvailable = true;
            }
            cursor.close();
        }
        return isAvailable;
    }

}
