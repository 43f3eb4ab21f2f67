/*
 * Callbacks for a dialog's three buttons; only the positive one receives a tag.
 */
package ch.nth.cityhighlights.util;

public interface OnDialogClickListener {
	
	void onPositiveBtnClicked(String tag);
	
	void onNegativeBtnClicked();
	
	void onNeutralBtnClicked();
}
