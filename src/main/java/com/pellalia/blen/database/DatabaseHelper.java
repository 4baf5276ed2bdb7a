/*
 * Stores lock keys, the credentials attached to each key and a de-duplicated list of trace strings
 * in one SQLite database, through an Android SQLiteOpenHelper that creates three tables on first
 * open. The add methods for keys and credentials first read the existing rows. They then either
 * insert a new row or copy the new values onto the found model and pass it to the matching update
 * method. Every public method opens the writable database, runs its query and closes the
 * connection before returning, so a method that calls another does so strictly one after the
 * other. Rows are read back by column position, so the column order in onCreate and the cursor
 * indexes in the read loops must change together.
 */
package com.pellalia.blen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pellalia.nprotocol.NProtocolEnums;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "BLEN_DATABASE";

    // Table names
    private static final String TABLE_KEY = "BLEN_KEY";      // Key Table Name
    private static final String TABLE_CREDENTIAL = "BLEN_CREDENTIAL";      // Credential Table Name
    private static final String TABLE_TRACE = "BLEN_TRACE";      // Trace Table Name

    // Shared primary key column name
    private static final String ID = "ID";

    // Key Table Columns names
    private static final String key_type = "key_type";

    /**
     * Column names of the key table; their order in the CREATE statement, not their order in this
     * list, fixes the cursor positions used by the read methods.
     */
    private static final String key_key_id = "key_id";
    private static final String key_bridge_bdaddr = "bridge_bdaddr";
    private static final String key_counter_keys = "counter_keys";
    private static final String key_extra_int1 = "extra_int1";
    private static final String key_extra_int2 = "extra_int2";
    private static final String key_extra_int3 = "extra_int3";
    private static final String key_extra_string1 = "extra_string1";
    private static final String key_extra_string2 = "extra_string2";
    private static final String key_extra_string3 = "extra_string3";
    private static final String key_key_index = "key_index";
    private static final String key_key_img = "key_img";
    private static final String key_lock_info = "lock_info";
    private static final String key_lock_name = "lock_name";
    private static final String key_lock_name_desc = "lock_name_desc";
    private static final String key_master_code = "master_code";
    private static final String key_master_verified = "master_verified";
    private static final String key_module_bdaddr = "module_bdaddr";
    private static final String key_reg_count = "reg_count";
    private static final String key_reg_time = "reg_time";
    private static final String key_latitude = "latitude";
    private static final String key_longitude = "longitude";
    private static final String key_radius = "radius";
    private static final String key_moduleAddress = "moduleAddress";

    /**
     * Credential table columns; several names equal key table names such as extra_int1, which is
     * harmless because each table has its own columns.
     */
    private static final String cd_credential_data = "credential_data";
    private static final String cd_credential_type = "credential_type";
    private static final String cd_extra_int1 = "extra_int1";
    private static final String cd_extra_int2 = "extra_int2";
    private static final String cd_extra_string1 = "extra_string1";
    private static final String cd_extra_string2 = "extra_string2";
    private static final String cd_key_id = "key_id";
    private static final String cd_slot_number = "slot_number";
    private static final String cd_user_img = "user_img";
    private static final String cd_user_name = "user_name";

    /**
     * Trace rows use TRACE_ID rather than the shared ID constant as primary key, and getAllTrace
     * orders newest first by it.
     */
    private static final String TRACE_ID = "id";
    private static final String TRACE_DATA = "trace_data";

    /**
     * Uses the fixed database name and version; the other constructors let the caller pick the
     * file name, cursor factory, version and error handler, while onCreate still builds the same
     * three tables.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes cursor positions: ID is 0, key_id 1 and so on through key_type
        // at 24, which is exactly how getAllKeys and the getKey methods read each row. Inserting a
        // column anywhere but the end shifts every later index.
        String CREATE_KEY_TABLE = "CREATE TABLE " + TABLE_KEY + "("
                + ID +" INTEGER PRIMARY KEY AUTOINCREMENT," + key_key_id +" TEXT," + key_bridge_bdaddr +" TEXT," + key_counter_keys +" TEXT," + key_extra_int1
                +" INTEGER," + key_extra_int2 +" INTEGER," + key_extra_int3 +" INTEGER," + key_extra_string1 +" TEXT," + key_extra_string2
                +" TEXT," + key_extra_string3 +" TEXT,"+ key_key_index +" INTEGER,"+ key_key_img +" BLOB,"+ key_lock_info +" TEXT,"+ key_lock_name  +" TEXT,"+ key_lock_name_desc  +" TEXT,"+ key_master_code
                +" TEXT,"+ key_master_verified  +" INTEGER,"+ key_module_bdaddr  +" TEXT,"+ key_reg_count  +" INTEGER,"+ key_reg_time +" TEXT,"+ key_latitude +" TEXT,"+ key_longitude +" TEXT,"+ key_radius
                +" INTEGER,"+ key_moduleAddress  +" TEXT,"+ key_type +" TEXT"+ ")";

        db.execSQL(CREATE_KEY_TABLE);


        // Credential rows read back as ID 0, credential_data 1, credential_type 2, extra_int1 3,
        // extra_int2 4, extra_string1 5, extra_string2 6, key_id 7, slot_number 8, user_img 9,
        // user_name 10.
        String CREATE_CREDENTIAL_TABLE = "CREATE TABLE " + TABLE_CREDENTIAL + "("
                + ID +" INTEGER PRIMARY KEY AUTOINCREMENT," + cd_credential_data +" TEXT," + cd_credential_type
                +" INTEGER," + cd_extra_int1 +" INTEGER," + cd_extra_int2 +" INTEGER," + cd_extra_string1 +" TEXT," + cd_extra_string2
                +" TEXT," + cd_key_id +" TEXT,"+ cd_slot_number +" INTEGER,"+ cd_user_img +" BLOB,"+ cd_user_name +" TEXT"+ ")";

        db.execSQL(CREATE_CREDENTIAL_TABLE);


        // AUTOINCREMENT ids start at 1 and never reuse a deleted value, so ordering by id
        // descending lists traces newest first and addTrace can use 0 to mean already stored.
        String CREATE_TRACE_TABLE = "CREATE TABLE " + TABLE_TRACE + "("
                + TRACE_ID +" INTEGER PRIMARY KEY AUTOINCREMENT," + TRACE_DATA +" TEXT"+ ")";

        db.execSQL(CREATE_TRACE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

  /**************************************
     Following methods are for Key Table
   ***************************************/

    // Adding new Key, or updating the stored one with the same module address
    public long addKey(KeyModel key) {

        // Loads every stored key to find one whose module_bdaddr matches ignoring case; since keys
        // come ordered by reg_time descending, the most recently registered match wins if several
        // exist.
        ArrayList<KeyModel> keys = getAllKeys();
        boolean exist = false;
        KeyModel existKey = null;
        if (keys != null && keys.size() > 0) {
            for (KeyModel model : keys) {
                if(model.module_bdaddr.equalsIgnoreCase(key.module_bdaddr)){
                    exist=true;
                    existKey = model;
                    break;
                }
            }
        }
        // New key path: reg_time is set here from the current clock rather than taken from the
        // model. The yyyy/MM/dd HH:mm:ss form has zero-padded, 24-hour fields from year down to
        // second, so text order equals time order for the sort in getAllKeys.
        if (!exist) {
            Date date = new Date();
            SimpleDateFormat strDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String formattedDate = strDateFormat.format(date);

            ContentValues values = new ContentValues();
            values.put(key_key_id, key.key_id);
            values.put(key_bridge_bdaddr, key.bridge_bdaddr);
            values.put(key_counter_keys, key.counter_keys);
            values.put(key_extra_int1, key.extra_int1);
            values.put(key_extra_int2, key.extra_int2);
            values.put(key_extra_int3, key.extra_int3);
            values.put(key_extra_string1, key.extra_string1);
            values.put(key_extra_string2, key.extra_string2);
            values.put(key_extra_string3, key.extra_string3);
            values.put(key_key_index, key.key_index);
            values.put(key_key_img, key.key_img);
            values.put(key_lock_info, key.lock_info);
            values.put(key_lock_name, key.lock_name);
            values.put(key_lock_name_desc, key.lock_name_desc);
            values.put(key_master_code, key.master_code);
            values.put(key_master_verified, key.master_verified);
            values.put(key_module_bdaddr, key.module_bdaddr);
            values.put(key_reg_count, key.reg_count);
            values.put(key_reg_time, formattedDate);
            values.put(key_latitude, key.latitude);
            values.put(key_longitude, key.longitude);
            values.put(key_radius, key.radius);
            values.put(key_moduleAddress, key.moduleAddress);
            values.put(key_type, key.key_type);

            // Returns the new row ID, or -1 if SQLite rejects the insert.
            SQLiteDatabase db = this.getWritableDatabase();
            // Inserting Row
            long i = db.insert(TABLE_KEY, null, values);
            db.close(); // Closing database connection
            return i;
        }else{
            // Existing key path: values are copied onto the stored model, which keeps its own ID
            // and key_id, because updateKey finds the row by key_id. Unlike the insert path,
            // reg_time comes from the passed model, and the return value is the count of updated
            // rows rather than a row ID.
            existKey.bridge_bdaddr = key.bridge_bdaddr;
            existKey.counter_keys = key.counter_keys;
            existKey.extra_int1 = key.extra_int1;
            existKey.extra_int2 = key.extra_int2;
            existKey.extra_int3 = key.extra_int3;
            existKey.extra_string1 = key.extra_string1;
            existKey.extra_string2 = key.extra_string2;
            existKey.extra_string3 = key.extra_string3;
            existKey.key_index = key.key_index;
            existKey.key_img = key.key_img;
            existKey.lock_info = key.lock_info;
            existKey.lock_name = key.lock_name;
            existKey.lock_name_desc = key.lock_name_desc;
            existKey.master_code = key.master_code;
            existKey.master_verified = key.master_verified;
            existKey.module_bdaddr = key.module_bdaddr;
            existKey.reg_count = key.reg_count;
            existKey.reg_time = key.reg_time;
            existKey.latitude = key.latitude;
            existKey.longitude = key.longitude;
            existKey.radius = key.radius;
            existKey.moduleAddress = key.moduleAddress;
            existKey.key_type = key.key_type;
            return this.updateKey(existKey);
        }
    }

    // Getting All Keys
    public ArrayList<KeyModel> getAllKeys() {
        // Reads every key row into a new list, newest reg_time first; an empty table gives an
        // empty list, never null.
        ArrayList<KeyModel> keyList = new ArrayList<KeyModel>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_KEY+" order by "+key_reg_time+" desc";

        // The writable handle is opened even for this read and closed before returning, so callers
        // such as addKey receive a list of models detached from the database.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                KeyModel contact = new KeyModel();
                // Positions 0 to 24 follow the CREATE TABLE order in onCreate.
                contact.ID = cursor.getInt(0);
                contact.key_id = cursor.getString(1);
                contact.bridge_bdaddr = cursor.getString(2);
                contact.counter_keys = cursor.getString(3);
                contact.extra_int1 = cursor.getInt(4);
                contact.extra_int2 = cursor.getInt(5);
                contact.extra_int3 = cursor.getInt(6);
                contact.extra_string1 = cursor.getString(7);
                contact.extra_string2 = cursor.getString(8);
                contact.extra_string3 = cursor.getString(9);
                contact.key_index = cursor.getInt(10);
                contact.key_img = cursor.getBlob(11);
                contact.lock_info = cursor.getString(12);
                contact.lock_name = cursor.getString(13);
                contact.lock_name_desc = cursor.getString(14);
                contact.master_code = cursor.getString(15);
                // master_verified is stored as an integer, and only the value 1 reads back as
                // true.
                contact.master_verified = cursor.getInt(16) == 1;
                contact.module_bdaddr = cursor.getString(17);
                contact.reg_count = cursor.getInt(18);
                contact.reg_time = cursor.getString(19);
                contact.latitude = cursor.getString(20);
                contact.longitude = cursor.getString(21);
                contact.radius = cursor.getInt(22);
                contact.moduleAddress = cursor.getString(23);
                contact.key_type = cursor.getString(24);

                // Adding contact to list
                keyList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return key list
        return keyList;
    }

    // Getting single key
    public KeyModel getKey(String module_bdaddr) {
        // Returns the first row whose module_bdaddr equals the argument, or null if none. The SQL
        // equality here is case-sensitive, unlike the equalsIgnoreCase match in addKey, so an
        // address differing only in letter case is found by addKey but not here.
        KeyModel contact = null;
        String selectQuery = "SELECT  * FROM " + TABLE_KEY+" where "+key_module_bdaddr+"=?";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null address into the text null, so the query then looks for that
        // literal rather than for a NULL column.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(module_bdaddr)});
        if (cursor.moveToFirst()) {
            contact = new KeyModel();

            contact.ID = cursor.getInt(0);
            contact.key_id = cursor.getString(1);
            contact.bridge_bdaddr = cursor.getString(2);
            contact.counter_keys = cursor.getString(3);
            contact.extra_int1 = cursor.getInt(4);
            contact.extra_int2 = cursor.getInt(5);
            contact.extra_int3 = cursor.getInt(6);
            contact.extra_string1 = cursor.getString(7);
            contact.extra_string2 = cursor.getString(8);
            contact.extra_string3 = cursor.getString(9);
            contact.key_index = cursor.getInt(10);
            contact.key_img = cursor.getBlob(11);
            contact.lock_info = cursor.getString(12);
            contact.lock_name = cursor.getString(13);
            contact.lock_name_desc = cursor.getString(14);
            contact.master_code = cursor.getString(15);
            contact.master_verified = cursor.getInt(16) == 1;
            contact.module_bdaddr = cursor.getString(17);
            contact.reg_count = cursor.getInt(18);
            contact.reg_time = cursor.getString(19);
            contact.latitude = cursor.getString(20);
            contact.longitude = cursor.getString(21);
            contact.radius = cursor.getInt(22);
            contact.moduleAddress = cursor.getString(23);
            contact.key_type = cursor.getString(24);
        }
        cursor.close();
        db.close();
        return contact;
    }

    // Getting single key by its index
    public KeyModel getKeyWithIndex(int key_index) {
        KeyModel contact = null;
        // The index is an int concatenated into the SQL text; if several rows share it, only the
        // first row SQLite returns is mapped, with no defined order.
        String selectQuery = "SELECT  * FROM " + TABLE_KEY+" where "+key_key_index+"="+key_index;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            contact = new KeyModel();

            contact.ID = cursor.getInt(0);
            contact.key_id = cursor.getString(1);
            contact.bridge_bdaddr = cursor.getString(2);
            contact.counter_keys = cursor.getString(3);
            contact.extra_int1 = cursor.getInt(4);
            contact.extra_int2 = cursor.getInt(5);
            contact.extra_int3 = cursor.getInt(6);
            contact.extra_string1 = cursor.getString(7);
            contact.extra_string2 = cursor.getString(8);
            contact.extra_string3 = cursor.getString(9);
            contact.key_index = cursor.getInt(10);
            contact.key_img = cursor.getBlob(11);
            contact.lock_info = cursor.getString(12);
            contact.lock_name = cursor.getString(13);
            contact.lock_name_desc = cursor.getString(14);
            contact.master_code = cursor.getString(15);
            contact.master_verified = cursor.getInt(16) == 1;
            contact.module_bdaddr = cursor.getString(17);
            contact.reg_count = cursor.getInt(18);
            contact.reg_time = cursor.getString(19);
            contact.latitude = cursor.getString(20);
            contact.longitude = cursor.getString(21);
            contact.radius = cursor.getInt(22);
            contact.moduleAddress = cursor.getString(23);
            contact.key_type = cursor.getString(24);
        }
        cursor.close();
        db.close();
        return contact;
    }

    // Getting first key matching all the given non-null extra values
    public KeyModel getKey(String key_extra_string1, String key_extra_string2, String key_extra_string3, Integer key_extra_int1 , Integer key_extra_int2, Integer key_extra_int3){
        KeyModel contact = null;

        // Builds an AND filter from only the non-null arguments. For example, extra_string1 A and
        // extra_int2 5 give extra_string1=? AND extra_int2=? with arguments A and 5, in whatever
        // order the HashMap yields. With no filters the query selects every row and the first one
        // is returned.
        String whereClouse = "";
        ArrayList<String> whereArgs = new ArrayList<>();

        // The parameters share names with the column constants, so the DatabaseHelper prefix is
        // needed to use the column name as the map key instead of the argument value.
        HashMap<String, Object> map = new HashMap<>();
        if (key_extra_string1 != null) {
            map.put(DatabaseHelper.key_extra_string1,key_extra_string1);
        }
        if (key_extra_string2 != null) {
            map.put(DatabaseHelper.key_extra_string2,key_extra_string2);
        }
        if (key_extra_string3 != null) {
            map.put(DatabaseHelper.key_extra_string3,key_extra_string3);
        }
        if (key_extra_int1 != null) {
            map.put(DatabaseHelper.key_extra_int1,key_extra_int1);
        }
        if (key_extra_int2 != null) {
            map.put(DatabaseHelper.key_extra_int2,key_extra_int2);
        }
        if (key_extra_int3 != null) {
            map.put(DatabaseHelper.key_extra_int3,key_extra_int3);
        }

        String selectQuery;

        if(map.size()<1){
            selectQuery = "SELECT  * FROM " + TABLE_KEY;
        }else {
            Set<String> keys = map.keySet();

            // Clause text and argument list are appended in the same loop, so each placeholder
            // lines up with its value whatever the map order.
            for (String k : keys) {
                if(whereClouse.isEmpty()){
                    whereClouse = k+"=?";
                }else{
                    whereClouse += " AND "+k+"=?";
                }
                // Integer filters are bound as text; SQLite applies numeric affinity to the bound
                // value when comparing it with the INTEGER-typed extra_int columns, so 5 matches a
                // stored 5.
                whereArgs.add(String.valueOf(map.get(k)));
            }

            selectQuery = "SELECT  * FROM " + TABLE_KEY + " where " + whereClouse;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, whereArgs.toArray(new String[0]));
        // Only the first matching row is mapped; null means nothing matched.
        if (cursor.moveToFirst()) {
            contact = new KeyModel();

            contact.ID = cursor.getInt(0);
            contact.key_id = cursor.getString(1);
            contact.bridge_bdaddr = cursor.getString(2);
            contact.counter_keys = cursor.getString(3);
            contact.extra_int1 = cursor.getInt(4);
            contact.extra_int2 = cursor.getInt(5);
            contact.extra_int3 = cursor.getInt(6);
            contact.extra_string1 = cursor.getString(7);
            contact.extra_string2 = cursor.getString(8);
            contact.extra_string3 = cursor.getString(9);
            contact.key_index = cursor.getInt(10);
            contact.key_img = cursor.getBlob(11);
            contact.lock_info = cursor.getString(12);
            contact.lock_name = cursor.getString(13);
            contact.lock_name_desc = cursor.getString(14);
            contact.master_code = cursor.getString(15);
            contact.master_verified = cursor.getInt(16) == 1;
            contact.module_bdaddr = cursor.getString(17);
            contact.reg_count = cursor.getInt(18);
            contact.reg_time = cursor.getString(19);
            contact.latitude = cursor.getString(20);
            contact.longitude = cursor.getString(21);
            contact.radius = cursor.getInt(22);
            contact.moduleAddress = cursor.getString(23);
            contact.key_type = cursor.getString(24);
        }
        cursor.close();
        db.close();

         return contact;
    }

    // Getting keys Count
    public int getKeysCount() {
        // COUNT(*) always yields exactly one row, holding 0 for an empty table.
        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_KEY;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
         if (cursor.moveToFirst()) {
             count = cursor.getInt(0);
         }
        cursor.close();
        db.close();
        return count;
    }

    // Updating single key
    public int updateKey(KeyModel key) {
        // Rewrites every column except ID and key_id on all rows whose key_id equals key.key_id,
        // and returns how many rows changed, 0 if none; the model's ID is not used to pick the
        // row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(key_bridge_bdaddr, key.bridge_bdaddr);
        values.put(key_counter_keys, key.counter_keys);
        values.put(key_extra_int1, key.extra_int1);
        values.put(key_extra_int2, key.extra_int2);
        values.put(key_extra_int3, key.extra_int3);
        values.put(key_extra_string1, key.extra_string1);
        values.put(key_extra_string2, key.extra_string2);
        values.put(key_extra_string3, key.extra_string3);
        values.put(key_key_index, key.key_index);
        values.put(key_key_img, key.key_img);
        values.put(key_lock_info, key.lock_info);
        values.put(key_lock_name, key.lock_name);
        values.put(key_lock_name_desc, key.lock_name_desc);
        values.put(key_master_code, key.master_code);
        // The boolean is stored as 1 or 0, matching the == 1 test in the read methods.
        values.put(key_master_verified, key.master_verified);
        values.put(key_module_bdaddr, key.module_bdaddr);
        values.put(key_reg_count, key.reg_count);
        values.put(key_reg_time, key.reg_time);
        values.put(key_latitude, key.latitude);
        values.put(key_longitude, key.longitude);
        values.put(key_radius, key.radius);
        values.put(key_moduleAddress, key.moduleAddress);
        values.put(key_type, key.key_type);

        // updating row
        int i = db.update(TABLE_KEY, values, key_key_id+" =?", new String[]{String.valueOf(key.key_id)});
        db.close();
        return i;
    }

    /**
     * Changes only counter_keys for rows with the key's key_id, leaving the other columns and
     * reg_time untouched; execSQL gives no row count, so a key_id with no row passes silently.
     */
    public void updateKeyCounter(KeyModel key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String upd = "UPDATE "+TABLE_KEY+" SET "+ key_counter_keys +"=? WHERE "+ key_key_id +"=?;";
        // Both values go through String.valueOf, so a null counter becomes the text null rather
        // than SQL NULL.
        db.execSQL(upd, new Object[]{String.valueOf(key.counter_keys), String.valueOf(key.key_id)});
        db.close();
    }

    // Deleting single key
    public int deleteKey(KeyModel key) {
        // Deletes by the primary key ID, so the model needs the ID set by a read method; the
        // result is 1 if the row was removed and 0 if no row has that ID.
        SQLiteDatabase db = this.getWritableDatabase();
        int i = db.delete(TABLE_KEY, ID + "=?",
                new String[]{String.valueOf(key.ID)});
        db.close();
        return i;
    }

    /**
     * Returns a partial model holding only the highest key_index and the key_id from a row that
     * has it; SQLite takes the bare key_id column from the row where max() was found.
     */
    public KeyModel getMaxKeyIndexKey() {
        KeyModel contact = null;
        String selectQuery = "SELECT  max("+key_key_index+") as maxIndex, "+key_key_id + "  FROM " + TABLE_KEY;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An aggregate query returns one row even on an empty table, with both values NULL, so
        // this method returns a non-null model then too, and callers cannot test for null to
        // detect no keys.
        if (cursor.moveToFirst()) {
            contact = new KeyModel();

            contact.key_index = cursor.getInt(0);
            contact.key_id = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return contact;
    }

    /**************************************
    Following methods are for Credentials Table
     ***************************************/

    // Adding new credential, or updating the stored one with the same key and slot
    public long addCredential(Credential credential) {

        // Only credentials of the same key and type are loaded, so a stored row counts as the same
        // credential when slot_number also matches; the effective identity is key, type and slot.
        ArrayList<Credential> credentials = getAllCredentialsWithCredentialType(credential.key_id,credential.credential_type);
        boolean exist = false;
        Credential existCri = null;
        if (credentials != null && credentials.size() > 0) {
            for (Credential cri : credentials) {
                // TextUtils.equals also accepts two null key IDs without throwing.
                if(TextUtils.equals(cri.key_id, credential.key_id) && cri.slot_number == credential.slot_number){
                    exist=true;
                    existCri = cri;
                    break;
                }
            }
        }

        // Insert path returns the new row ID, or -1 on failure.
        if (!exist) {

            ContentValues values = new ContentValues();
            values.put(cd_credential_data, credential.credential_data);
            values.put(cd_credential_type, credential.credential_type);
            values.put(cd_extra_int1, credential.extra_int1);
            values.put(cd_extra_int2, credential.extra_int2);
            values.put(cd_extra_string1, credential.extra_string1);
            values.put(cd_extra_string2, credential.extra_string2);
            values.put(cd_key_id, credential.key_id);
            values.put(cd_slot_number, credential.slot_number);
            values.put(cd_user_img, credential.user_img);
            values.put(cd_user_name, credential.user_name);

            SQLiteDatabase db = this.getWritableDatabase();
            // Inserting Row
            long i = db.insert(TABLE_CREDENTIAL, null, values);
            db.close(); // Closing database connection
            return i;
        }else{
            // Update path keeps the stored ID, which updateCredential uses to find the row, and
            // the stored key_id; it returns the changed row count widened to long.
            existCri.credential_data = credential.credential_data;
            existCri.credential_type = credential.credential_type;
            existCri.extra_int1 = credential.extra_int1;
            existCri.extra_int2 = credential.extra_int2;
            existCri.extra_string1 = credential.extra_string1;
            existCri.extra_string2 = credential.extra_string2;
            existCri.slot_number = credential.slot_number;
            existCri.user_img = credential.user_img;
            existCri.user_name = credential.user_name;

            return this.updateCredential(existCri);
        }
    }
    // Updating single credential
    public long updateCredential(Credential credential) {
        // Writes every column except ID, including key_id, onto the row with the model's ID and
        // returns the number of rows changed, 0 or 1.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(cd_credential_data, credential.credential_data);
        values.put(cd_credential_type, credential.credential_type);
        values.put(cd_extra_int1, credential.extra_int1);
        values.put(cd_extra_int2, credential.extra_int2);
        values.put(cd_extra_string1, credential.extra_string1);
        values.put(cd_extra_string2, credential.extra_string2);
        values.put(cd_key_id, credential.key_id);
        values.put(cd_slot_number, credential.slot_number);
        values.put(cd_user_img, credential.user_img);
        values.put(cd_user_name, credential.user_name);

        // updating row
        long lng = db.update(TABLE_CREDENTIAL, values, ID + " = ?", new String[] { String.valueOf(credential.ID) });
        db.close();
        return lng;
    }

    // Getting All credentials of one type for a key
    public ArrayList<Credential> getAllCredentialsWithCredentialType(String keyId, int credential_type) {
        // Lists one key's credentials of one type, highest slot first. The key ID is bound as a
        // parameter while the int type is concatenated into the SQL; no match gives an empty list.
        ArrayList<Credential> keyList = new ArrayList<Credential>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL+" where "+cd_key_id+"=? AND "+cd_credential_type+"="+credential_type+" order by "+cd_slot_number+" desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Credential contact = new Credential();
                // Indexes follow the credential CREATE TABLE order in onCreate.
                contact.ID = cursor.getInt(0);
                contact.credential_data = cursor.getString(1);
                contact.credential_type = cursor.getInt(2);
                contact.extra_int1 = cursor.getInt(3);
                contact.extra_int2 = cursor.getInt(4);
                contact.extra_string1 = cursor.getString(5);
                contact.extra_string2 = cursor.getString(6);
                contact.key_id = cursor.getString(7);
                contact.slot_number = cursor.getInt(8);
                contact.user_img = cursor.getBlob(9);
                contact.user_name = cursor.getString(10);

                // Adding contact to list
                keyList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return credential list
        return keyList;
    }

    // Getting All non-BLE credentials for a key
    public ArrayList<Credential> getAllCredentialsExceptBLE(String keyId) {
        // Same as the typed query, but keeps every type except the BLE credential type from
        // NProtocolEnums, whose integer value is concatenated into the SQL.
        ArrayList<Credential> keyList = new ArrayList<Credential>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL+" where "+cd_key_id+"=? AND "+cd_credential_type+"!="+ NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal+" order by "+cd_slot_number+" desc";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Credential contact = new Credential();
                contact.ID = cursor.getInt(0);
                contact.credential_data = cursor.getString(1);
                contact.credential_type = cursor.getInt(2);
                contact.extra_int1 = cursor.getInt(3);
                contact.extra_int2 = cursor.getInt(4);
                contact.extra_string1 = cursor.getString(5);
                contact.extra_string2 = cursor.getString(6);
                contact.key_id = cursor.getString(7);
                contact.slot_number = cursor.getInt(8);
                contact.user_img = cursor.getBlob(9);
                contact.user_name = cursor.getString(10);

                // Adding contact to list
                keyList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return credential list
        return keyList;
    }

    // Deleting single credential
    public int deleteCredential(Credential credential) {
        // Removes the row with the model's primary key ID and returns 1, or 0 if no such row
        // exists.
        SQLiteDatabase db = this.getWritableDatabase();

        int i = db.delete(TABLE_CREDENTIAL, ID + "=?",
                new String[]{String.valueOf(credential.ID)});
        db.close();
        return i;
    }

    /*
     * Following methods are for Trace logs
     */

    // Adding new trace unless the same data is already stored
    public long addTrace(String traceData) {

        // Looks for rows holding exactly this text; if one exists nothing is written and 0 is
        // returned, which no AUTOINCREMENT row ID can be. A null argument makes getAllTrace return
        // every trace, so a null is stored only while the table is empty.
        ArrayList<TraceDBModel> traces = getAllTrace(traceData);

        if (traces.size()>0) {
            return 0;
        }else{

            ContentValues values = new ContentValues();
            values.put(TRACE_DATA, traceData);

            // Returns the new id, or -1 if SQLite rejects the insert.
            SQLiteDatabase db = this.getWritableDatabase();
            // Inserting Row
            long i = db.insert(TABLE_TRACE, null, values);
            db.close(); // Closing database connection
            return i;

        }
    }

    // Getting All traces, or only those with the given data
    public ArrayList<TraceDBModel> getAllTrace(String traceData) {
        // A null argument lists all traces; otherwise only rows whose trace_data equals the
        // argument exactly, bound as a parameter. Either way the list is ordered newest id first
        // and is empty, not null, when nothing matches.
        ArrayList<TraceDBModel> traceList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_TRACE + " order by " + TRACE_ID + " desc";
        String[] selectionArgs = null;
         if (traceData != null) {
             selectQuery = "SELECT  * FROM " + TABLE_TRACE + " WHERE "+TRACE_DATA+"=? order by " + TRACE_ID + " desc";
             selectionArgs = new String[]{traceData};
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TraceDBModel contact = new TraceDBModel();
                contact.id = cursor.getInt(0);
                contact.traceData = cursor.getString(1);

                // Adding contact to list
                traceList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return trace list
        return traceList;
    }


    // Deleting all trace
    public int deleteAllTraceData() {
        SQLiteDatabase db = this.getWritableDatabase();

        // An empty where clause applies no filter, so every trace row is deleted and the count of
        // deleted rows is returned; AUTOINCREMENT keeps counting from the last used id afterwards.
        int i = db.delete(TABLE_TRACE, "", null);
        db.close();
        return i;
    }

}
