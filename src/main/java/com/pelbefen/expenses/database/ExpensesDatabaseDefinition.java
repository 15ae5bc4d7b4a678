/*
 * Defines the SQLite schema of the expenses store as string constants, with one nested class per
 * table. Each class holds the table name, its column names, a CREATE TABLE statement built from
 * those names, two column arrays for queries and an identity column map. Nothing here opens or
 * changes a database; the two arrays at the end gather the CREATE statements so a caller can run
 * them, one group for the core tables and one for the URRS tables. Tables refer to each other only
 * through plain INTEGER or TEXT columns, with no FOREIGN KEY clauses, so SQLite enforces and
 * cascades nothing between them. Every class has the same shape, so a new column must go into its
 * constant, the CREATE string, both projections and the map together.
 */
package com.pelbefen.expenses.database;

import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Has no state or instances of its own; it only groups the table classes and the two statement
 * arrays. Every TABLE_CREATE is a concatenation of compile-time constants, so the arrays at the
 * end copy the finished strings and do not trigger initialisation of the nested classes.
 */
public class ExpensesDatabaseDefinition {
    /**
     * Implementing BaseColumns brings in the Android constant _ID, whose value is "_id"; every
     * table here uses it as its INTEGER PRIMARY KEY. Rows in this table hold a REAL value, two
     * TEXT stamps and an INTEGER external_transaction_base_id, and nothing in the schema ties that
     * column to the other table's _id.
     */
    public static final class RecordedDataDefinition implements BaseColumns {
        public static final String TABLE_NAME               = "recorded_data";
        public static final String COLUMN_VALUE             = "value";
        /**
         * Both stamps have TEXT affinity, so ORDER BY and < compare them as strings. They sort in
         * time order only if every writer uses one fixed-width format: "9:05" sorts after "10:00"
         * because '9' > '1'.
         */
        public static final String COLUMN_START_STAMP       = "start_stamp";
        public static final String COLUMN_STOP_STAMP        = "stop_stamp";
        public static final String COLUMN_EXTERNAL_TRANSACTION_BASE_ID
                                                            = "external_transaction_base_id";

        /**
         * Expands to CREATE TABLE recorded_data (_id INTEGER PRIMARY KEY, value REAL, start_stamp
         * TEXT, stop_stamp TEXT, external_transaction_base_id INTEGER); with no IF NOT EXISTS, so
         * it fails if the table is already present. INTEGER PRIMARY KEY makes _id the rowid, so an
         * insert that leaves it null gets one more than the largest id in the table.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_VALUE + " REAL, "
                + COLUMN_START_STAMP + " TEXT, " + COLUMN_STOP_STAMP + " TEXT, "
                + COLUMN_EXTERNAL_TRANSACTION_BASE_ID + " INTEGER);";

        /**
         * Lists the columns without _ID, in CREATE order, so a cursor built from it has value at
         * index 0 and external_transaction_base_id at index 3. The field is final but the array is
         * not, so writing into it changes it for every user.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_VALUE, COLUMN_START_STAMP, COLUMN_STOP_STAMP,
                        COLUMN_EXTERNAL_TRANSACTION_BASE_ID };
        /**
         * Puts _ID in front, which shifts every index by one: value is at 1 here but at 0 in
         * FULL_PROJECTION. Code that reads columns by position must know which array built the
         * cursor. Android cursor adapters need a column named _id, and only this one of the two
         * arrays includes it.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_VALUE, COLUMN_START_STAMP, COLUMN_STOP_STAMP,
                        COLUMN_EXTERNAL_TRANSACTION_BASE_ID };

        /**
         * Maps each column name to itself, with five entries including _ID. A lookup of any name
         * not listed returns null. It runs once, during class initialisation, through the field
         * below.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_VALUE, COLUMN_VALUE);
            _projectionMap.put(COLUMN_START_STAMP, COLUMN_START_STAMP);
            _projectionMap.put(COLUMN_STOP_STAMP, COLUMN_STOP_STAMP);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_BASE_ID, COLUMN_EXTERNAL_TRANSACTION_BASE_ID);
            return _projectionMap;
        }

        /**
         * The field is public, static and not final, so one HashMap is shared by every caller. Any
         * put, remove or reassignment is seen by all later readers. HashMap does no
         * synchronisation when several threads write to it.
         */
        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * This is the widest table, with 26 data columns plus _id. After eight scalar columns come
     * seven numbered dimension pairs, each a code and its description, then two tax pairs. Each
     * pair's constants stay next to each other in the CREATE string, both projections and the map.
     */
    public static final class ExternalTransactionBaseDefinition implements BaseColumns {
        public static final String TABLE_NAME               = "external_transaction_base";
        public static final String COLUMN_SOURCE_ID         = "source_id";
        /**
         * Amount and quantity have REAL affinity, so they are stored as 8-byte floating point. A
         * sum such as 0.1 + 0.2 reads back as 0.30000000000000004, not exactly 0.3.
         */
        public static final String COLUMN_AMOUNT            = "amount";
        public static final String COLUMN_QUANTITY          = "quantity";
        /**
         * Date is TEXT like the stamps in recorded_data, so any range query on it compares
         * strings.
         */
        public static final String COLUMN_DATE              = "date";
        public static final String COLUMN_EXPENSE_TYPE_ID   = "expense_type_id";
        public static final String COLUMN_CURRENCY_CODE     = "currency_code";
        public static final String COLUMN_DESCRIPTION       = "description";
        /**
         * The Java name says VAT, but the SQL column is vat_info. Raw SQL must use the string, not
         * a name made from the constant.
         */
        public static final String COLUMN_VAT               = "vat_info";
        public static final String COLUMN_DIM1              = "dim1";
        public static final String COLUMN_DIM1_DESCRIPTION  = "dim1_description";
        public static final String COLUMN_DIM2              = "dim2";
        public static final String COLUMN_DIM2_DESCRIPTION  = "dim2_description";
        public static final String COLUMN_DIM3              = "dim3";
        public static final String COLUMN_DIM3_DESCRIPTION  = "dim3_description";
        public static final String COLUMN_DIM4              = "dim4";
        public static final String COLUMN_DIM4_DESCRIPTION  = "dim4_description";
        public static final String COLUMN_DIM5              = "dim5";
        public static final String COLUMN_DIM5_DESCRIPTION  = "dim5_description";
        public static final String COLUMN_DIM6              = "dim6";
        public static final String COLUMN_DIM6_DESCRIPTION  = "dim6_description";
        public static final String COLUMN_DIM7              = "dim7";
        public static final String COLUMN_DIM7_DESCRIPTION  = "dim7_description";
        public static final String COLUMN_TAX_CODE          = "tax_code";
        public static final String COLUMN_TAX_CODE_DESCRIPTION
                                                            = "tax_code_description";
        public static final String COLUMN_TAX_SYSTEM        = "tax_system";
        public static final String COLUMN_TAX_SYSTEM_DESCRIPTION
                                                            = "tax_system_description";

