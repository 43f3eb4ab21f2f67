/*
 * Implementations load one ad from the given extras, report its progress to the listener, and
 * return the loaded view, or null.
 */
package ch.nth.mas;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface MasAdapter {

    void requestAd(@NonNull Context context, @NonNull AdListener listener, @NonNull Bundle extras);

    @Nullable
    View getAdView();
}
