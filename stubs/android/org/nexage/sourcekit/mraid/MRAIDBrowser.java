// Stand-in for the nexage MRAID in-app browser: an empty screen holding the button bar
// (buttonLayout) that subclasses may hide; it loads nothing.
package org.nexage.sourcekit.mraid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class MRAIDBrowser extends Activity {

    protected LinearLayout buttonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        buttonLayout = new LinearLayout(this);
        root.addView(buttonLayout);
        setContentView(root);
    }
}