        /**
         * Declares columns in the same order as FULL_PROJECTION, so column i of that array is
         * table column i + 1, with _id at 0. Like every statement in the first group, it has no IF
         * NOT EXISTS.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_SOURCE_ID + " TEXT, " + COLUMN_AMOUNT + " REAL, "
                + COLUMN_QUANTITY + " REAL, " + COLUMN_DATE + " TEXT, "
                + COLUMN_EXPENSE_TYPE_ID + " TEXT, " + COLUMN_CURRENCY_CODE + " TEXT, "
                + COLUMN_DESCRIPTION + " TEXT, " + COLUMN_VAT + " TEXT, "
                + COLUMN_DIM1 + " TEXT, " + COLUMN_DIM1_DESCRIPTION + " TEXT, "
                + COLUMN_DIM2 + " TEXT, " + COLUMN_DIM2_DESCRIPTION + " TEXT, "
                + COLUMN_DIM3 + " TEXT, " + COLUMN_DIM3_DESCRIPTION + " TEXT, "
                + COLUMN_DIM4 + " TEXT, " + COLUMN_DIM4_DESCRIPTION + " TEXT, "
                + COLUMN_DIM5 + " TEXT, " + COLUMN_DIM5_DESCRIPTION + " TEXT, "
                + COLUMN_DIM6 + " TEXT, " + COLUMN_DIM6_DESCRIPTION + " TEXT, "
                + COLUMN_DIM7 + " TEXT, " + COLUMN_DIM7_DESCRIPTION + " TEXT, "
                + COLUMN_TAX_CODE + " TEXT, " + COLUMN_TAX_CODE_DESCRIPTION + " TEXT, "
                + COLUMN_TAX_SYSTEM + " TEXT, " + COLUMN_TAX_SYSTEM_DESCRIPTION + " TEXT);";

        /**
         * Holds 26 names. dimN sits at index 6 + 2N and its description at 7 + 2N: dim1 at 8, dim3
         * at 12 and dim3_description at 13. The tax pairs follow at 22 to 25, ending with
         * tax_system_description.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_SOURCE_ID, COLUMN_AMOUNT, COLUMN_QUANTITY,
                        COLUMN_DATE, COLUMN_EXPENSE_TYPE_ID, COLUMN_CURRENCY_CODE,
                        COLUMN_DESCRIPTION, COLUMN_VAT, COLUMN_DIM1, COLUMN_DIM1_DESCRIPTION,
                        COLUMN_DIM2, COLUMN_DIM2_DESCRIPTION,
                        COLUMN_DIM3, COLUMN_DIM3_DESCRIPTION,
                        COLUMN_DIM4, COLUMN_DIM4_DESCRIPTION,
                        COLUMN_DIM5, COLUMN_DIM5_DESCRIPTION,
                        COLUMN_DIM6, COLUMN_DIM6_DESCRIPTION,
                        COLUMN_DIM7, COLUMN_DIM7_DESCRIPTION,
                        COLUMN_TAX_CODE, COLUMN_TAX_CODE_DESCRIPTION,
                        COLUMN_TAX_SYSTEM, COLUMN_TAX_SYSTEM_DESCRIPTION };
        /**
         * Holds 27 names, and each FULL_PROJECTION index moves up by one. dim3 is at 13 here, and
         * tax_system_description, the last, is at 26.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_SOURCE_ID, COLUMN_AMOUNT, COLUMN_QUANTITY,
                        COLUMN_DATE, COLUMN_EXPENSE_TYPE_ID, COLUMN_CURRENCY_CODE,
                        COLUMN_DESCRIPTION, COLUMN_VAT, COLUMN_DIM1, COLUMN_DIM1_DESCRIPTION,
                        COLUMN_DIM2, COLUMN_DIM2_DESCRIPTION,
                        COLUMN_DIM3, COLUMN_DIM3_DESCRIPTION,
                        COLUMN_DIM4, COLUMN_DIM4_DESCRIPTION,
                        COLUMN_DIM5, COLUMN_DIM5_DESCRIPTION,
                        COLUMN_DIM6, COLUMN_DIM6_DESCRIPTION,
                        COLUMN_DIM7, COLUMN_DIM7_DESCRIPTION,
                        COLUMN_TAX_CODE, COLUMN_TAX_CODE_DESCRIPTION,
                        COLUMN_TAX_SYSTEM, COLUMN_TAX_SYSTEM_DESCRIPTION };

        /**
         * Builds 27 entries, one per column including _ID. A column added to the table but not
         * added here returns null when looked up in this map.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_SOURCE_ID, COLUMN_SOURCE_ID);
            _projectionMap.put(COLUMN_AMOUNT, COLUMN_AMOUNT);
            _projectionMap.put(COLUMN_QUANTITY, COLUMN_QUANTITY);
            _projectionMap.put(COLUMN_DATE, COLUMN_DATE);
            _projectionMap.put(COLUMN_EXPENSE_TYPE_ID, COLUMN_EXPENSE_TYPE_ID);
            _projectionMap.put(COLUMN_CURRENCY_CODE, COLUMN_CURRENCY_CODE);
            _projectionMap.put(COLUMN_DESCRIPTION, COLUMN_DESCRIPTION);
            _projectionMap.put(COLUMN_VAT, COLUMN_VAT);
            _projectionMap.put(COLUMN_DIM1, COLUMN_DIM1);
            _projectionMap.put(COLUMN_DIM1_DESCRIPTION, COLUMN_DIM1_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM2, COLUMN_DIM2);
            _projectionMap.put(COLUMN_DIM2_DESCRIPTION, COLUMN_DIM2_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM3, COLUMN_DIM3);
            _projectionMap.put(COLUMN_DIM3_DESCRIPTION, COLUMN_DIM3_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM4, COLUMN_DIM4);
            _projectionMap.put(COLUMN_DIM4_DESCRIPTION, COLUMN_DIM4_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM5, COLUMN_DIM5);
            _projectionMap.put(COLUMN_DIM5_DESCRIPTION, COLUMN_DIM5_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM6, COLUMN_DIM6);
            _projectionMap.put(COLUMN_DIM6_DESCRIPTION, COLUMN_DIM6_DESCRIPTION);
            _projectionMap.put(COLUMN_DIM7, COLUMN_DIM7);
            _projectionMap.put(COLUMN_DIM7_DESCRIPTION, COLUMN_DIM7_DESCRIPTION);
            _projectionMap.put(COLUMN_TAX_CODE, COLUMN_TAX_CODE);
            _projectionMap.put(COLUMN_TAX_CODE_DESCRIPTION, COLUMN_TAX_CODE_DESCRIPTION);
            _projectionMap.put(COLUMN_TAX_SYSTEM, COLUMN_TAX_SYSTEM);
            _projectionMap.put(COLUMN_TAX_SYSTEM_DESCRIPTION, COLUMN_TAX_SYSTEM_DESCRIPTION);
            return _projectionMap;
        }

        /**
         * Shared and reassignable in the same way as the map of recorded_data.
         */
        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Each row has a TEXT upload_id beside an INTEGER external_transaction_base_id, which has the
     * same name and type as the column in recorded_data. Two other tables have INTEGER columns
     * named external_transaction_upload_data_id; no constraint ties them to this _id.
     */
    public static final class ExternalTransactionUploadDataDefinition
            implements BaseColumns {
        public static final String TABLE_NAME               =
                "external_transaction_upload_data";
        /**
         * upload_id is TEXT here and in upload_error. A number written into it is stored as its
         * text form in both tables, so matching the two compares strings.
         */
        public static final String COLUMN_UPLOAD_ID = "upload_id";
        public static final String COLUMN_EXTERNAL_TRANSACTION_BASE_ID =
                "external_transaction_base_id";

        /**
         * Expands to CREATE TABLE external_transaction_upload_data (_id INTEGER PRIMARY KEY,
         * upload_id TEXT, external_transaction_base_id INTEGER);
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_UPLOAD_ID + " TEXT, "
                + COLUMN_EXTERNAL_TRANSACTION_BASE_ID + " INTEGER);";

        /**
         * Holds two names, so upload_id is at index 0 of a cursor built from it.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_UPLOAD_ID, COLUMN_EXTERNAL_TRANSACTION_BASE_ID };
        /**
         * With _ID first, upload_id moves to index 1 and external_transaction_base_id to 2.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_UPLOAD_ID, COLUMN_EXTERNAL_TRANSACTION_BASE_ID };

        /**
         * Builds three entries, all identity pairs.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_UPLOAD_ID, COLUMN_UPLOAD_ID);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_BASE_ID,
                    COLUMN_EXTERNAL_TRANSACTION_BASE_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Each row holds a file's name, content and path, plus an INTEGER
     * external_transaction_upload_data_id. Both projections include file_content, so every query
     * made with either array loads each row's full stored content into the cursor.
     */
    public static final class DocumentUploadDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "document_upload";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_FILE_CONTENT = "file_content";
        public static final String COLUMN_FILE_PATH = "file_path";
        public static final String COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID =
                "external_transaction_upload_data_id";

        /**
         * Declares all three file columns as TEXT, and the link column as INTEGER, the same type
         * as the upload data table's _id.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_FILE_NAME + " TEXT, "
                + COLUMN_FILE_CONTENT + " TEXT, "
                + COLUMN_FILE_PATH + " TEXT, "
                + COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID + " INTEGER);";

        /**
         * Holds four names in CREATE order, with file_content at index 1.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_FILE_NAME, COLUMN_FILE_CONTENT,
                        COLUMN_FILE_PATH, COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID };
        /**
         * Puts _ID at 0, which moves file_content to 2 and the link column to 4.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_FILE_NAME, COLUMN_FILE_CONTENT, COLUMN_FILE_PATH,
                        COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID };

        /**
         * Builds five entries, including _ID.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_FILE_NAME, COLUMN_FILE_NAME);
            _projectionMap.put(COLUMN_FILE_CONTENT, COLUMN_FILE_CONTENT);
            _projectionMap.put(COLUMN_FILE_PATH, COLUMN_FILE_PATH);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID,
                    COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * external_transaction_id is TEXT, while external_transaction_upload_data_id is INTEGER.
     * document_id_to_remove has an INTEGER column named after this table's _id, again without a
     * constraint.
     */
    public static final class ExternalTransactionUpdateUploadDataDefinition
            implements BaseColumns {
        public static final String TABLE_NAME               =
                "external_transaction_update_upload_data";
        public static final String COLUMN_EXTERNAL_TRANSACTION_ID = "external_transaction_id";
        public static final String COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID =
                "external_transaction_upload_data_id";

        /**
         * Expands to CREATE TABLE external_transaction_update_upload_data (_id INTEGER PRIMARY
         * KEY, external_transaction_id TEXT, external_transaction_upload_data_id INTEGER);
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_EXTERNAL_TRANSACTION_ID + " TEXT, "
                + COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID + " INTEGER);";

        /**
         * Holds two names, with the TEXT id at 0 and the INTEGER link at 1.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_EXTERNAL_TRANSACTION_ID,
                        COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID };
        /**
         * Adds _ID at 0, which shifts the other two to 1 and 2.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_EXTERNAL_TRANSACTION_ID,
                        COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID };

        /**
         * Builds three identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_ID, COLUMN_EXTERNAL_TRANSACTION_ID);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID,
                    COLUMN_EXTERNAL_TRANSACTION_UPLOAD_DATA_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * The table and its TEXT column share the name document_id_to_remove, which SQLite accepts. In
     * SQL with both in scope, document_id_to_remove.document_id_to_remove names the column.
     */
    public static final class DocumentIdToRemoveDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "document_id_to_remove";
        public static final String COLUMN_DOCUMENT_ID_TO_REMOVE = "document_id_to_remove";
        public static final String COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID =
                "external_transaction_update_upload_data_id";
        /**
         * Has no IF NOT EXISTS and no UNIQUE clause, so the same document id can appear in any
         * number of rows.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + COLUMN_DOCUMENT_ID_TO_REMOVE + " TEXT, "
                + COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID + " INTEGER);";

        /**
         * Holds two names, with the document id at 0.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_DOCUMENT_ID_TO_REMOVE,
                        COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID };
        /**
         * Adds _ID at 0, which puts the document id at 1 and the link column at 2.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_DOCUMENT_ID_TO_REMOVE,
                        COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID };

        /**
         * Builds three identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_DOCUMENT_ID_TO_REMOVE, COLUMN_DOCUMENT_ID_TO_REMOVE);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID,
                    COLUMN_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Stores one TEXT error message per row with a TEXT upload_id. Nothing makes upload_id unique,
     * so one upload can have any number of error rows, each with its own _id.
     */
    public static final class UploadErrorDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "upload_error";
        public static final String COLUMN_ERROR_MESSAGE     = "error_message";
        public static final String COLUMN_UPLOAD_ID         = "upload_id";
        /**
         * Expands to CREATE TABLE upload_error (_id INTEGER PRIMARY KEY, error_message TEXT,
         * upload_id TEXT);
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_ERROR_MESSAGE + " TEXT, "
                + COLUMN_UPLOAD_ID + " TEXT);";

        /**
         * Holds two names, with error_message at 0 and upload_id at 1.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_ERROR_MESSAGE, COLUMN_UPLOAD_ID };
        /**
         * Adds _ID at 0, which moves error_message to 1 and upload_id to 2.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_ERROR_MESSAGE, COLUMN_UPLOAD_ID };

        /**
         * Builds three identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_ERROR_MESSAGE, COLUMN_ERROR_MESSAGE);
            _projectionMap.put(COLUMN_UPLOAD_ID, COLUMN_UPLOAD_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Holds a single TEXT column. There is no UNIQUE constraint, so inserting the same id twice
     * gives two rows with different _id values.
     */
    public static final class ExternalTransactionIdsToRemoveDefinition implements BaseColumns {
        public static final String TABLE_NAME = "external_transaction_ids_to_remove";
        public static final String COLUMN_EXTERNAL_TRANSACTION_ID = "external_transaction_id";

        /**
         * Expands to CREATE TABLE external_transaction_ids_to_remove (_id INTEGER PRIMARY KEY,
         * external_transaction_id TEXT ); SQLite ignores the space before the closing bracket.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID
                + " INTEGER PRIMARY KEY, " + COLUMN_EXTERNAL_TRANSACTION_ID + " TEXT " + ");";

        /**
         * Holds one name, so a cursor built from it has exactly one column, at index 0.
         */
        public static final String[] FULL_PROJECTION = new String[] {
                COLUMN_EXTERNAL_TRANSACTION_ID };
        /**
         * Holds two names, with the id at index 1.
         */
        public static final String[] LIST_PROJECTION = new String[] { _ID,
                COLUMN_EXTERNAL_TRANSACTION_ID };

        /**
         * Builds two identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_ID, COLUMN_EXTERNAL_TRANSACTION_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Stores metadata per document: a TEXT document_id, a mime type, an INTEGER data size, a label
     * and an INTEGER has_thumbnail. SQLite has no boolean type, so the flag is held as an integer.
     */
    public static final class DocumentInfoDefinition implements BaseColumns {
        public static final String TABLE_NAME =
                "document_info";
        public static final String COLUMN_DOCUMENT_ID = "document_id";
        public static final String COLUMN_MIME_TYPE = "mime_type";
        public static final String COLUMN_DATA_SIZE = "data_size";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_HAS_THUMBNAIL = "has_thumbnail";
        /**
         * The SQL column name is exactly this string, which differs from the
         * external_transaction_id string used by two other tables. Hand-written SQL must spell it
         * as here. Changing the string affects only tables created afterwards, not a column
         * already on disk.
         */
        public static final String COLUMN_EXTERNAL_TRANSACTION_ID = "external_transacion_id";
        /**
         * data_size is INTEGER, which SQLite stores as a signed integer of up to 8 bytes, so a
         * size read into a Java int can overflow above 2147483647.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_DOCUMENT_ID + " TEXT, "
                + COLUMN_MIME_TYPE + " TEXT, " + COLUMN_DATA_SIZE + " INTEGER, "
                + COLUMN_LABEL + " TEXT, " + COLUMN_HAS_THUMBNAIL + " INTEGER, "
                + COLUMN_EXTERNAL_TRANSACTION_ID + " INTEGER);";

        /**
         * Holds six names, with data_size at index 2 and has_thumbnail at 4.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_DOCUMENT_ID, COLUMN_MIME_TYPE, COLUMN_DATA_SIZE, COLUMN_LABEL,
                        COLUMN_HAS_THUMBNAIL, COLUMN_EXTERNAL_TRANSACTION_ID };
        /**
         * Adds _ID at 0, which moves data_size to 3 and has_thumbnail to 5.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_DOCUMENT_ID, COLUMN_MIME_TYPE, COLUMN_DATA_SIZE,
                        COLUMN_LABEL, COLUMN_HAS_THUMBNAIL, COLUMN_EXTERNAL_TRANSACTION_ID };

        /**
         * Builds seven entries, one per table column.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_DOCUMENT_ID, COLUMN_DOCUMENT_ID);
            _projectionMap.put(COLUMN_MIME_TYPE, COLUMN_MIME_TYPE);
            _projectionMap.put(COLUMN_DATA_SIZE, COLUMN_DATA_SIZE);
            _projectionMap.put(COLUMN_LABEL, COLUMN_LABEL);
            _projectionMap.put(COLUMN_HAS_THUMBNAIL, COLUMN_HAS_THUMBNAIL);
            _projectionMap.put(COLUMN_EXTERNAL_TRANSACTION_ID, COLUMN_EXTERNAL_TRANSACTION_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Stores points grouped by an INTEGER segment_id, each with a TEXT time stamp, latitude and
     * longitude.
     */
    public static final class GPSTrackDefinition implements BaseColumns {
        public static final String TABLE_NAME               = "gps_track";
        public static final String COLUMN_SEGMENT_ID        = "segment_id";
        public static final String COLUMN_TIME_STAMP        = "time_stamp";
        /**
         * Coordinates have TEXT affinity, so a double bound here is stored as its text form and
         * comparisons are by string: "10.5" sorts before "9.1" because '1' < '9'. Numeric range
         * checks in SQL need CAST(latitude AS REAL).
         */
        public static final String COLUMN_LATITUDE          = "latitude";
        public static final String COLUMN_LONGITUDE         = "longitude";

        /**
         * Expands to CREATE TABLE gps_track (_id INTEGER PRIMARY KEY, segment_id INTEGER,
         * time_stamp TEXT, latitude TEXT, longitude TEXT); the last statement in
         * EXPENSES_TABLES_CREATE.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_SEGMENT_ID + " INTEGER, "
                + COLUMN_TIME_STAMP + " TEXT, " + COLUMN_LATITUDE + " TEXT, "
                + COLUMN_LONGITUDE + " TEXT);";

        /**
         * Holds four names, with latitude at 2 and longitude at 3.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_SEGMENT_ID, COLUMN_TIME_STAMP,
                        COLUMN_LATITUDE, COLUMN_LONGITUDE };
        /**
         * Adds _ID at 0, which puts latitude at 3 and longitude at 4.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_SEGMENT_ID, COLUMN_TIME_STAMP,
                        COLUMN_LATITUDE, COLUMN_LONGITUDE };

        /**
         * Builds five identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_SEGMENT_ID, COLUMN_SEGMENT_ID);
            _projectionMap.put(COLUMN_TIME_STAMP, COLUMN_TIME_STAMP);
            _projectionMap.put(COLUMN_LATITUDE, COLUMN_LATITUDE);
            _projectionMap.put(COLUMN_LONGITUDE, COLUMN_LONGITUDE);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();

    }

    /**
     * Keeps a JSON response as TEXT, together with an INTEGER internal_id, a TEXT receipt_id and a
     * TEXT user_id.
     */
    public static final class URRSReceiptResponse implements BaseColumns {
        public static final String TABLE_NAME               = "urrs_receipt_response";
        public static final String COLUMN_INTERNAL_ID       = "internal_id";
        public static final String COLUMN_RECEIPT_ID        = "receipt_id";
        public static final String COLUMN_JSON_RESPONSE     = "json_response";
        public static final String COLUMN_USER_ID           = "user_id";

        /**
         * IF NOT EXISTS turns the statement into a no-op when the table exists, but it checks only
         * the table name. If a column is added here later, an existing table keeps its old
         * columns, and queries naming the new one fail with a no-such-column error.
         */
        public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID
                + " INTEGER PRIMARY KEY, " + COLUMN_INTERNAL_ID + " INTEGER, "
                + COLUMN_RECEIPT_ID + " TEXT, " + COLUMN_JSON_RESPONSE + " TEXT, "
                + COLUMN_USER_ID + " TEXT);";

        /**
         * Holds four names, with json_response at index 2.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] {COLUMN_INTERNAL_ID, COLUMN_RECEIPT_ID, COLUMN_JSON_RESPONSE,
                        COLUMN_USER_ID };
        /**
         * Adds _ID at 0, which moves json_response to 3 and user_id to 4.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_INTERNAL_ID, COLUMN_RECEIPT_ID, COLUMN_JSON_RESPONSE,
                        COLUMN_USER_ID };

        /**
         * Builds five identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_INTERNAL_ID, COLUMN_INTERNAL_ID);
            _projectionMap.put(COLUMN_RECEIPT_ID, COLUMN_RECEIPT_ID);
            _projectionMap.put(COLUMN_JSON_RESPONSE, COLUMN_JSON_RESPONSE);
            _projectionMap.put(COLUMN_USER_ID, COLUMN_USER_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * AUTOINCREMENT makes SQLite hand out ids larger than any id ever used in the table, and it
     * keeps the counter in the internal sqlite_sequence table. With a plain INTEGER PRIMARY KEY,
     * as in the first group, deleting row 7 of 7 lets the next insert reuse 7; here the next
     * insert gets 8.
     */
    public static final class URRSStatusDefinition implements BaseColumns {
        public static final String TABLE_NAME               = "urrs_status";
        public static final String COLUMN_INTERNAL_ID = "internal_id";
        public static final String COLUMN_STATUS = "status";

        /**
         * Expands to CREATE TABLE IF NOT EXISTS urrs_status (_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, internal_id INTEGER, status INTEGER);
         */
        public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_INTERNAL_ID
                + " INTEGER, " + COLUMN_STATUS + " INTEGER" + ");";

        /**
         * Holds two names, with internal_id at 0 and status at 1.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] {COLUMN_INTERNAL_ID, COLUMN_STATUS };
        /**
         * Adds _ID at 0, which shifts the two columns to 1 and 2.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_INTERNAL_ID, COLUMN_STATUS };

        /**
         * Builds three identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_INTERNAL_ID, COLUMN_INTERNAL_ID);
            _projectionMap.put(COLUMN_STATUS, COLUMN_STATUS);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * The constant COLUMN_URRS_TRANSACTION_BASE_ID names the SQL column
     * external_transaction_base_id, the same string used in recorded_data and
     * external_transaction_upload_data. A join of these tables needs table-qualified names to tell
     * the columns apart.
     */
    public static final class URRSTransactionUploadDataDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "urrs_transaction_upload_data";
        public static final String COLUMN_UPLOAD_ID = "upload_id";
        public static final String COLUMN_URRS_TRANSACTION_BASE_ID =
                "external_transaction_base_id";
        public static final String COLUMN_RECEIPT_RESPONSE_ID = "receipt_response_id";
        public static final String COLUMN_USER_ID = "user_id";

        /**
         * Uses AUTOINCREMENT without IF NOT EXISTS, unlike three of the other four URRS
         * statements, so it fails if the table is already present.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_UPLOAD_ID + " TEXT, "
                + COLUMN_URRS_TRANSACTION_BASE_ID + " INTEGER, "
                + COLUMN_RECEIPT_RESPONSE_ID + " TEXT, "
                + COLUMN_USER_ID + " TEXT);";

        /**
         * Holds four names, with receipt_response_id at index 2.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_UPLOAD_ID, COLUMN_URRS_TRANSACTION_BASE_ID,
                        COLUMN_RECEIPT_RESPONSE_ID, COLUMN_USER_ID };
        /**
         * Adds _ID at 0, which puts receipt_response_id at 3 and user_id at 4.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_UPLOAD_ID, COLUMN_URRS_TRANSACTION_BASE_ID,
                        COLUMN_RECEIPT_RESPONSE_ID, COLUMN_USER_ID };

        /**
         * Builds five identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_UPLOAD_ID, COLUMN_UPLOAD_ID);
            _projectionMap.put(COLUMN_URRS_TRANSACTION_BASE_ID, COLUMN_URRS_TRANSACTION_BASE_ID);
            _projectionMap.put(COLUMN_RECEIPT_RESPONSE_ID, COLUMN_RECEIPT_RESPONSE_ID);
            _projectionMap.put(COLUMN_USER_ID, COLUMN_USER_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Has the same file columns as document_upload, but links rows through a TEXT
     * receipt_response_id and a TEXT user_id instead of an INTEGER id. Both projections include
     * file_content, so each row's stored content is loaded with every query made with them.
     */
    public static final class URRSDocumentDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "urrs_document";
        public static final String COLUMN_FILE_NAME = "file_name";
        public static final String COLUMN_FILE_CONTENT = "file_content";
        public static final String COLUMN_FILE_PATH = "file_path";
        public static final String COLUMN_RECEIPT_RESPONSE_ID = "receipt_response_id";
        public static final String COLUMN_USER_ID = "user_id";

        /**
         * Uses IF NOT EXISTS and AUTOINCREMENT, so ids here are never reused after deletes, and
         * rerunning the statement leaves an existing table as it is.
         */
        public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_FILE_NAME + " TEXT, "
                + COLUMN_FILE_CONTENT + " TEXT, "
                + COLUMN_FILE_PATH + " TEXT, "
                + COLUMN_RECEIPT_RESPONSE_ID + " TEXT, "
                + COLUMN_USER_ID + " TEXT);";

        /**
         * Holds five names, with file_content at index 1 and user_id at 4.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_FILE_NAME, COLUMN_FILE_CONTENT,
                        COLUMN_FILE_PATH, COLUMN_RECEIPT_RESPONSE_ID, COLUMN_USER_ID };
        /**
         * Adds _ID at 0, which moves file_content to 2 and user_id to 5.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_FILE_NAME, COLUMN_FILE_CONTENT, COLUMN_FILE_PATH,
                        COLUMN_RECEIPT_RESPONSE_ID, COLUMN_USER_ID };

        /**
         * Builds six identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_FILE_NAME, COLUMN_FILE_NAME);
            _projectionMap.put(COLUMN_FILE_CONTENT, COLUMN_FILE_CONTENT);
            _projectionMap.put(COLUMN_FILE_PATH, COLUMN_FILE_PATH);
            _projectionMap.put(COLUMN_RECEIPT_RESPONSE_ID,
                    COLUMN_RECEIPT_RESPONSE_ID);
            _projectionMap.put(COLUMN_USER_ID, COLUMN_USER_ID);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Stores a TEXT value, an INTEGER type and a REAL confidence per row, with no uniqueness on
     * receipt_response_id, so several rows can share one.
     */
    public static final class URRSSuggestionDefinition implements BaseColumns {
        public static final String TABLE_NAME               =
                "urrs_suggestion";
        public static final String COLUMN_RECEIPT_RESPONSE_ID = "receipt_response_id";
        public static final String COLUMN_VALUE = "value";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_CONFIDENCE = "confidence";

        /**
         * Has no IF NOT EXISTS, and it is the last entry of the URRS group below.
         */
        public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + COLUMN_RECEIPT_RESPONSE_ID + " TEXT, "
                + COLUMN_VALUE + " TEXT, "
                + COLUMN_TYPE + " INTEGER, "
                + COLUMN_CONFIDENCE + " REAL);";

        /**
         * Holds four names, with confidence at index 3.
         */
        public static final String[] FULL_PROJECTION  =
                new String[] { COLUMN_RECEIPT_RESPONSE_ID, COLUMN_VALUE,
                        COLUMN_TYPE, COLUMN_CONFIDENCE };
        /**
         * Adds _ID at 0, which puts confidence at 4.
         */
        public static final String[] LIST_PROJECTION  =
                new String[] { _ID, COLUMN_RECEIPT_RESPONSE_ID, COLUMN_VALUE,
                        COLUMN_TYPE, COLUMN_CONFIDENCE };

        /**
         * Builds five identity entries.
         */
        private static HashMap<String, String> createProjectionMap() {
            HashMap<String, String> _projectionMap = new HashMap<>();
            _projectionMap.put(_ID, _ID);
            _projectionMap.put(COLUMN_RECEIPT_RESPONSE_ID, COLUMN_RECEIPT_RESPONSE_ID);
            _projectionMap.put(COLUMN_VALUE, COLUMN_VALUE);
            _projectionMap.put(COLUMN_TYPE, COLUMN_TYPE);
            _projectionMap.put(COLUMN_CONFIDENCE, COLUMN_CONFIDENCE);
            return _projectionMap;
        }

        public static HashMap<String, String> projectionMap = createProjectionMap();
    }

    /**
     * Holds ten statements, one per core table, none with IF NOT EXISTS. Run in order against a
     * database that already has these tables, the first one, recorded_data, fails, and a loop that
     * stops at the first error runs none of the rest. With no foreign keys, the order does not
     * matter to SQLite.
     */
    public static final String[] EXPENSES_TABLES_CREATE = {
            RecordedDataDefinition.TABLE_CREATE,
            ExternalTransactionBaseDefinition.TABLE_CREATE,
            ExternalTransactionUploadDataDefinition.TABLE_CREATE,
            DocumentUploadDefinition.TABLE_CREATE,
            ExternalTransactionUpdateUploadDataDefinition.TABLE_CREATE,
            DocumentIdToRemoveDefinition.TABLE_CREATE,
            UploadErrorDefinition.TABLE_CREATE,
            ExternalTransactionIdsToRemoveDefinition.TABLE_CREATE,
            DocumentInfoDefinition.TABLE_CREATE,
            GPSTrackDefinition.TABLE_CREATE
    };
    /**
     * Holds five statements. On a database that already has all five tables, the first three are
     * no-ops because of IF NOT EXISTS, and the fourth, urrs_transaction_upload_data, fails, so a
     * loop that stops at the first error never runs the fifth.
     */
    public static final String[] EXPENSES_URRS_TABLES_CREATE = {
            URRSDocumentDefinition.TABLE_CREATE,
            URRSReceiptResponse.TABLE_CREATE,
            URRSStatusDefinition.TABLE_CREATE,
            URRSTransactionUploadDataDefinition.TABLE_CREATE,
            URRSSuggestionDefinition.TABLE_CREATE
    };
}
