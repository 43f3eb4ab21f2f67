/*
 * Callback pair that receives either a Bitmap result or an int response code on error.
 */
package ch.nth.cityhighlights.listeners;

import android.graphics.Bitmap;

public interface BitmapResponseListener
{
    void onSuccess(Bitmap result);

    void onError(int responseCode);
}
