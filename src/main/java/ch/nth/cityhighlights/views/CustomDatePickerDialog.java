/*
 * A DatePickerDialog that keeps the picked date between a minimum and a maximum. These default to
 * 1 January 1970 and 1 January 3000 and can be replaced through the setters. onDateChanged checks
 * every change and snaps a date that falls outside back to the bound it crossed.
 */
package ch.nth.cityhighlights.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class CustomDatePickerDialog extends DatePickerDialog {

	private Date minDate;
	private Date maxDate;
	
	public CustomDatePickerDialog(Context context,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		init(year, monthOfYear, dayOfMonth);

	}

	public CustomDatePickerDialog(Context context, int theme,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		init(year, monthOfYear, dayOfMonth);
	}
	
	private void init(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so 0 is January; hours, minutes and seconds keep the
		// current time of day.
		c.set(1970, 0, 1);
		minDate = c.getTime();
		c.set(3000, 0, 1);
		maxDate = c.getTime();
		c.set(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		Date newDate = calendar.getTime();
		
		// A date equal to or before minDate is reset to minDate, and one after maxDate is reset to
		// maxDate.
		if (!minDate.before(newDate)) {
			calendar.setTime(minDate);
			view.updateDate(calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH));
		} else if (maxDate.before(newDate)) {
			calendar.setTime(maxDate);
			view.updateDate(calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
	
	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}
}
