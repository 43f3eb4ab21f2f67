/*
 * Drives the travel-diary screens end to end against the local backend. setUp seeds one diary,
 * with one entry that has a photo, through the server's API, then signs in the Facebook seed user
 * and picks Barcelona. Each test walks from the menu into My Diary with openMyDiary, or on into
 * the single diary with openDiary, which builds on it by clicking the diary's row. diaries() and
 * entries() look the list up again on every call because fragments replace each other. Outcomes
 * are checked on screen and in the XML the server returns through call.
 */
package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.fragments.ToursJobsTest.call;
import static ch.nth.cityhighlights.fragments.ToursJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import ch.nth.cityhighlights.AppFlow;
import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.diary.Diary;
import java.net.URLEncoder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs D1-D6: the travel diaries of the signed-in Facebook seed user (ben) in Barcelona. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryJobsTest {

    /**
     * Activity started in setUp; every helper and assertion looks its views up in it.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppFlow.backend();
        // ben already has a diary with one entry (with one photo) on the server.
        call("POST", "diaryUpdateUrl", "diaryId=d-1&title=" + URLEncoder.encode("Cafés & Gaudí", "UTF-8") + "&cityId=1&order=1");
        // The entry names diary d-1, so it is posted after the diary. The address, date and photo
        // URL are URL-encoded because they hold spaces, commas, colons or a plus sign.
        call("POST", "diaryEntryGetUrl", "diaryId=d-1&diaryEntryId=e-1&title=Sagrada&text=Towers&address="
                + URLEncoder.encode("Carrer de Mallorca 401, Barcelona", "UTF-8") + "&weatherType=1&moodType=1&order=1"
                + "&latitude=41.4036&longitude=2.1744&cityId=1&date=" + URLEncoder.encode("2025-06-01 10:00:00 +0200", "UTF-8")
                + "&photoUrl=" + URLEncoder.encode(ch.nth.cityhighlights.backend.Backend.BASE + "/img/bcn-sagrada_1.png", "UTF-8"));
        main = AppFlow.startWithFacebook("fb-1001", "Ben", "ben@example.com");
        AppFlow.pickCity(main, "Barcelona");
    }

    @Test
    public void d1MyDiaryListsTheServersDiaries() {
        openMyDiary();
        AppFlow.screenshot(main, "d1-diaries");
        assertEquals(1, diaries().getAdapter().getCount());
        assertEquals("Cafés & Gaudí", rowTitle(diaries(), 0));
    }

    @Test
    public void d2TypedTitleCreatesADiaryAndTheRemoveIconDeletesOne() throws Exception {
        openMyDiary();
        EditText title = main.findViewById(R.id.editText_my_diary);
        title.setText("Tapas");
        // Pressing Done on the keyboard submits the typed title. The test then waits for the list
        // to grow from one row to two and reads the new title back from the server.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppFlow.idleUntil(10000, () -> diaries().getAdapter().getCount() == 2));
        assertTrue(call("GET", "diaryGetUrl", null).contains("<title>Tapas</title>"));

        // The newest diary comes first; the seed diary is the second row.
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        AppFlow.idle(500);
        // a row that the list recycles for the other diary leaves the first diary's title as it is
        ListView list = diaries();
        // Binds position 1 into the view shown at position 0, as the list does when it recycles a
        // row. The next line reads the model item at position 0, not the view, so it catches any
        // write-back from the reused row into the other diary.
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("Tapas", ((Diary) list.getAdapter().getItem(0)).getTitle());
        // Remove icons appear only after the edit menu item has switched the list to edit mode.
        // Child 1 is the seed diary, so afterwards the server must no longer list d-1.
        tap(diaries().getChildAt(1).findViewById(R.id.click_remove));
        assertTrue(AppFlow.idleUntil(10000, () -> diaries().getAdapter().getCount() == 1));
        assertFalse(call("GET", "diaryGetUrl", null).contains("<diaryId>d-1</diaryId>"));
    }

    @Test
    public void d3OpenedDiaryListsItsEntriesAndDeletesOne() throws Exception {
        openDiary();
        AppFlow.screenshot(main, "d3-diary");
        assertEquals(1, entries().getAdapter().getCount());
        assertEquals("Sagrada", rowTitle(entries(), 0));

        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        AppFlow.idle(500);
        // The only entry is e-1, so after removal the list is empty and the server's entry list no
        // longer names it.
        tap(entries().getChildAt(0).findViewById(R.id.click_remove));
        assertTrue(AppFlow.idleUntil(10000, () -> entries().getAdapter().getCount() == 0));
        assertFalse(call("GET", "diaryEntryGetUrl", null).contains("e-1"));
    }

    @Test
    public void d4NewEntryWithDateAndPlaceReachesTheServer() throws Exception {
        openDiary();
        AppFlow.click(main, R.id.button_travel_diary_entry_add);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof TravelDiaryEntryEditFragment));
        ((EditText) main.findViewById(R.id.editText_diary_entry_name)).setText("Market");
        ((EditText) main.findViewById(R.id.editText_diary_entry_text)).setText("Fresh juice");

        AppFlow.click(main, R.id.button_diary_entry_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month argument 5 appears as 06 in the button text,
        // which shows day, month and year separated by dots.
        date.updateDate(2025, 5, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle(300);
        assertEquals("14.06.2025", ((Button) main.findViewById(R.id.button_diary_entry_date)).getText().toString());

        AppFlow.click(main, R.id.button_diary_entry_place);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof PickLocationFragment));
        EditText address = main.findViewById(R.id.editText_pick_location);
        address.setText("La Rambla 91");
        // Done on the address field starts the geocoding lookup. The fixed three-second idle gives
        // it time before the screenshot and the back navigation.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppFlow.idle(3000);
        AppFlow.screenshot(main, "d4-pick-location");
        // Going back hands the picked place to the entry form. That is why the stored entry
        // carries the typed address and the coordinates the geocoder returned.
        main.onBackPressed();
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof TravelDiaryEntryEditFragment));

        AppFlow.screenshot(main, "d4-entry-edit");

        // The edit menu item saves the entry. The app returns to the diary details once the save
        // is done, hence the long wait before reading the server.
        shadowOf(main).clickMenuItem(R.id.menu_item_edit);
        assertTrue(AppFlow.idleUntil(15000, () -> AppFlow.content(main) instanceof TravelDiaryDetailsFragment));
        String stored = call("GET", "diaryEntryGetUrl", null);
        assertTrue(stored, stored.contains("<title>Market</title><text>Fresh juice</text><address>La Rambla 91</address>"
                + "<lat>41.3817</lat><lon>2.1716</lon><diaryId>d-1</diaryId>"));
        // Only the date part is matched, so the time and zone suffix of the stored value do not
        // affect the check.
        assertTrue(stored, stored.contains("<date>2025-06-14 "));
    }

    @Test
    public void d5EntryShowsItsTextDateAndPhoto() {
        openDiary();
        // Row 0 is the seeded entry e-1. The one-second idle lets its photo reach the gallery
        // layout before its children are counted.
        entries().performItemClick(entries().getChildAt(0), 0, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof TravelDiaryEntryDetails));
        AppFlow.idle(1000);
        AppFlow.screenshot(main, "d5-entry");
        assertEquals("Towers", ((TextView) main.findViewById(R.id.textView_diary_entry_text_value)).getText().toString());
        assertEquals("Carrer de Mallorca 401, Barcelona", ((Button) main.findViewById(R.id.button_diary_entry_place)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.linearLayout_gallery_diary_entry)).getChildCount());
    }

    @Test
    public void d6SharedLinkNamesTheUserAndTheSlugifiedTitle() {
        openDiary();
        shadowOf(main).clickMenuItem(R.id.menu_item_share);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the share dialog starts a chooser, and the mail intent sits inside it as
        // EXTRA_INTENT. The link holds the user name and a slug of the title: accents are dropped
        // and the ampersand and spaces collapse to one hyphen, so the seeded title becomes
        // cafes-gaudi.
        shadowOf(choices).clickOnItem(2);
        AppFlow.idle(300);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(text, text.contains("/api/diaryShareUrl/ben/cafes-gaudi/"));
    }

    private void openMyDiary() {
        AppFlow.click(main, R.id.button_my_diary);
        // Waits for the fragment, its adapter and laid-out children, because callers click and
        // read child views, not just adapter items.
        assertTrue(AppFlow.idleUntil(10000, () -> AppFlow.content(main) instanceof MyTravelDiary
                && diaries().getAdapter() != null && diaries().getChildCount() > 0));
        AppFlow.idle(500);
    }

    /** My diary, then the diary's row. */
    private void openDiary() {
        openMyDiary();
        // performItemClick is given the first child view, so the list must already be laid out,
        // which openMyDiary ensures.
        diaries().performItemClick(diaries().getChildAt(0), 0, 0);
        assertTrue(AppFlow.idleUntil(5000, () -> AppFlow.content(main) instanceof TravelDiaryDetailsFragment
                && entries().getAdapter() != null));
        AppFlow.idle(500);
    }

    private ListView diaries() {
        return main.findViewById(R.id.touchListView_my_diary);
    }

    private ListView entries() {
        return main.findViewById(R.id.touchListView_travel_diary_entry);
    }

    /**
     * Reads the laid-out child at the given index, which matches the adapter position only while
     * the list is scrolled to the top.
     */
    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView_diary_item_title)).getText().toString();
    }
}
