/*
 * Drives the app under Robolectric. Each test seeds the fake contacts table, may grant
 * READ_CONTACTS, and starts MainActivity with the main looper idled. It then taps check boxes, the
 * select-all menu item or the print button. It checks the list, the generated HTML page, the
 * recorded job name and the newest print_history row. The static people and jobName fields are
 * shared between the fakes and the tests, so setUp clears jobName before each run.
 */
package com.garrilor.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilor.addressbook.helper.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each job from the launcher activity. The test stands in for the device only: the contacts
 * provider, the print spooler and the WebView's page-loaded callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressBookPrintTest.RecordingPrintManager.class)
public class AddressBookPrintTest {

    /** The device's contacts: {id, name, numbers...}. */
    static String[][] people;

    /**
     * Answers two kinds of query. A path under /data/phones returns one row per number of the
     * person whose id equals args[0]; any other path returns one row per person, with has-phone 1
     * when the array holds a number. Example: {"1","Ann","111","222"} gives {1, Ann, 1}, and for
     * args {"1"} the rows 111 and 222.
     */
    public static class FakeContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.NUMBER}
                    : new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (String[] person : people) {
                if (!phones) {
                    cursor.addRow(new Object[]{person[0], person[1], person.length > 2 ? 1 : 0});
                } else if (person[0].equals(args[0])) {
                    for (int i = 2; i < person.length; i++) cursor.addRow(new Object[]{person[i]});
                }
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started; the write methods change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The print spooler: records the job that the app hands on. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; the adapter is never run and no PrintJob reaches the
            // caller.
            jobName = printJobName;
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs every AsyncTask body on the calling thread, so the list is loaded by the time start
        // idles; one test swaps this for a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecordingPrintManager.jobName = null;
    }

    private void start(boolean granted, String[]... contacts) {
        // A null array registers no provider under the contacts authority, which the empty-list
        // test relies on.
        if (contacts != null) {
            people = contacts;
            Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        }
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // setup runs create, start and resume, so onCreate's permission check sees the grant made
        // just above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // Runs main-looper work due within the next 100 ms, letting fragment commits and layout
        // passes settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        // Child index equals adapter position only while the short list is unscrolled.
        return list().getChildAt(position);
    }

    private CheckBox checkBox(int position) {
        return row(position).findViewById(R.id.addressCheckBox);
    }

    private void tapSelectAll() {
        activity.findViewById(R.id.check_circle).performClick();
        idle();
    }

    private String print() throws Exception {
        activity.findViewById(R.id.fab).performClick();
        // mWebView is private, so reflection reads it from the fragment found by its container id.
        Field field = AddressBookPrint.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        // The shadow WebView never finishes loading by itself, so the test fires onPageFinished;
        // the return is the last HTML passed to loadDataWithBaseURL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private Cursor lastPrintHistory() {
        // The newest row comes first by _id; column 0 is print_time and 1 is print_count, and the
        // assert fails when no print was recorded.
        Cursor cursor = new DBHelper(app).getReadableDatabase()
                .rawQuery("SELECT print_time, print_count FROM print_history ORDER BY _id DESC", null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void startAsksForContactsAndShowsTheListOnceGranted() {
        start(false, new String[]{"1", "Ann", "111"});
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the grant no fragment is added, so no RecyclerView exists.
        assertNull(list());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The system callback is invoked by hand; the request code must match the activity's
        // constant, or nothing is shown.
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void refusedPermissionShowsNoList() {
        start(false, new String[]{"1", "Ann", "111"});
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(list());
    }

    @Test
    public void listHasOneCheckedRowPerPhoneNumber() {
        // Ann has two numbers and Bob has none, so both rows are Ann's, in number order.
        start(true, new String[]{"1", "Ann", "111", "222"}, new String[]{"2", "Bob"});
        assertEquals(2, list().getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("Ann", ((TextView) row(i).findViewById(R.id.addressNameTextView)).getText().toString());
            assertEquals(i == 0 ? "111" : "222",
                    ((TextView) row(i).findViewById(R.id.addressPhoneNumTextView)).getText().toString());
            assertNotNull(((ImageView) row(i).findViewById(R.id.addressBookIcon)).getColorFilter());
            assertTrue(checkBox(i).isChecked());
        }
    }

    @Test
    public void noContactsProviderGivesAnEmptyList() {
        // The cast makes null the whole varargs array rather than one null element.
        start(true, (String[][]) null);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void aClearedRowStaysClearedAfterRebinding() {
        start(true, new String[]{"1", "Ann", "111"}, new String[]{"2", "Bob", "222"});
        checkBox(0).performClick();
        // Rebinding every row shows that the cleared state lives in the row data, not only in the
        // recycled view.
        list().getAdapter().notifyDataSetChanged();
        idle();
        assertFalse(checkBox(0).isChecked());
        assertTrue(checkBox(1).isChecked());
    }

    @Test
    public void selectAllClearsThenChecksEveryRowAndSwitchesItsIcon() throws Exception {
        start(true, new String[]{"1", "Ann", "111"}, new String[]{"2", "Bob", "222"});
        // The first tap clears all rows because each row starts checked; the second tap checks
        // them all again, and the icon alternates with each tap.
        tapSelectAll();
        assertFalse(checkBox(0).isChecked() || checkBox(1).isChecked());
        assertIcon(R.drawable.baseline_check_circle_white_48dp);

        tapSelectAll();
        assertTrue(checkBox(0).isChecked() && checkBox(1).isChecked());
        assertIcon(R.drawable.baseline_check_circle_outline_white_48dp);

        // A third tap clears everything, so the printed page has no rows but a count of 0 is still
        // recorded.
        tapSelectAll();
        print();
        assertEquals(0, lastPrintHistory().getInt(1));
    }

    @Test
    public void printAndSelectAllDoNothingBeforeTheListLoads() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Queued tasks hold back the list load, so the fab and select-all taps reach a fragment
        // with no list yet.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        start(true, new String[]{"1", "Ann", "111"});
        activity.findViewById(R.id.fab).performClick();
        tapSelectAll();
        // An unchanged icon shows that the early tap was ignored.
        assertIcon(R.drawable.baseline_check_circle_outline_white_48dp);

        // Running the held load afterwards still gives a checked row, and printing then records 1.
        loads.forEach(Runnable::run);
        idle();
        assertTrue(checkBox(0).isChecked());
        print();
        assertEquals(1, lastPrintHistory().getInt(1));
    }

    private void assertIcon(int drawable) {
        ActionMenuItemView item = activity.findViewById(R.id.check_circle);
        // getCreatedFromResId identifies the drawable resource the menu icon was built from.
        assertEquals(drawable, shadowOf(item.getItemData().getIcon()).getCreatedFromResId());
    }

    @Test
    public void printHandsTheCheckedRowsToThePrintManagerAndRecordsThem() throws Exception {
        start(true, new String[]{"1", "Ann", "111"}, new String[]{"2", "Bob", "222"},
                new String[]{"3", "<b>Tom & Jerry</b>", "333"});
        // Clearing Ann leaves Bob and Tom, who are numbered 1 and 2 among the printed rows; Tom's
        // name appears HTML-escaped in its cell.
        checkBox(0).performClick();
        String page = print();

        assertFalse(page.contains("Ann"));
        assertTrue(page.contains("<td align=\"center\">1</td><td align=\"center\">Bob</td><td align=\"center\">222</td>"));
        assertTrue(page.contains("<td align=\"center\">2</td><td align=\"center\">&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;</td>"));
        assertEquals("Address Book Print Document", RecordingPrintManager.jobName);

        Cursor history = lastPrintHistory();
        // The time is a four-digit year and two-digit month and day, each followed by its Chinese
        // character, then hh:mm:ss.
        assertTrue(history.getString(0).matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}:\\d{2}"));
        assertEquals(2, history.getInt(1));
    }
}
