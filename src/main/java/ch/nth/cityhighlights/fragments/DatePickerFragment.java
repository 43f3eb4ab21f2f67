/*
 * Packs the initial date, the range role and the title into the fragment arguments in newInstance,
 * and reads them back in onCreateDialog to choose the date the dialog opens on and whether it gets
 * a lower bound. The user's choice is relayed through onDateSet to the single listener held in
 * mListener. That listener is not stored in the arguments, so after the fragment is recreated it
 * must be set again, or picks are dropped.
 */
package ch.nth.cityhighlights.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import ch.nth.cityhighlights.views.CustomDatePickerDialog;

import java.util.Calendar;

/**
 * Date picker dialog that hands the picked date to the listener set with setOnDateSetListener.
 * Date parts of -1 mean "not picked yet" and fall back to today. When the end date of a range is
 * picked, the start date is its minimum.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Kept only in memory; null until setOnDateSetListener is called.
     */
    private DatePickerDialog.OnDateSetListener mListener;

    public static DatePickerFragment newInstance(int year, int month, int day) {
        // Single-date form: no title, not the end of a range, and an end date of all -1, which
        // isSet treats as unset.
        return newInstance(null, year, month, day, false, -1, -1, -1);
    }

    public static DatePickerFragment newInstance(String title, int startYear, int startMonth, int startDay,
            boolean selectingEndDate, int endYear, int endMonth, int endDay) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        // Stored as {year, month, day} and passed straight to Calendar.set, so the month is
        // zero-based.
        args.putIntArray("start", new int[]{startYear, startMonth, startDay});
        args.putBoolean("select.end", selectingEndDate);
        args.putIntArray("end", new int[]{endYear, endMonth, endDay});
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    private static boolean isSet(int[] date) {
        // A date counts only when all three parts differ from -1, so a partly filled {y, -1, d} is
        // treated as unset.
        return date != null && date[0] != -1 && date[1] != -1 && date[2] != -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int[] start = args.getIntArray("start");
        int[] end = args.getIntArray("end");
        boolean selectingEnd = args.getBoolean("select.end");

        Calendar calendar = Calendar.getInstance();
        // End picking opens on the end date, or on the start date while no end is set; otherwise
        // it opens on the start date. If the chosen date is unset, the calendar stays at now.
        int[] shown = selectingEnd ? (isSet(end) ? end : start) : start;
        if (isSet(shown)) {
            calendar.set(shown[0], shown[1], shown[2]);
        }

        CustomDatePickerDialog dialog = new CustomDatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (selectingEnd && isSet(start)) {
            Calendar min = Calendar.getInstance();
            // Midnight of the start day, with all three parts taken from the start array.
            min.set(start[0], start[1], start[2], 0, 0, 0);
            // the minimum is exclusive in CustomDatePickerDialog, so allow the start day itself
            min.add(Calendar.MILLISECOND, -1);
            dialog.setMinDate(min.getTime());
            // The same bound goes to the dialog and to its inner DatePicker, so both enforce it.
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        String title = args.getString("title");
        // A null or empty title keeps the dialog's default title.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the picked date is dropped.
        if (mListener != null) {
            mListener.onDateSet(view, year, month, day);
        }
    }
}
