/*
 * Shows a frameless progress spinner that cannot be cancelled and fills its window. The factory
 * methods set either fullscreen or a type, and the type is only stored and returned by getType.
 * show commits its own transaction, and onPause dismisses the dialog, so it never outlives a
 * pause.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

import ch.nth.cityhighlights.R;

public class ProgressDialogFragment extends DialogFragment {
	private int type;
	private boolean fullscreen;

	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	/**
	 * The fullscreen flag stays false, so this instance gets the plain frameless style.
	 */
	public static ProgressDialogFragment newInstance(int type) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.type = type;
		return fragment;
	}

	public static ProgressDialogFragment newInstance(boolean fullscreen) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.fullscreen = fullscreen;
		return fragment;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen uses the Holo fullscreen theme from Honeycomb on and the black fullscreen
		// theme before it. Theme 0 lets DialogFragment choose the theme.
		if (fullscreen) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
			} else {
				this.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			}
		} else {
			this.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		}
		this.setCancelable(false);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		// Allow committing even after the activity state has been saved
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null && getDialog().getWindow() != null) {
			// Stretches the window to match its parent in both width and height.
			getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getDialog() != null) {
			// Allowing state loss avoids an exception when the pause comes after the activity
			// state has been saved.
			this.dismissAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_dialog_layout, container, false);
		ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.progress_bar));
		progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		return view;
	}

	public int getType() {
		return type;
	}
}
