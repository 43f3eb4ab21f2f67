/*
 * Shows and dismisses one progress dialog fragment whose reference the caller keeps: each method
 * returns the fragment the caller should store next, and one shared lock serialises all of them.
 */
package ch.nth.cityhighlights.util;

import android.support.v4.app.FragmentManager;

import ch.nth.cityhighlights.fragments.ProgressDialogFragment;

/**
 * Util class to initialise and dismiss the progress dialog.
 *
 */
public class UiHelper {
    private static final Object lock = new Object();

    public static ProgressDialogFragment showDialog(ProgressDialogFragment pdFragment, FragmentManager manager) {
        return showDialog(pdFragment, manager, 0);
    }

    public static ProgressDialogFragment showDialog(ProgressDialogFragment pdFragment, FragmentManager manager, final int type) {
        synchronized (lock) {
            // A fragment already passed in is returned as is, so repeated calls do not stack
            // dialogs; without a manager nothing is shown and the fragment passed in, possibly
            // null, comes back.
            if (manager != null && pdFragment == null) {
                pdFragment = ProgressDialogFragment.newInstance(type);
                pdFragment.show(manager, null);
            }
            return pdFragment;
        }
    }

    public static ProgressDialogFragment showDialog(ProgressDialogFragment pdFragment, FragmentManager manager, final boolean cancelable) {
        synchronized (lock) {
            if (manager != null && pdFragment == null) {
                pdFragment = ProgressDialogFragment.newInstance(cancelable);
                pdFragment.show(manager, null);
            }
            return pdFragment;
        }
    }

    public static ProgressDialogFragment dismissDialog(ProgressDialogFragment pdFragment) {
        return dismissDialog(pdFragment, 0);
    }

    public static ProgressDialogFragment dismissDialog(ProgressDialogFragment pdFragment, final int type) {
        synchronized (lock) {
            // Only a dialog whose type matches is dismissed, and then null is returned; on a type
            // mismatch or a failed dismiss the same fragment comes back.
            if (pdFragment != null && pdFragment.getType() == type) {
                try {
                    pdFragment.dismiss();
                    pdFragment = null;
                } catch (Exception ex) {
                    Utils.doLogException(ex);
                }
            }
            return pdFragment;
        }
    }
    
}
