/*
 * Stores and reads rows of one SQLite table, each holding a category, a text identifier kept in
 * the mac column, a JSON text payload and a local timestamp that SQLite fills in on insert. Each
 * public method passes the shared db field to DBHelperManager.openDB, keeps the handle it returns,
 * does one statement and calls closeDB before returning. All of them except insert also hold
 * DBLock around the statement and release it in a finally block. Writers match rows by category
 * and identifier, and the ById variants also match _id. Readers turn each cursor row into a DBItem
 * through getRecord.
 */
package tw.com.ralmefen.bncblegateway.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class EBEEDB {

    private Context _Context;
    private SQLiteDatabase db;
    private DBHelperManager dbHelperManager;

    /**
     * The first handle comes from DBHelper.getDatabase, but every method still routes db through
     * openDB before use, so the field may be replaced on any call.
     */
    public EBEEDB(Context context) {
        _Context = context;
        dbHelperManager = new DBHelperManager();
        db = DBHelper.getDatabase(_Context);
    }

    /**
     * Most queries below spell the same name as the literal "eBEE_TABLE" rather than using this
     * constant, so renaming the table means changing those strings too.
     */
    public final static String TABLE_NAME = "eBEE_TABLE";

    public final static String KEY_ID = "_id";

    public final static String CATEGORY_COLUMN = "category";

    public final static String DATETIME_COLUMN = "datetime";

    public final static String UID_COLUMN = "mac";

    public final static String JSONDATA_COLUMN = "jsonData";


    /**
     * Column order is _id, datetime, category, mac, jsonData, which is positions 0 to 4. getRecord
     * reads by these positions, so reordering or inserting columns here breaks it. datetime is
     * never written by this class and always comes from the default.
     */
    public final static String CREATE_TABLE =
            " CREATE TABLE " + TABLE_NAME + "("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DATETIME_COLUMN + " DATETIME DEFAULT (datetime('now','localtime')), "
                    + CATEGORY_COLUMN + " TEXT NOT NULL, "
                    + UID_COLUMN + " TEXT NOT NULL, "
                    + JSONDATA_COLUMN + " TEXT NOT NULL); ";

    /**
     * Runs without DBLock, unlike the other methods. The same DBItem object is mutated with the
     * new row id and returned, so the caller's reference sees the change.
     */
    public DBItem insert(DBItem item) {

        db = dbHelperManager.openDB(_Context, db);
        ContentValues cv = new ContentValues();
        cv.put(CATEGORY_COLUMN, item.getCATEGORY());
        cv.put(UID_COLUMN, item.getMAC());
        cv.put(JSONDATA_COLUMN, item.getJSONDATA());

        // 如果執行成功，會回傳的新編號，並放入table Row，失敗回傳-1
        long id = db.insert(TABLE_NAME, null, cv);
        item.setID(id);

        dbHelperManager.closeDB(db);

        return item;
    }

    /**
     * Matches with LIKE on both category and identifier, so every matching row is overwritten, not
     * just one. SQLite LIKE ignores ASCII case by default and treats % and _ in the values as
     * wildcards. Returns true when at least one row changed, and false on no match or on any
     * exception, which is only printed.
     */
    public boolean update(DBItem item) {
        db = dbHelperManager.openDB(_Context, db);
        dbHelperManager.DBLock();
        boolean updated = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put(CATEGORY_COLUMN, item.getCATEGORY());
            cv.put(UID_COLUMN, item.getMAC());
            cv.put(JSONDATA_COLUMN, item.getJSONDATA());

            String where = CATEGORY_COLUMN + " LIKE ?"
                    + " AND " + UID_COLUMN + " LIKE ?";
            String[] whereArgs = {String.valueOf(item.getCATEGORY()), String.valueOf(item.getMAC())};

            // 執行修改資料並回傳修改的資料的筆數
            if (db.update("eBEE_TABLE", cv, where, whereArgs) > 0) {
                updated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Unlocking in finally keeps the lock from staying held when the update throws.
            // closeDB runs only after the lock is released.
            dbHelperManager.DBUnlock();
        }

        dbHelperManager.closeDB(db);
        return updated;
    }


    /**
     * Uses the same LIKE match as update, so all rows sharing that category and identifier are
     * removed. Returns true if any row was deleted.
     */
    public boolean delete(DBItem item) {
        db = dbHelperManager.openDB(_Context, db);
        dbHelperManager.DBLock();
        boolean deleted = false;
        try {
            String where = CATEGORY_COLUMN + " LIKE ?"
                    + " AND " + UID_COLUMN + " LIKE ?";
            String[] whereArgs = {String.valueOf(item.getCATEGORY()), String.valueOf(item.getMAC())};

            if (db.delete("eBEE_TABLE", where, whereArgs) > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);
        return deleted;
    }


    /**
     * Adds an exact _id match to the LIKE pair. Example: for ID 7 the clause is "category LIKE ?
     * AND mac LIKE ? AND _id = 7". The id is written into the SQL text, so whereArgs must still
     * hold exactly the two values for the two placeholders.
     */
    public boolean updateById(DBItem item) {
        db = dbHelperManager.openDB(_Context, db);
        dbHelperManager.DBLock();
        boolean updated = false;

        try {
            ContentValues cv = new ContentValues();
            cv.put(CATEGORY_COLUMN, item.getCATEGORY());
            cv.put(UID_COLUMN, item.getMAC());
            cv.put(JSONDATA_COLUMN, item.getJSONDATA());

            String where = CATEGORY_COLUMN + " LIKE ?"
                    + " AND " + UID_COLUMN + " LIKE ?"
                    + " AND " + KEY_ID + " = " + item.ID;
            String[] whereArgs = {String.valueOf(item.getCATEGORY()), String.valueOf(item.getMAC())};

            if (db.update("eBEE_TABLE", cv, where, whereArgs) > 0) {
                updated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelperManager.DBUnlock();
        }

        dbHelperManager.closeDB(db);
        return updated;
    }


    /**
     * Same clause as updateById. The built clause is logged before the delete so the id can be
     * checked in the debug output.
     */
    public boolean deleteById(DBItem item) {
        db = dbHelperManager.openDB(_Context, db);
        dbHelperManager.DBLock();
        boolean deleted = false;

        try {
            String where = CATEGORY_COLUMN + " LIKE ?"
                    + " AND " + UID_COLUMN + " LIKE ?"
                    + " AND " + KEY_ID + " = " + item.ID;
            String[] whereArgs = {String.valueOf(item.getCATEGORY()), String.valueOf(item.getMAC())};
            ShowMessenge.DbgLog(this.getClass().getSimpleName(), "where: " + where);
            if (db.delete("eBEE_TABLE", where, whereArgs) > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);
        return deleted;
    }

    /**
     * Reads every row in table order. Any exception is swallowed without logging, and the list
     * then holds only the rows added before it.
     */
    public ArrayList<DBItem> getAll() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, null, null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Returns rows whose category is LIKE 'gateway', so "Gateway" also matches. The following
     * getters differ only in this category literal.
     */
    public ArrayList<DBItem> getGateway() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, CATEGORY_COLUMN + " LIKE 'gateway'", null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Same pattern as getGateway, for category 'phone'.
     */
    public ArrayList<DBItem> getPhoneInfo() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, CATEGORY_COLUMN + " LIKE 'phone'", null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Same pattern, for rows whose category is the literal 'all'.
     */
    public ArrayList<DBItem> getAllLamp() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, CATEGORY_COLUMN + " LIKE 'all'", null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Same pattern, for category 'group'.
     */
    public ArrayList<DBItem> getGroupLamp() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, CATEGORY_COLUMN + " LIKE 'group'", null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Same pattern, for category 'triac'.
     */
    public ArrayList<DBItem> getTriacLamp() {

        db = dbHelperManager.openDB(_Context, db);

        ArrayList<DBItem> result = new ArrayList<>();
        dbHelperManager.DBLock();
        try {
            Cursor cursor = db.query("eBEE_TABLE", null, CATEGORY_COLUMN + " LIKE 'triac'", null, null, null, null);

            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }

            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Looks up one row by primary key. Returns null when no row has that id or when the query
     * throws.
     */
    public DBItem get(long id) {

        db = dbHelperManager.openDB(_Context, db);

        dbHelperManager.DBLock();
        DBItem item = null;
        try {
            String where = KEY_ID + "=" + id;
            Cursor result = db.query("eBEE_TABLE", null, where, null, null, null, null, null);

            if (result.moveToFirst()) {
                item = getRecord(result);
            }

            result.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return item;
    }

    /**
     * Reads the current cursor row by position and skips index 1, the datetime column. It relies
     * on queries that pass null columns, which return all columns in CREATE_TABLE order. The mac
     * column is stored through setUID. The caller positions and closes the cursor.
     */
    public DBItem getRecord(Cursor cursor) {
        DBItem result = new DBItem();
        result.setID(cursor.getLong(0));
        result.setCATEGORY(cursor.getString(2));
        result.setUID(cursor.getString(3));
        result.setJSONDATA(cursor.getString(4));

        return result;
    }

    /**
     * Counts only rows whose category is LIKE 'gateway', the same set getGateway returns. Returns
     * 0 when there are none or when the query throws.
     */
    public int getCount() {
        db = dbHelperManager.openDB(_Context, db);

        dbHelperManager.DBLock();
        int result = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + CATEGORY_COLUMN + " LIKE" + " 'gateway'", null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }

    /**
     * Same count, but for category 'phone', matching getPhoneInfo.
     */
    public int getPhoneInfoCount() {
        db = dbHelperManager.openDB(_Context, db);

        dbHelperManager.DBLock();
        int result = 0;
        try {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + CATEGORY_COLUMN + " LIKE" + " 'phone'", null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            dbHelperManager.DBUnlock();
        }
        dbHelperManager.closeDB(db);

        return result;
    }
}
