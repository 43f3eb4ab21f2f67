/*
 * Opens ad content in the MRAID browser with its button bar hidden.
 */
package ch.nth.mas;

import android.os.Bundle;
import android.view.View;

import org.nexage.sourcekit.mraid.MRAIDBrowser;

public class MasActivity extends MRAIDBrowser {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buttonLayout.setVisibility(View.GONE);
    }
}
