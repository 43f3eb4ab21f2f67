/*
 * Single callback that receives the chosen date and time packed into one Calendar.
 */
package ch.nth.cityhighlights.listeners;

import java.util.Calendar;

public interface DateTimePickerListener
{
    void onDateTimeSelected(Calendar calendar);
}
