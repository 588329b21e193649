/*
 * Creates and upgrades a SQLite store in which every record sits in one table, tagged by category,
 * keyed by mac and carrying a JSON payload. getDatabase keeps a single shared writable handle in a
 * static field and reopens it when it is null or closed. Moving up from version 1 rewrites each
 * gateway row by parsing its JSON through DBItem and serialising it again. That round trip adds
 * the keys the parser fills with defaults when they are absent.
 */
package tw.com.ralmefen.bncblegateway.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.model.GatewayItem;

public class DBHelper extends SQLiteOpenHelper {
    public final static int VERSION = 2;
    public final static String DATABASE_NAME = "GatewayDB.db";
    public static SQLiteDatabase database;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context){
        if(database == null || !database.isOpen()){
            database = new DBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        return database;
    }

    public void onCreate(SQLiteDatabase db) {
        // SQLite fills datetime with local time on insert. The column order _id, datetime,
        // category, mac, jsonData is what the upgrade reads by index 0, 2, 3 and 4.
        String create_sql = " CREATE TABLE eBEE_TABLE(_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime DATETIME DEFAULT (datetime('now','localtime')), category TEXT NOT NULL, mac TEXT NOT NULL, jsonData TEXT NOT NULL); ";
        db.execSQL(create_sql);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){
            db.beginTransaction();

            // Only the version-1 branch sets flag. For any other old version the transaction ends
            // without being marked successful, so none of its changes are committed.
            boolean flag = false;
            switch (oldVersion){
                case 1:
                    DBItem dbi = new DBItem();
                    ArrayList<DBItem> list = new ArrayList<>();

                    Cursor c = db.query("eBEE_TABLE", null, "category='gateway'", null, null, null, null);
                    while(c.moveToNext()) {
                        DBItem temp = new DBItem();
                        temp.setID(c.getLong(0));
                        temp.setCATEGORY(c.getString(2));
                        temp.setUID(c.getString(3));
                        temp.setJSONDATA(c.getString(4));

                        list.add(temp);
                    }
                    c.close();

                    // Each row is parsed and re-serialised. The update matches on category and
                    // mac, so every gateway row sharing that mac receives the same rewritten JSON.
                    for(int i =0; i < list.size(); i++) {
                        GatewayItem item = new GatewayItem();
                        item = dbi.getGatewayJsonParse(list.get(i));

                        dbi = dbi.putGatewayItemToJSON(item);

                        ContentValues cv = new ContentValues();
                        cv.put("category", dbi.getCATEGORY());
                        cv.put("mac", dbi.getMAC());
                        cv.put("jsonData", dbi.getJSONDATA());
                        db.update("eBEE_TABLE", cv, "category=? AND mac=?",
                                new String[]{String.valueOf(dbi.getCATEGORY()), String.valueOf(dbi.getMAC())});
                    }
                    flag = true;
                    break;
            }
            if(flag)
                db.setTransactionSuccessful();

            db.endTransaction();
        }
        else{
            onCreate(db);
        }
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The base class implementation throws an SQLiteException for downgrades, so opening with
        // a lower version fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
