/*
 * Checks how StickyGridHeadersGridView turns a header adapter into grid cells. Each group starts a
 * new row with its header, and a short last row is filled with empty cells up to the column count.
 * Clicks on any cell report only item positions. The cell layout also follows an insert into the
 * items and a change in the number of columns.
 */
package com.tonicartos.widget.stickygridheaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StickyGridHeadersGridViewTest {

    /** Items "A1".."B1": the header id is the first letter. */
    static class LetterAdapter extends ArrayAdapter<String> implements StickyGridHeadersSimpleAdapter {
        /**
         * The caller passes an ArrayList, so insert() below can grow it.
         */
        LetterAdapter(Context context, List<String> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public long getHeaderId(int position) {
            // Items with the same first letter get the same id, for example 'A' = 65, so they form
            // one group.
            return getItem(position).charAt(0);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            return new View(parent.getContext());
        }
    }

    @Test
    public void groupsStartOnNewRowsAndClicksReportTheItemPosition() {
        Context context = RuntimeEnvironment.getApplication();
        StickyGridHeadersGridView grid = new StickyGridHeadersGridView(context);
        grid.setNumColumns(2);
        LetterAdapter items = new LetterAdapter(context, new ArrayList<>(Arrays.asList("A1", "A2", "A3", "B1")));
        grid.setAdapter(items);
        final List<Integer> clicked = new ArrayList<>();
        grid.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));

        // cells: [hA, -] [A1, A2] [A3, -] [hB, -] [B1, -]
        ListAdapter cells = grid.getAdapter();
        // Five rows of two columns give 10 cells.
        assertEquals(10, cells.getCount());
        // A header cell has no item.
        assertNull(cells.getItem(0));
        // Cell 5 is the filler after A3 and cannot be clicked.
        assertFalse(cells.isEnabled(5));
        assertEquals("A3", cells.getItem(4));
        assertEquals("B1", cells.getItem(8));

        // Every cell is clicked, headers and fillers too; only the four item cells are expected to
        // reach the listener, with their item positions.
        for (int cell = 0; cell < cells.getCount(); cell++) {
            grid.performItemClick(null, cell, cells.getItemId(cell));
        }
        assertEquals(Arrays.asList(0, 1, 2, 3), clicked);

        // a new item in group A pushes group B one row down
        items.insert("A4", 3);
        // cells is the adapter fetched earlier; the same object shows the insert, so it follows
        // the items live.
        assertEquals(10, cells.getCount());
        assertEquals("A4", cells.getItem(5));
        assertEquals("B1", cells.getItem(8));
        grid.setNumColumns(3);
        // cells: [hA, -, -] [A1, A2, A3] [A4, -, -] [hB, -, -] [B1, -, -]
        assertEquals(15, cells.getCount());
        // B1 starts the fifth row: 4 × 3 = 12.
        assertEquals("B1", cells.getItem(12));
    }
}
