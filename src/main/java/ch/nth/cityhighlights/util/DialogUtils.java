/*
 * Builds and shows AppCompat alert dialogs with up to three buttons that forward clicks to an
 * OnDialogClickListener. All the overloads feed the full method, where an empty or null label
 * means that button is left out. A null context shows nothing.
 */
package ch.nth.cityhighlights.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import ch.nth.cityhighlights.R;

public class DialogUtils {

	public static void showAlertDialog(Context context, String title, String message, String okBtnMessage) {
		// Clicks go to a listener that does nothing, so the single button only closes the dialog.
		showAlertDialog(context, true, title, message, okBtnMessage, "", "", false, new OnDialogClickListener() {
			@Override
			public void onPositiveBtnClicked(String result) {
			}

			@Override
			public void onNegativeBtnClicked() {
			}

			@Override
			public void onNeutralBtnClicked() {
			}
		});
	}

	public static void showAlertDialog(Context context, String title, String message, String positiveBtnMessage, String negativeBtnMessage, OnDialogClickListener listener) {
		showAlertDialog(context, true, title, message, positiveBtnMessage, negativeBtnMessage, "", false, listener);
	}

	public static void showAlertDialog(Context context, String title, String message, String okBtn, OnDialogClickListener listener) {
		showAlertDialog(context, true, title, message, okBtn, "", "", false, listener);
	}

	public static void showAlertDialog(Context context, boolean isCancelable, String title, String message, String okBtn, String negativeBtn, OnDialogClickListener listener) {
		showAlertDialog(context, isCancelable, title, message, okBtn, negativeBtn, "", false, listener);
	}

	/**
	 * The message is required and an empty one throws IllegalArgumentException, while the title is
	 * optional. A null listener is allowed, and then clicks only close the dialog. The positive
	 * callback always receives null.
	 */
	public static void showAlertDialog(Context context, boolean isCancelable, String title, String message, String okBtn, String negativeBtn, String neutralBtnText, boolean centerButtons,
			final OnDialogClickListener listener) {
		if (context == null)
			return;
		AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog).create();
		dialog.setCancelable(isCancelable);
		int buttonCount = 0;
		if (!TextUtils.isEmpty(message)) {
			dialog.setMessage(message);
		} else
			throw new IllegalArgumentException("Alert dialog must contain message!");
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		if (!TextUtils.isEmpty(okBtn)) {
			buttonCount++;
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, okBtn, (dialog1, which) -> {
				if (listener != null) {
					listener.onPositiveBtnClicked(null);
				}
			});
		}
		if (!TextUtils.isEmpty(negativeBtn)) {
			buttonCount++;
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeBtn, (dialog12, which) -> {
				if (listener != null) {
					listener.onNegativeBtnClicked();
				}
			});
		}
		if (!TextUtils.isEmpty(neutralBtnText)) {
			buttonCount++;
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralBtnText, (dialog13, which) -> {
				if (listener != null) {
					listener.onNeutralBtnClicked();
				}
			});
		}
		// Centering runs after show(), when the dialog's buttons exist to fetch. It applies only
		// when all three buttons were added, and it assumes each button's layout params are
		// LinearLayout.LayoutParams.
		dialog.show();
		if (centerButtons && buttonCount == 3) {
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			b.setLayoutParams(layoutParams);
			b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			b.setLayoutParams(layoutParams);
			b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			b.setLayoutParams(layoutParams);
		}
	}
}
