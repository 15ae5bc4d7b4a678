/*
 * Opens and migrates the SQLite database file that holds the expenses data. A fresh install runs
 * every create statement from ExpensesDatabaseDefinition. An upgrade applies each schema step
 * whose version threshold the stored version is below, in ascending order. Most steps rebuild a
 * table with upgradeTable: rename it to tmp_<name>, run the new CREATE statement, copy the chosen
 * columns back, then drop the temporary table. After any upgrade, a dynamic preference is also
 * reset.
 */
package com.pelbefen.expenses.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.preference.CommonPreferenceManager;

public class ExpensesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version numbers, one per release, increasing by one from 1 to 19. onUpgrade compares
     * stored versions against them.
     */
    private static final int sVERSION_0_9 = 1;
    private static final int sVERSION_1_0 = 2;
    private static final int sVERSION_1_0_1 = 3;
    private static final int sVERSION_1_0_2 = 4;
    private static final int sVERSION_1_1 = 5;
    private static final int sVERSION_1_1_1 = 6;
    private static final int sVERSION_1_2 = 7;
    private static final int sVERSION_2_0 = 8;
    private static final int sVERSION_2_0_1 = 9;
    private static final int sVERSION_3_0 = 10;
    private static final int sVERSION_3_0_1 = 11;
    private static final int sVERSION_3_1 = 12;
    private static final int sVERSION_3_1_1 = 13;
    private static final int sVERSION_3_5 = 14;
    private static final int sVERSION_3_6 = 15;
    private static final int sVERSION_3_7 = 16;
    private static final int sVERSION_4_0 = 17;
    private static final int sVERSION_5_0 = 18;
    private static final int sVERSION_5_1 = 19;
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the previous value as
     * oldVersion.
     */
    private static final int sDATABASE_VERSION = sVERSION_5_1;
    private static final String sDATABASE_NAME = "expenses.db";

    private Context mContext;

    public ExpensesDatabaseHelper(Context context) {
        super(context, sDATABASE_NAME, null, sDATABASE_VERSION);

        this.mContext = context;
    }

    /**
     * The upgrade flag is not read.
     */
    public ExpensesDatabaseHelper(Context context, boolean upgrade) {
        // no database name: an in-memory database is opened
        super(context, null, null, sDATABASE_VERSION);

        this.mContext = context;
    }

    /**
     * Runs only when the database has no schema yet. It creates both the base and the URRS table
     * sets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createExpensesTables(db);
        createExpensesURRSTables(db);
    }

    /**
     * Each block runs when oldVersion is below its threshold, so the blocks run cumulatively in
     * file order. For example, oldVersion 12 (3.1) runs the 3.1.1, 3.6, 4.0, 5.0 and 5.1 blocks
     * but skips the security reset and the 3.0 block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the lowest real version, so this guard is true for any oldVersion of 1 or
        // more.
        if (oldVersion >= sVERSION_0_9) {
            if (oldVersion < sVERSION_2_0_1) {
                resetSecurityInfo();
            }
            // Databases older than 3.0 have no URRS tables and no vat_info column. The later
            // rebuilds of URRS tables and external_transaction_base depend on this running first.
            if (oldVersion < sVERSION_3_0) {
                createExpensesURRSTables(db);
                addVatColumn(db);
            }
            // Rebuilds the table with the same column list on both sides, so all listed columns
            // keep their values.
            if (oldVersion < sVERSION_3_1_1) {
                upgradeTable(db,
                        "urrs_transaction_upload_data",
                        "CREATE TABLE urrs_transaction_upload_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, upload_id TEXT, external_transaction_base_id INTEGER, receipt_response_id TEXT, user_id TEXT);",
                        getURRSTransactionUploadDataColumnNames(),
                        getURRSTransactionUploadDataColumnNames());
            }
            // The newVersion check stops these rebuilds if the target version is lower than 3.6.
            if (oldVersion < sVERSION_3_6 && newVersion >= sVERSION_3_6) {
                upgradeTable(db,
                        "urrs_document",
                        "CREATE TABLE IF NOT EXISTS urrs_document (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, file_content TEXT, file_path TEXT, receipt_response_id TEXT, user_id TEXT);",
                        getURRSDocumentColumnNames(),
                        getURRSDocumentColumnNames());
                upgradeTable(db,
                        "urrs_status",
                        "CREATE TABLE IF NOT EXISTS urrs_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, internal_id INTEGER, status INTEGER);",
                        getURRSStatusDefinitionColumnNames(),
                        getURRSStatusDefinitionColumnNames());
            }
            // Copies only the nine base columns. The dimension and tax columns added by the new
            // CREATE start as NULL in every existing row.
            if (oldVersion < sVERSION_4_0 && newVersion >= sVERSION_4_0) {
                upgradeTable(db,
                        "external_transaction_base",
                        "CREATE TABLE external_transaction_base (_id INTEGER PRIMARY KEY, source_id TEXT, amount REAL, quantity REAL, date TEXT, expense_type_id TEXT, currency_code TEXT, description TEXT, vat_info TEXT, dim1 TEXT, dim1_description TEXT, dim2 TEXT, dim2_description TEXT, dim3 TEXT, dim3_description TEXT, dim4 TEXT, dim4_description TEXT, dim5 TEXT, dim5_description TEXT, dim6 TEXT, dim6_description TEXT, dim7 TEXT, dim7_description TEXT, tax_code TEXT, tax_code_description TEXT, tax_system TEXT, tax_system_description TEXT);",
                        getExternalTransactionBaseColumnNamesWithoutAccounting(),
                        getExternalTransactionBaseColumnNamesWithoutAccounting());
            }
            // file_path and _id are left out of the copy, so file_path becomes NULL and each row
            // gets a new _id from the INTEGER PRIMARY KEY.
            if (oldVersion < sVERSION_5_0 && newVersion >= sVERSION_5_0) {
                upgradeTable(db,
                        "document_upload",
                        "CREATE TABLE document_upload (_id INTEGER PRIMARY KEY, file_name TEXT, file_content TEXT, file_path TEXT, external_transaction_upload_data_id INTEGER);",
                        getDocumentUploadDefinitionColumnNamesWithoutFilePath(),
                        getDocumentUploadDefinitionColumnNamesWithoutFilePath());
            }
            // Rebuilds urrs_document again. file_path and _id are not copied, so existing rows get
            // NULL paths and newly assigned ids.
            if (oldVersion < sVERSION_5_1 && newVersion >= sVERSION_5_1) {
                upgradeTable(db,
                        "urrs_document",
                        "CREATE TABLE IF NOT EXISTS urrs_document (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, file_content TEXT, file_path TEXT, receipt_response_id TEXT, user_id TEXT);",
                        getURRSDocumentColumnNamesWithoutFilePath(),
                        getURRSDocumentColumnNamesWithoutFilePath());
            }
        }
        // Runs after every upgrade, whatever the versions were.
        ExpensesDynamicPreference.setTitles(mContext, null);
    }

    private void createExpensesTables(SQLiteDatabase db) {
        for (int i = 0; i < ExpensesDatabaseDefinition.EXPENSES_TABLES_CREATE.length; i++) {
            db.execSQL(ExpensesDatabaseDefinition.EXPENSES_TABLES_CREATE[i]);
        }
    }

    private void createExpensesURRSTables(SQLiteDatabase db) {
        for (int i = 0; i < ExpensesDatabaseDefinition.EXPENSES_URRS_TABLES_CREATE.length; i++) {
            db.execSQL(ExpensesDatabaseDefinition.EXPENSES_URRS_TABLES_CREATE[i]);
        }
    }

    /**
     * Used for databases from before 2.0.1. It marks the password unverified, resets account
     * passwords, clears the pass code and makes the app request a password again.
     */
    private void resetSecurityInfo() {
        CommonPreferenceManager manager = new CommonPreferenceManager(mContext);
        manager.setPasswordToNotVerified();
        manager.resetAllAccountPasswords();
        manager.clearPassCode();
        manager.setRequestPassword(true);
    }

    /**
     * Adds the column in place. Existing rows get NULL for vat_info.
     */
    private void addVatColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE external_transaction_base ADD COLUMN vat_info TEXT");
    }

    private String getURRSTransactionUploadDataColumnNames() {
        return TextUtils.join(",", ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.FULL_PROJECTION);
    }

    private String getURRSDocumentColumnNames() {
        return TextUtils.join(",", ExpensesDatabaseDefinition.URRSDocumentDefinition.FULL_PROJECTION);
    }

    private String getURRSStatusDefinitionColumnNames() {
        return TextUtils.join(",", ExpensesDatabaseDefinition.URRSStatusDefinition.FULL_PROJECTION);
    }

    /**
     * The same list is used as the source and target of the copy. It must name only columns
     * present in both the old and the new urrs_document.
     */
    private String getURRSDocumentColumnNamesWithoutFilePath() {
        return TextUtils.join(",",
                new String[] {
                        "file_name",
                        "file_content",
                        "receipt_response_id",
                        "user_id"
                });
    }

    private String getExternalTransactionBaseColumnNamesWithoutAccounting() {
        return TextUtils.join(",",
                new String[] {
                        "_id",
                        "source_id",
                        "amount",
                        "quantity",
                        "date",
                        "expense_type_id",
                        "currency_code",
                        "description",
                        "vat_info"
                });
    }

    private String getDocumentUploadDefinitionColumnNamesWithoutFilePath() {
        return TextUtils.join(",",
                new String[] {
                        "file_name",
                        "file_content",
                        "external_transaction_upload_data_id"
                });
    }

    /**
     * Example: for tableName "urrs_status", the old rows are moved to tmp_urrs_status, the new
     * table is created, rows are copied back and tmp_urrs_status is dropped. createSql must create
     * a table named tableName, or the copy has no target.
     */
    private void upgradeTable(SQLiteDatabase db, String tableName, String createSql, String fromColumns, String toColumns) {
        String tmpTableName = "tmp_" + tableName;
        renameTable(db, tableName, tmpTableName);
        createTable(db, createSql);
        copyTablesData(db, tmpTableName, tableName, fromColumns, toColumns);
        dropTable(db, tmpTableName);
    }

    /**
     * Drops an existing table with the target name first, so a leftover tmp_ table does not make
     * the rename fail.
     */
    private void renameTable(SQLiteDatabase db, String tableName, String newTableName) {
        if (tableExists(db, newTableName)) {
            dropTable(db, newTableName);
        }
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", tableName, newTableName));
    }

    private void createTable(SQLiteDatabase db, String createSql) {
        db.execSQL(createSql);
    }

    /**
     * Builds, for example, "INSERT INTO urrs_status (a,b) SELECT a,b FROM tmp_urrs_status". The
     * two column lists are matched by position, so they need the same count and order.
     */
    private void copyTablesData(SQLiteDatabase db, String fromTable, String toTable, String fromColumns, String toColumns) {
        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", toTable, toColumns, fromColumns, fromTable));
    }

    private void dropTable(SQLiteDatabase db, String tableName) {
        if (tableExists(db, tableName)) {
            db.execSQL(String.format("DROP TABLE %s", tableName));
        }
    }

    /**
     * A table counts as existing only when sqlite_master returns exactly one row. A null cursor
     * counts as absent, and the cursor is closed on both paths.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean exists = true;
        String queryExists = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        Cursor cursorExists = db.rawQuery(queryExists, new String[] {tableName});

        if (cursorExists == null || cursorExists.getCount() != 1) {
            exists = false;
            if (cursorExists != null) {
                cursorExists.close();
            }
        } else {
            cursorExists.close();
        }

        return exists;
    }
}
