/*
 * Registers a fake contacts provider under the contacts authority. The provider records each
 * query's selection and arguments and answers every query with the same two fixed rows.
 * ContactListAdapter is then driven through it with the activity's content resolver. The test
 * checks several behaviours: no result before the read-contacts permission is granted, filtering
 * on the digits of typed numbers, filtering on the upper-cased name for letters, and how rows and
 * item info are built from the cursor, including a row whose name and number are null.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.britedex.widget.R;
import com.britedex.widget.contacts.ContactInfo;
import com.britedex.widget.contacts.ContactListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the contact adapter asks the phone's contacts by the digits of a typed number or by the
 * upper-cased name, and shows each phone row.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterTest {

    /**
     * The phone's contacts: one phone row, and the last query asked of it.
     */
    public static class Contacts extends ContentProvider {
        /**
         * These fields are static because Robolectric creates the provider instance, so the test
         * can only read what the last query saw through the class.
         */
        static String selection;
        static String[] args;

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] selArgs, String order) {
            selection = sel;
            args = selArgs;
            // The cursor takes the adapter's own projection. addRow needs exactly one value per
            // projected column, placed in projection order, so these eight-value rows fit only an
            // eight-column projection.
            MatrixCursor rows = new MatrixCursor(projection);
            rows.addRow(new Object[]{"Anna", "+7 912 123-45-67", null, "k1", "+79121234567", 1L, null, 2});
            // A second row with null name and number fields, which the end of the test uses.
            rows.addRow(new Object[]{null, null, null, "k2", null, 2L, null, 2});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void filtersByNumberOrNameAndShowsPhoneRows() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The adapter starts on an empty one-column cursor. Its queries go through the activity's
        // resolver, so they reach the fake provider.
        ContactListAdapter adapter = new ContactListAdapter(activity, new MatrixCursor(new String[]{"_id"}), false,
                new java.lang.ref.WeakReference<>(activity), activity.getContentResolver());

        // Without the read-contacts permission the query returns null.
        assertNull(adapter.runQueryOnBackgroundThread("anna"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // A typed number keeps only its digits, wrapped in GLOB wildcards: "+7 (912)" becomes
        // *7912*. It is matched against data4, the column that holds a phone row's normalised
        // number. This cursor is kept open for the view checks below.
        Cursor byNumber = adapter.runQueryOnBackgroundThread("+7 (912)");
        assertEquals("data4 GLOB ?", Contacts.selection);
        assertArrayEquals(new String[]{"*7912*"}, Contacts.args);
        // Letters match the upper-cased display name, so "an" becomes *AN*. This cursor is unused
        // and is closed at once.
        adapter.runQueryOnBackgroundThread("an").close();
        assertEquals("UPPER(display_name) GLOB ?", Contacts.selection);
        assertArrayEquals(new String[]{"*AN*"}, Contacts.args);

        // The provider returns the same rows for any query, so these are the two fixed rows.
        adapter.changeCursor(byNumber);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("Anna", ((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString());
        assertEquals("+7 912 123-45-67", ((TextView) row.findViewById(R.id.txt_contact_phone)).getText().toString());
        ContactInfo info = adapter.getItemInfo(0);
        assertEquals("Anna", info.getName());

        // A row without name or number is shown and chosen without them.
        row = adapter.getView(1, null, new FrameLayout(activity));
        // A null name is shown as empty text.
        assertEquals("", ((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString());
        assertNull(adapter.getItemInfo(1).getName());
        // getView left the cursor on the second row, so convertToString reads that row and yields
        // an empty string for its missing number rather than null.
        assertEquals("", adapter.convertToString(byNumber));
    }
}
