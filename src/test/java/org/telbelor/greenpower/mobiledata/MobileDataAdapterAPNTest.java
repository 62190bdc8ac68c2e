/*
 * Tests the APN way of toggling mobile data against a fake telephony carriers provider backed by
 * an in-memory SQLite table. With one entry that has no type, disabling appends
 * APNAdapter.APN_SUFFIX to its apn and enabling strips it again. isMobileDataEnabled follows each
 * change.
 */
package org.telbelor.greenpower.mobiledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbelor.greenpower.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MobileDataAdapterAPNTest {

    /** The phone's APN table, content://telephony/carriers, with no preferred APN. */
    public static class CarriersProvider extends ContentProvider {
        /**
         * Holds the whole carriers table for as long as this provider instance lives.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts with an empty
            // table.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, mcc TEXT, mnc TEXT, numeric TEXT, apn TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A path ending in preferapn answers null, meaning no preferred APN; every other URI
            // reads the one carriers table, whatever its path.
            return uri.getPath().endsWith("preferapn") ? null : mDb.query("carriers", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI, or -1 if the insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("carriers", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The URI is ignored; the selection goes straight to the table and the count of
            // affected rows is returned.
            return mDb.update("carriers", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete("carriers", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Reads the apn of the first row, which is the single Internet entry the test inserts.
     */
    private String storedApn(CarriersProvider carriers) {
        Cursor cursor = carriers.query(Uri.parse("content://telephony/carriers"), new String[] { "apn" }, null, null, null);
        cursor.moveToFirst();
        String apn = cursor.getString(0);
        cursor.close();
        return apn;
    }

    @Test
    public void apnMethodSuffixesAndRestoresAnEntryWithoutType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new AppHost(50, false);
        // The toggle method is stored before the factory is asked, so the factory hands back the
        // APN-based adapter.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_MOBILE_DATA_TOGGLE_METHOD", "APN").commit();
        CarriersProvider carriers = Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        ContentValues internet = new ContentValues();
        internet.put("name", "Internet");
        // No type value is put, so the row's type is null, the case this test covers.
        internet.put("numeric", "20801");
        internet.put("apn", "internet");
        carriers.insert(Uri.parse("content://telephony/carriers"), internet);

        MobileDataAdapter data = MobileDataAdapterFactory.getMobileDataAdapter(context);
        data.disableMobileData();
        assertFalse(data.isMobileDataEnabled());
        // For example, "internet" is stored as "internet" followed by the suffix.
        assertEquals("internet" + APNAdapter.APN_SUFFIX, storedApn(carriers));
        data.enableMobileData();
        assertTrue(data.isMobileDataEnabled());
        assertEquals("internet", storedApn(carriers));
    }
}
