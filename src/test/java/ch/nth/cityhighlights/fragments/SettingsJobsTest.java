/*
 * Drives the settings screen end to end under Robolectric. Each test starts the app either as the
 * Facebook user ben or anonymously, picks Barcelona, and opens settings through openSettings. It
 * then clicks one control and checks the effects on local storage, started intents, dialogs and
 * the backend's stored data, read back through get. setUp calls AppFlow.backend before every test,
 * and tearDown calls BillingClient.setTestPurchases with no SKUs, so purchases registered by one
 * test are not left for the next. lastStarted drains the shadow's queue of started activities, so
 * calling it before an action discards older intents and the next call returns only what that
 * action started.
 */
package ch.nth.cityhighlights.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.backend.Backend;
import ch.nth.cityhighlights.login.activities.LoginActivity;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.AppRater;
import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs S1-S9: the settings screen, invitations, linked accounts and purchases. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        // Called first in every test, before any activity is started.
        AppFlow.backend();
    }

    @After
    public void tearDown() {
        // Called with no SKUs after each test, undoing the setTestPurchases calls made by the
        // purchase tests.
        BillingClient.setTestPurchases();
    }

    private static Activity start(boolean facebook) {
        // true signs in through Facebook with ben's id, name and e-mail, false starts anonymously;
        // both paths then pick Barcelona so the main screen shows a city.
        Activity main = facebook ? AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com") : AppFlow.startAnonymous();
        AppFlow.pickCity(main, "Barcelona");
        return main;
    }

    private static SettingsFragment openSettings(Activity main) {
        // The content before the click is kept so the wait below can require a different fragment
        // object.
        Object before = AppFlow.content(main);
        AppFlow.click(main, R.id.button_settings);
        // The identity check against before matters when a test opens settings a second time, as
        // the purchase tests do: without it the old SettingsFragment would end the wait at once. A
        // non-null view means the new fragment's layout exists before callers look up its views.
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof SettingsFragment
                && AppFlow.content(main) != before && AppFlow.content(main).getView() != null));
        // Another 500 ms of idle time after the fragment appears, before callers read or click its
        // views.
        AppFlow.idle(500);
        return (SettingsFragment) AppFlow.content(main);
    }

    /** The activity started last by the activity (earlier ones, such as the tutorial, are skipped). */
    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        // getNextStartedActivity returns each queued intent once, so the loop empties the queue
        // and keeps only the last one; the result is null if nothing was started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** What the backend stand-in answers the user's download of the settings key. */
    private static String get(String key, String session) {
        try {
            // The key is appended to Backend.BASE plus /api/, and the session header makes the
            // backend answer for that session's user.
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE + "/api/" + key).openConnection();
            c.setRequestProperty("X-sessionId", session);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Any I/O failure, including an error status raised by getInputStream, becomes an
            // AssertionError, so get can be called inside idleUntil lambdas that can't throw
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void syncSendsQueuedChangesAndReloadsTheCity() {
        Activity main = start(true);
        // A diary written offline for city 1 and stored only locally, so sync has a queued change
        // to send.
        Diary diary = new Diary();
        diary.setDiaryId("d-offline");
        diary.setCityRefId(1);
        diary.setTitle("Written offline");
        Diary.insertDiary(main, diary);
        openSettings(main);
        AppFlow.screenshot(main, "settings");

        // Sync is waited on for up to 90 s through its success toast, not through a fixed delay.
        AppFlow.click(main, R.id.button_sync_data);
        assertTrue(AppFlow.idleUntil(90000, () -> "Your data is up to date.".equals(ShadowToast.getTextOfLatestToast())));
        // getAllByUpdateDelete lists local diaries still marked for update or delete, so an empty
        // list means the offline diary was sent.
        assertTrue(Diary.getAllByUpdateDelete(main, Diary.getQualifiedColumnsForList()).isEmpty());
        // The server's diary list for ben's session must now hold the title written offline.
        assertTrue(get("diaryGetUrl", "ben-session").contains("<title>Written offline</title>"));
    }

    @Test
    public void downloadForOfflineStoresTheImages() {
        Activity main = start(true);
        openSettings(main);
        // The path FileDownloadUtils saves the coupon image under; it must not exist yet, so the
        // later length check proves the download wrote it.
        File juice = new File(FileDownloadUtils.getDefaultSaveFilePath(Backend.BASE + "/img/coupon_juice.png"));
        assertFalse(juice.exists());

        AppFlow.click(main, R.id.updateHighlightData);
        AppFlow.screenshot(main, "settings-downloading");
        // A non-empty last sync date is the signal that the download finished.
        assertTrue(AppFlow.idleUntil(90000, () -> !Utils.getLastSyncDate(main).isEmpty()));
        AppFlow.idle(500);
        assertTrue(juice.length() > 0);
        assertTrue(main.findViewById(R.id.clearCache).isEnabled());
        // After a download, clear cache is enabled and the download button's label starts with the
        // Update data wording.
        assertTrue(((Button) main.findViewById(R.id.updateHighlightData)).getText().toString().startsWith("Update data"));
    }

    @Test
    public void clearCacheDeletesTheDownloads() throws Exception {
        Activity main = start(false);
        // One file is planted in the downloader's save root and one under the cache's aquery
        // folder, and a sync date is set, so clear cache has work to do and starts enabled.
        File root = new File(FileDownloadUtils.getDefaultSaveRootPath());
        root.mkdirs();
        File image = new File(root, "image.png");
        assertTrue(image.createNewFile());
        File aquery = new File(main.getCacheDir(), "aquery/settings");
        aquery.getParentFile().mkdirs();
        assertTrue(aquery.createNewFile());
        Utils.setLastSyncDate(main, System.currentTimeMillis());
        openSettings(main);
        assertTrue(main.findViewById(R.id.clearCache).isEnabled());

        AppFlow.click(main, R.id.clearCache);
        assertFalse(image.exists());
        assertFalse(aquery.exists());
        // Only the contents go; the save root directory itself must remain.
        assertTrue(root.isDirectory());
        // Clearing also resets the sync date to empty, which disables clear cache and turns the
        // label back to Never downloaded.
        assertEquals("", Utils.getLastSyncDate(main));
        assertFalse(main.findViewById(R.id.clearCache).isEnabled());
        assertTrue(((Button) main.findViewById(R.id.updateHighlightData)).getText().toString().contains("Never downloaded"));
    }

    @Test
    public void switchingToGermanLoadsGermanOnTheNextStart() {
        Activity main = start(false);
        openSettings(main);
        AppFlow.click(main, R.id.switchLanguageButton);
        // Item 1 of the language list is picked, and the test expects it to be German.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppFlow.idle(200);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app restarts in the new language.", shadowOf(confirm).getMessage().toString());
        // The positive button accepts the restart.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle(200);

        // Drains the intents the restart queued; only the fresh launch below is checked.
        lastStarted(main);
        // A new launch must reach Main within 20 s, and its settings button must then read
        // Einstellungen.
        Activity again = AppFlow.next(AppFlow.launch(), 20000);
        assertTrue(again instanceof ch.nth.cityhighlights.activities.Main);
        assertTrue(AppFlow.idleUntil(20000, () -> "Einstellungen".equals(
                ((Button) again.findViewById(R.id.button_settings)).getText().toString())));
        AppFlow.screenshot(again, "main-german");
    }

    @Test
    public void rateOpensTheStoreAndStopsThePrompt() {
        Activity main = start(false);
        // Mode 0 is private; not_assess_rating_pref starts false, so the rating prompt is still
        // due.
        android.content.SharedPreferences rating = main.getSharedPreferences("cityhighlights_rate_pref", 0);
        assertFalse(rating.getBoolean("not_assess_rating_pref", false));
        openSettings(main);
        // Emptied so the next lastStarted returns only the rate click's intent.
        lastStarted(main);

        AppFlow.click(main, R.id.rateApplicationButton);
        Intent intent = lastStarted(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent is a market view for the app's package; the click also sets the flag, after
        // which AppRater.shouldDisplayRateDialog answers false.
        assertEquals("market://details?id=ch.nth.cityhighlights", intent.getDataString());
        assertTrue(rating.getBoolean("not_assess_rating_pref", false));
        assertFalse(AppRater.shouldDisplayRateDialog(main));
    }

    /** The device's contacts: Dora has two phone numbers, an e-mail address and a postal address in Switzerland, Emil only a phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                phones.addRow(new Object[] {"1", null, "Dora", "+41 44 000 00 01"});
                phones.addRow(new Object[] {"1", null, "Dora", "+41 79 000 00 01"});
                phones.addRow(new Object[] {"2", null, "Emil", "+41 44 000 00 02"});
                return phones;
            }
            if (uri.equals(ContactsContract.Data.CONTENT_URI)) { // Dora's name, as data2 and data3
                MatrixCursor names = new MatrixCursor(new String[] {"data2", "data3"});
                names.addRow(new Object[] {"dora", "meier"});
                return names;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI)) { // street, city, region, zip, country
                MatrixCursor postal = new MatrixCursor(new String[] {"data4", "data7", "data8", "data9", "data10"});
                postal.addRow(new Object[] {"bahnhofstrasse 1", "zurich", "ZH", "8001", "Schweiz"});
                return postal;
            }
            MatrixCursor emails = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            // args[0] is the contact id; only id 1, Dora, gets an e-mail row, so Emil's query
            // returns an empty cursor.
            if ("1".equals(args[0])) {
                emails.addRow(new Object[] {"dora@example.com"});
            }
            return emails;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteAContactByEmail() {
        // Registered under the contacts authority before the app starts, so the contact picker
        // reads these rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity main = start(false);
        openSettings(main);
        AppFlow.click(main, R.id.findAndInviteButton);
        assertTrue(AppFlow.content(main) instanceof SelectSocialFragment);
        AppFlow.click(main, R.id.contacts_button);
        assertTrue(AppFlow.content(main) instanceof SelectContactFragment);
        ListView list = main.findViewById(R.id.listView1);
        assertTrue(AppFlow.idleUntil(10000, () -> list.getAdapter() != null));
        // Two contacts exist, but the list holds a single row, and that row's invite is the one
        // checked below.
        assertEquals(1, list.getAdapter().getCount());
        AppFlow.screenshot(main, "invite-contacts");
        // Emptied so the invite's chooser is the next intent returned.
        lastStarted(main);

        // getView builds row 0 directly from the adapter and its invite button is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.invite_button).performClick();
        Intent chooser = lastStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose EXTRA_EMAIL holds only Dora's address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"dora@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void unlinkFacebookLogsOutOfFacebookAndTheApp() {
        Activity main = start(true);
        // A current Facebook token makes the share settings show the Facebook toggle as linked.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1001", "Ben", "ben@example.com"));
        openSettings(main);
        AppFlow.click(main, R.id.shareButton);
        assertTrue(AppFlow.content(main) instanceof ShareSettingsFragment);
        ToggleButton facebook = main.findViewById(R.id.toggleButton_facebook);
        assertTrue(facebook.isChecked());
        // With only Facebook linked, the Twitter toggle is shown disabled.
        assertFalse(((ToggleButton) main.findViewById(R.id.toggleButton_twitter)).isEnabled());

        // Switching Facebook off clears the token, unchecks and disables the toggle, and ends the
        // app session: the next launch lands on LoginActivity.
        AppFlow.click(main, R.id.toggleButton_facebook);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(facebook.isChecked());
        assertFalse(facebook.isEnabled());
        lastStarted(main);
        assertTrue(AppFlow.next(AppFlow.launch(), 20000) instanceof LoginActivity);
    }

    @Test
    public void buyPremiumUnpaidKeepsTheAds() {
        Activity main = start(false);
        openSettings(main);
        // A non-premium user sees the restore-purchases button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.restorePourchases).getVisibility());

        // With no test purchases registered, the click leaves the user non-premium, and a fresh
        // settings screen still shows the button.
        AppFlow.click(main, R.id.restorePourchases);
        AppFlow.idle(500);
        assertFalse(Utils.isPremiumUser());
        openSettings(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.restorePourchases).getVisibility());
    }

    @Test
    public void buyPremiumPaidRemovesTheAds() {
        Activity main = start(false);
        openSettings(main);
        // The remove-ads SKU is registered as owned before the click, so the purchase makes the
        // user premium and the next settings screen hides the button.
        BillingClient.setTestPurchases(main.getString(R.string.remove_ads_sku));

        AppFlow.click(main, R.id.restorePourchases);
        AppFlow.idle(500);
        assertTrue(Utils.isPremiumUser());
        openSettings(main);
        assertEquals(View.GONE, main.findViewById(R.id.restorePourchases).getVisibility());
    }

    @Test
    public void restorePurchasesStoresThemOnTheServer() {
        Activity main = start(true);
        openSettings(main);
        // A purchase with the token favorites_group_7 is registered for ben's restore.
        BillingClient.setTestPurchases("favorites_group_7");

        AppFlow.click(main, R.id.restorePurchasesButton);
        // The server's store list is polled for up to 10 s until the token appears.
        assertTrue(AppFlow.idleUntil(10000, () -> get("favoritesGroups/store", "ben-session")
                .contains("<token>favorites_group_7</token>")));
        // The stored record must also carry favoritesGroupId 1.
        assertTrue(get("favoritesGroups/store", "ben-session").contains("<favoritesGroupId>1</favoritesGroupId>"));
    }
}
