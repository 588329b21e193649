/*
 * Counts outstanding open requests under a lock, so a shared database handle is closed only when
 * the count falls to zero or below. openDB increments the static count and reopens the handle
 * through DBHelper when the one passed in is closed. closeDB decrements the count and closes the
 * handle once it drops to zero or below.
 */
package tw.com.ralmefen.bncblegateway.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

public class DBHelperManager {
    private static int openDBCount = 0;
    private final ReentrantLock dbLock = new ReentrantLock();

    public SQLiteDatabase openDB(Context context, SQLiteDatabase database){
        dbLock.lock();
        try {
            openDBCount++;

            // A null handle makes isOpen throw. The exception is swallowed after the count has
            // already been incremented, and null is returned.
            if(!database.isOpen()){
                database = DBHelper.getDatabase(context);
            }
        }
        catch (Exception e){

        }
        finally {
            dbLock.unlock();
        }

        return database;
    }

    public void closeDB(SQLiteDatabase database){
        dbLock.lock();
        try {
            openDBCount--;

            if(openDBCount <= 0){
                database.close();
            }
        }
        catch (Exception e){

        }
        finally {
            dbLock.unlock();
        }
    }

    /**
     * Calls must be paired with DBUnlock. The lock is reentrant, so the holder can still call
     * openDB or closeDB without blocking.
     */
    public void DBLock(){
        dbLock.lock();
    }

    public void DBUnlock(){
        dbLock.unlock();
    }
}
