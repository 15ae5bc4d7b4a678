/*
 * Wraps the static query, insert, update, delete and transaction helpers of CommonDAO around one
 * shared expenses database handle. The constructor stores the Context, and getInstance later
 * builds the single ExpensesDatabaseHelper from it, so an ExpensesDAO must be constructed before
 * first use. Only beginTransaction assigns mDb. Every other method passes the current mDb to
 * CommonDAO, so callers are expected to call beginTransaction first, do their work, then call
 * setTransactionSuccessful and endTransaction, and close when done.
 */
package com.pelbefen.expenses.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelbefen.database.CommonDAO;
import com.pelbefen.util.CommonLog;

import java.util.HashMap;

public class ExpensesDAO {
    /**
     * Static, so each new ExpensesDAO overwrites the context for all callers. Only a helper
     * created after that uses the new value.
     */
    private static Context mContext;
    /**
     * Stays null until beginTransaction runs, and every data method hands this field straight to
     * CommonDAO.
     */
    private static SQLiteDatabase mDb;

    protected static ExpensesDatabaseHelper mDbHelper;

    /**
     * Only records the context. Neither the helper nor the database is opened here.
     */
    public ExpensesDAO(Context context) {
        mContext = context;
    }

    /**
     * Lazily creates the helper once under the class lock. Later calls return the same instance
     * even if mContext has changed since.
     */
    public static synchronized ExpensesDatabaseHelper getInstance() {
        if (mDbHelper == null) {
            mDbHelper = new ExpensesDatabaseHelper(mContext);
        }
        return mDbHelper;
    }

    public static Cursor query(String tableName, HashMap<String, String> projectionMap,
                               String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        return CommonDAO.query(mDb, tableName, projectionMap, projection, selection, selectionArgs, sortOrder);
    }

    public static Cursor queryById(String tableName, HashMap<String, String> projectionMap,
                                   String[] projection, int id, String sortOrder) {

        return CommonDAO.queryById(mDb, tableName, projectionMap, projection, id, sortOrder);
    }

    public static Cursor rawQuery(String rawQuery, String[] selectionArgs) {
        return CommonDAO.rawQuery(mDb, rawQuery, selectionArgs);
    }

    public static long insert(String tableName, ContentValues values) {
        return CommonDAO.insert(mDb, tableName, values);
    }

    public static int update(String tableName, ContentValues values,
                             String whereClause, String[] whereArgs) {
        return CommonDAO.update(mDb, tableName, values, whereClause, whereArgs);
    }

    public static int updateById(String tableName, ContentValues values, int id, String whereClause) {
        return CommonDAO.updateById(mDb, tableName, values, id, whereClause);
    }

    public static int delete(String tableName, String whereClause, String[] whereArgs) {
        return CommonDAO.delete(mDb, tableName, whereClause, whereArgs);
    }

    public static int deleteById(String tableName, int id, String whereClause) {
        return CommonDAO.deleteById(mDb, tableName, id, whereClause);
    }

    /**
     * Opens the database through the shared helper, stores it in mDb for the other methods, and
     * asks CommonDAO to start a transaction. An SQLiteException or NullPointerException is logged
     * and the method returns false instead of throwing.
     */
    public static boolean beginTransaction(boolean useExclusiveTransaction) {
        boolean transaction = false;

        try {
            // A readable database is requested even though the transaction may be used for writes.
            mDb = getInstance().getReadableDatabase();
            transaction = CommonDAO.beginTransaction(mDb, useExclusiveTransaction);
        } catch (SQLiteException e) {
            CommonLog.error("CommonDAO", e.toString());

        } catch (NullPointerException e) {
            CommonLog.error("CommonDAO", e.toString());
        }

        return transaction;
    }

    public static void setTransactionSuccessful() {
        CommonDAO.setTransactionSuccessful(mDb);
    }

    public static void endTransaction() {
        CommonDAO.endTransaction(mDb);
    }

    public static void close() {
        CommonDAO.close(mDb);
    }
}
