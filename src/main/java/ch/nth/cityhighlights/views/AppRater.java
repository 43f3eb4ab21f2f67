/*
 * Decides when to ask the user to rate the app, shows the prompt and records the answer in a
 * private preferences file. Two entries drive this: a postpone time and a disable flag. The
 * neutral button stores the postpone time. One labelled button opens the store page and then
 * disables prompts, and the other disables prompts directly. shouldDisplayRateDialog reads both
 * entries to gate the next prompt.
 */
package ch.nth.cityhighlights.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import ch.nth.cityhighlights.util.Utils;

import java.util.Calendar;

public class AppRater {
	
	/**
	 * Determines whether rate dialog should be displayed or not
	 */
	public static boolean shouldDisplayRateDialog(Context context) {		
		if(context==null)
			return false;
		boolean isValidDate = false;
		try {
			final SharedPreferences sharedPrefs = context.getSharedPreferences("cityhighlights_rate_pref", 0);
			long start_millis_pref = sharedPrefs.getLong("last_date_rating_pref", 0);
			boolean disableRate = sharedPrefs.getBoolean("not_assess_rating_pref", false);
			if(disableRate) {
				isValidDate = false;
			}
			else if(start_millis_pref==0) {	//rating has never been postponed or rated
				isValidDate = true;
			} else {
				Calendar currentTime = Calendar.getInstance();
				Calendar startTime = Calendar.getInstance();
				startTime.setTimeInMillis(start_millis_pref);
				// Due one calendar month after the postpone time, clamped to the month's end, so a
				// postpone on 31 January becomes due on the last day of February.
				startTime.add(Calendar.MONTH, 1);
				if(currentTime.after(startTime) || currentTime.equals(startTime)) {
					isValidDate = true;
				}
			}
		} catch (Exception e) {
			// Any failure leaves the result false, so the prompt is not shown.
			Utils.doLogException(e);
		}
		return isValidDate;
	}
	
	public static void postponeRating(Context context) {
		try {
			Utils.doLog("postpone rating");
			final SharedPreferences sharedPrefs = context.getSharedPreferences("cityhighlights_rate_pref", 0);
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putLong("last_date_rating_pref", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	public static void disableRating(Context context) {
		try {
			Utils.doLog("disable rating");
			final SharedPreferences sharedPrefs = context.getSharedPreferences("cityhighlights_rate_pref", 0);
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("not_assess_rating_pref", true);
			editor.commit();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	public static void showRateDialog(final Context context, String title, String message, String btn_positive, String btn_neutral, String btn_negative) {
		// On API 14 and below the two labels swap slots. swapPosNeg is passed on so that the
		// outcome follows the label, not the slot.
		final boolean swapPosNeg = Build.VERSION.SDK_INT <= 14;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(swapPosNeg ? btn_positive : btn_negative, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doRatingAction(context, swapPosNeg, true);
			}
		});
		builder.setNeutralButton(btn_neutral, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				postponeRating(context);
			}
		});
		builder.setNegativeButton(swapPosNeg ? btn_negative : btn_positive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doRatingAction(context, swapPosNeg, false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private static void doRatingAction(Context context, boolean swapPosNeg, boolean isPositive) {
		// Works out which label was pressed. With the swap, the positive slot carries
		// btn_positive; without it, the negative slot does. That label opens the store, and the
		// btn_negative label disables prompts.
		if( (swapPosNeg && isPositive) || (!swapPosNeg && !isPositive)  ) {
			startRatingIntent(context);
		} else {
			disableRating(context);
		}
	}
	
	/**
	 * Opens play store with rating view
	 */
	public static void startRatingIntent(Context ctx) {
		try {
			// The market URI opens the store listing for this app's package name.
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", ctx.getPackageName()))));
			// Runs only after startActivity returns. If no app handles the URI, the exception
			// skips this line and prompts stay enabled.
			disableRating(ctx);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	
	
}
