/*
 * Static helpers that wrap SQLiteDatabase calls for query, insert, update, delete and
 * transactions; callers pass the open database each time and the class keeps no state of its own.
 * The ById variants build their WHERE clause by joining the id column name with the integer id,
 * while the other variants pass the caller's selection and arguments straight through. Transaction
 * helpers do nothing on a null database, and beginTransaction reports whether a transaction was
 * actually started.
 */
package com.pelbefen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelbefen.util.CommonLog;

import java.util.HashMap;

public class CommonDAO {
	public static final String LOG_TAG = "CommonDAO";
	
	public static Cursor query(SQLiteDatabase db, String tableName,
			           HashMap<String, String> tableProjectionColumnMap,
			           String projection[], String selection,
			           String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		/* Projection map used to select columns from the database */
		queryBuilder.setTables(tableName);
		// When the map is non-null, the requested projection columns are translated through it
		// before the SQL is built.
		queryBuilder.setProjectionMap(tableProjectionColumnMap);

        return queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
	}
	
	public static Cursor queryById(SQLiteDatabase db, String tableName,
		           HashMap<String, String> tableProjectionColumnMap,
		           String projection[], int id, String idColumn) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		/* Projection map used to select columns from the database */
		queryBuilder.setTables(tableName);
		queryBuilder.setProjectionMap(tableProjectionColumnMap);
		// Example: idColumn "_id" and id 7 give the clause _id=7, the only filter because the
		// query below passes a null selection.
		queryBuilder.appendWhere(idColumn + "=" + id);

		return queryBuilder.query(db, projection, null,
				null, null, null, null);
	}

	public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}
	
	public static long insert(SQLiteDatabase db, String tableName, ContentValues values) {

		// A null values object becomes an empty ContentValues, so the insert call always receives
		// a values object.
		if(values == null) values = new ContentValues();

		long rowId = db.insert(tableName, null, values);

		// SQLiteDatabase.insert returns -1 on failure, so any negative row id is turned into an
		// SQLException.
		if(rowId >= 0)
			return rowId;

		throw new SQLException("Failed to store insert row");
	}
	
	public static int update(SQLiteDatabase db, String tableName, ContentValues values,
			String selection, String[] selectionArgs) {

		return db.update(tableName, values, selection, selectionArgs);
	}
	
    public static int updateById(SQLiteDatabase db, String tableName, ContentValues values,
			int id, String idColumn) {

    	return db.update(tableName, values, idColumn + " = " + id, null);
	}
   
	public static int delete(SQLiteDatabase db, String tableName, String selection, String[] selectionArgs) {

		return db.delete(tableName, selection, selectionArgs);
	}
	
    public static int deleteById(SQLiteDatabase db, String tableName, int id, String idColumn) {
    	
		return db.delete(tableName, idColumn + " = " + id, null);
	} 
    
	/**
	 * Returns false when the database is null or closed or when beginTransaction throws an
	 * SQLiteException, which is logged.
	 */
	public static boolean beginTransaction(SQLiteDatabase db, boolean checkTransactionCount) {
		boolean transaction = false;
    	
		if (db != null) {
			try {
				if (db.isOpen()) {
					db.beginTransaction();
					transaction = true;
				}
			} catch (SQLiteException e) {
				CommonLog.error(LOG_TAG, e.toString());
			}
		}
		
		return transaction;
	}

	public static void setTransactionSuccessful(SQLiteDatabase db) {
		if (db != null) {
			db.setTransactionSuccessful();
		}
	}

	public static void endTransaction(SQLiteDatabase db) {
		if (db != null) {
			db.endTransaction();
		}
	}

	public static void close(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}
    
}
