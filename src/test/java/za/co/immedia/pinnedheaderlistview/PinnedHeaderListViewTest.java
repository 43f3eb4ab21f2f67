/*
 * Checks how SectionedBaseAdapter turns sections into rows: each section is a header row followed
 * by its items, and an empty section is its header alone. Then it checks that PinnedHeaderListView
 * turns clicked rows back into section clicks and item clicks, with a list header view moving the
 * adapter's rows down by one.
 */
package za.co.immedia.pinnedheaderlistview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {

    @Test
    public void rowsMapToSectionAndPositionAndClicksReportThem() {
        // Section 1 is empty, to show it still gets a header row.
        final int[] sizes = {2, 0, 3};
        SectionedBaseAdapter adapter = new SectionedBaseAdapter() {
            @Override
            public Object getItem(int section, int position) {
                return section + ":" + position;
            }

            @Override
            public long getItemId(int section, int position) {
                return section * 10 + position;
            }

            @Override
            public int getSectionCount() {
                return sizes.length;
            }

            @Override
            public int getCountForSection(int section) {
                return sizes[section];
            }

            @Override
            public View getItemView(int section, int position, View convertView, ViewGroup parent) {
                return new View(parent.getContext());
            }

            @Override
            public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
                return new View(parent.getContext());
            }
        };
        // rows: h0 0:0 0:1 h1 h2 2:0 2:1 2:2
        assertEquals(8, adapter.getCount());
        // Row 5 comes after h0, 0:0, 0:1, h1 and h2, so it is the first item of section 2.
        assertEquals("2:0", adapter.getItem(5));
        // Item rows are type 1 and header rows type 0; row 4 is h2.
        assertEquals(1, adapter.getItemViewType(6));
        assertEquals(0, adapter.getItemViewType(4));

        Context context = RuntimeEnvironment.getApplication();
        PinnedHeaderListView list = new PinnedHeaderListView(context);
        list.addHeaderView(new View(context));
        list.setAdapter(adapter);
        final List<String> clicks = new ArrayList<>();
        list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                clicks.add(section + ":" + position);
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
                clicks.add("h" + section);
            }
        });
        // list row 0 is the list's own header view, the adapter starts at row 1
        for (int row = 0; row <= adapter.getCount(); row++) {
            // Rows run from 0 to getCount(), nine in all. Row 0, the list's own header, is
            // expected to report nothing, so only the eight adapter rows show up in clicks.
            list.performItemClick(null, row, row);
        }
        // The empty section 1 still reports its header click.
        assertEquals(List.of("h0", "0:0", "0:1", "h1", "h2", "2:0", "2:1", "2:2"), clicks);
    }
}
