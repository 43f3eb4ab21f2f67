/*
 * Shows a dialog that lets the user pick a date and, optionally, a time, then reports the choice
 * to a registered listener. newInstance packs the start value, the time flag and the date limits
 * into the arguments, and onCreate reads them back, falling back to the current moment.
 * onCreateView builds the pickers and fills them from that value. The apply button passes the
 * picked values back through setDateTimeListener's listener and closes the dialog; with no
 * listener set, the click only dismisses.
 */
package ch.nth.cityhighlights.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.DateTimePickerListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerFragment extends DialogFragment {

    /**
     * Title format when the time matters; the short format below is used when only the date is
     * shown.
     */
    private SimpleDateFormat mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    private SimpleDateFormat mSimpleDateFormatToShort = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private DatePicker mDatePicker;

    private TimePicker mTimePicker;

    private Button mButtonApply;

    private DateTimePickerListener mListener;

    private Date mDateTime;

    /**
     * A limit of 0 means no limit, so onCreateView applies a bound only when it is non-zero.
     */
    private Long mMinimumDate = 0L;

    private Long mMaximumDate = 0L;

    /**
     * When false, the time picker is hidden, the title drops the time and the reported hour and
     * minute are 0.
     */
    private boolean mRelevantTime = true;

    public static DateTimePickerFragment newInstance(Date dateTime, boolean relevantTime, long minimumDate, long maximumDate) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();

        Bundle args = new Bundle();
        args.putSerializable("date", dateTime);
        args.putBoolean("relevant.time", relevantTime);
        args.putLong("minimum.date", minimumDate);
        args.putLong("maximum.date", maximumDate);
        fragment.setArguments(args);

        return fragment;
    }

    public DateTimePickerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.mDateTime = (Date) getArguments().getSerializable("date");
            this.mRelevantTime = getArguments().getBoolean("relevant.time");
            this.mMinimumDate = getArguments().getLong("minimum.date");
            this.mMaximumDate = getArguments().getLong("maximum.date");
        }

        // A null or missing date starts the pickers and the title at the current moment.
        if (mDateTime == null) {
            Calendar current = Calendar.getInstance(Locale.US);
            mDateTime = current.getTime();
        }
    }

    private void updateViewValues(Date dateTime) {
        if (dateTime != null) {
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.setTime(dateTime);

            // Calendar.MONTH is zero-based, which is the same convention DatePicker.updateDate
            // expects, so the value passes through unchanged.
            mDatePicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is built from mDateTime, so onCreate must already have filled it; the title
        // shows the starting value, not later picker changes.
        dialog.setTitle(getDialogTitle());

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_time_picker, container, false);

        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker_picker_fragment);
        if (mDatePicker != null) {
            if (mMinimumDate != 0) {
                mDatePicker.setMinDate(mMinimumDate);
            }
            if (mMaximumDate != 0) {
                mDatePicker.setMaxDate(mMaximumDate);
            }
        }

        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker_picker_fragment);
        if (mTimePicker != null) {
            // The hour is read as 0 to 23 in notifyListener, so the 24-hour view keeps the display
            // and the stored value aligned.
            mTimePicker.setIs24HourView(true);
            mTimePicker.setVisibility(mRelevantTime ? View.VISIBLE : View.GONE);
        }

        mButtonApply = (Button) view.findViewById(R.id.button_picker_fragment);
        mButtonApply.setOnClickListener(mOnClickListener);

        updateViewValues(mDateTime);

        return view;
    }

    public void setDateTimeListener(DateTimePickerListener listener) {
        this.mListener = listener;
    }

    private String getDialogTitle() {
        String title = (mRelevantTime ? mSimpleDateFormatTo.format(mDateTime.getTime()) : mSimpleDateFormatToShort.format(mDateTime.getTime()));
        return title.toString();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            notifyListener();
            dismiss();
        }
    };

    private void notifyListener() {
        if (mListener != null) {
            // The calendar starts at the current moment; only the date fields, hour and minute are
            // overwritten, so seconds and milliseconds keep their current values.
            Calendar calendar = Calendar.getInstance(Locale.US);
            calendar.set(Calendar.YEAR, mDatePicker.getYear());
            calendar.set(Calendar.MONTH, mDatePicker.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
            calendar.set(Calendar.HOUR_OF_DAY, mRelevantTime ? mTimePicker.getCurrentHour() : 0);
            calendar.set(Calendar.MINUTE, mRelevantTime ? mTimePicker.getCurrentMinute() : 0);

            mListener.onDateTimeSelected(calendar);
        }
    }
}
