/*
 * Exercises DatabaseHelper under Robolectric: keys are added, merged by module address, read back
 * by index and deleted; key ordering is checked while the default time zone moves across noon; a
 * counting CursorFactory confirms each read closes its cursor; credentials are kept apart by key
 * id, type and slot; and traces are stored once each. The tests only touch the helper through its
 * public calls and compare return values and row counts.
 */
package com.pellalia.blen.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pellalia.nprotocol.NProtocolEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * JUnit 4 makes a new test class instance for each test method, so each test builds its own
     * helper on the Robolectric application.
     */
    private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Fixes the module address, lock name and counter keys, so tests vary only the id, module
     * bdaddr and key index.
     */
    private static KeyModel key(String keyId, String moduleBdaddr, int keyIndex) {
        KeyModel key = new KeyModel();
        key.key_id = keyId;
        key.module_bdaddr = moduleBdaddr;
        key.moduleAddress = "00:11:22:33:44:55";
        key.key_index = keyIndex;
        key.lock_name = "Front";
        key.counter_keys = "112233445566";
        return key;
    }

    @Test
    public void keysAreAddedUpdatedByModuleAddressReadByIndexAndDeleted() {
        // A new row gives a positive result from addKey.
        assertTrue(helper.addKey(key("K1", "A1B2C3D4E5F6", 1)) > 0);
        helper.addKey(key("K2", "000000000002", 2));

        // Same module bdaddr in lower case under another id: the test expects addKey to update the
        // K1 row (result 1) rather than insert, so the match ignores case and K1 keeps its key_id
        // while taking the new name and flag.
        KeyModel again = key("other id", "a1b2c3d4e5f6", 1);
        again.lock_name = "Back";
        again.master_verified = true;
        assertEquals(1, helper.addKey(again));

        // Two rows: K1 merged with the update, and K2.
        ArrayList<KeyModel> keys = helper.getAllKeys();
        assertEquals(2, keys.size());
        KeyModel first = helper.getKeyWithIndex(1);
        assertEquals("K1", first.key_id);
        assertEquals("Back", first.lock_name);
        assertTrue(first.master_verified);
        // getMaxKeyIndexKey returns the row with the largest key_index, which is K2's 2.
        assertEquals(2, helper.getMaxKeyIndexKey().key_index);

        // deleteKey returns the number of rows removed; looking the key up again in upper case
        // then finds nothing.
        assertEquals(1, helper.deleteKey(first));
        assertNull(helper.getKey("A1B2C3D4E5F6"));
        assertEquals(1, helper.getKeysCount());
    }

    @Test
    public void keysComeNewestFirstAcrossNoon() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        try {
            // Offsets are chosen from the current UTC hour so local time reads 09:xx, then 15:xx;
            // at 20:00 UTC they are -11 h and -5 h.
            TimeZone.setDefault(new SimpleTimeZone((9 - utcHour) * 3600000, "morning"));
            helper.addKey(key("K1", "000000000001", 1));
            TimeZone.setDefault(new SimpleTimeZone((15 - utcHour) * 3600000, "afternoon"));
            helper.addKey(key("K2", "000000000002", 2));
        } finally {
            // Restores the default zone even if an insert throws, so later tests see the real
            // clock.
            TimeZone.setDefault(zone);
        }
        // K2 was added with the later local time and must come first, even though the two times
        // fall either side of noon.
        assertEquals("K2", helper.getAllKeys().get(0).key_id);
    }

    @Test
    public void everyReaderClosesItsCursor() {
        final List<Cursor> cursors = new ArrayList<Cursor>();
        // Same shape as SQLiteOpenHelper's (context, name, factory, version); every cursor the
        // helper opens is made here and recorded.
        DatabaseHelper counted = new DatabaseHelper(RuntimeEnvironment.getApplication(), "COUNTED", new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
                Cursor cursor = new SQLiteCursor(driver, table, query);
                cursors.add(cursor);
                return cursor;
            }
        }, 1);
        counted.addKey(key("K1", "A1B2C3D4E5F6", 1));
        counted.getKey("A1B2C3D4E5F6");
        counted.getKeyWithIndex(1);
        // All-null and non-matching lookups, so the no-result paths are counted too.
        counted.getKey(null, null, null, null, null, null);
        counted.getKey("none", null, null, null, null, null);
        counted.getKeysCount();
        counted.getMaxKeyIndexKey();
        counted.addCredential(credential("K1", 0, 1));
        counted.getAllCredentialsExceptBLE("K1");
        counted.addTrace("AA13000120010112");
        // Ten calls above, ten cursors: each one, the three adders included, must query exactly
        // once and close what it opened.
        assertEquals(10, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private static Credential credential(String keyId, int type, int slot) {
        Credential credential = new Credential();
        credential.key_id = keyId;
        credential.credential_type = type;
        credential.slot_number = slot;
        // Each credential is named after its slot so a later rename is visible.
        credential.user_name = "slot " + slot;
        return credential;
    }

    @Test
    public void credentialsAreKeptPerKeyTypeAndSlot() {
        int pin = NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE.value.intVal;
        int ble = NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal;
        helper.addCredential(credential("K1", pin, 1));
        helper.addCredential(credential("K1", pin, 2));
        helper.addCredential(credential("K1", ble, 1));
        helper.addCredential(credential("K2", pin, 1));
        // Same key, type and slot as an earlier row: addCredential must replace it, leaving two
        // PIN rows, not three.
        Credential renamed = credential("K1", pin, 2);
        renamed.user_name = "Anna";
        helper.addCredential(renamed);

        ArrayList<Credential> pins = helper.getAllCredentialsWithCredentialType("K1", pin);
        assertEquals(2, pins.size());
        // The renamed slot 2 row is expected first in the list.
        assertEquals(2, pins.get(0).slot_number);
        assertEquals("Anna", pins.get(0).user_name);
        // Only K1's two PIN rows; its BLE row and K2's row are left out.
        assertEquals(2, helper.getAllCredentialsExceptBLE("K1").size());

        // pins.get(1) is slot 1; deleting it leaves slot 2 and does not touch the BLE row.
        helper.deleteCredential(pins.get(1));
        assertEquals(1, helper.getAllCredentialsWithCredentialType("K1", pin).size());
        assertEquals(1, helper.getAllCredentialsWithCredentialType("K1", ble).size());
    }

    @Test
    public void tracesAreKeptUnique() {
        assertTrue(helper.addTrace("AA13000120010112") > 0);
        // Adding the same trace again gives 0 and stores nothing.
        assertEquals(0, helper.addTrace("AA13000120010112"));
        helper.addTrace("AA19000120010113");
        assertEquals(2, helper.getAllTrace(null).size());
        // The later trace comes back first.
        assertEquals("AA19000120010113", helper.getAllTrace(null).get(0).traceData);
        // deleteAllTraceData returns the count of rows it removed.
        assertEquals(2, helper.deleteAllTraceData());
        assertEquals(0, helper.getAllTrace(null).size());
    }
}
