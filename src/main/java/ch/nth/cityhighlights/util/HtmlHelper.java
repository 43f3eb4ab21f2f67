package ch.nth.cityhighlights.util;

import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for HTML related operations
 */
public class HtmlHelper {

    /**
     * Loaded once per process and shared by all callers; empty means not loaded yet or loading
     * failed.
     */
    private static String mBaseHtml; // base html string with %XXX_BODY_XXX% indicator
    
    /**
     * Get HTML string with specified text inside body
     *
     * @param context current context
     * @param text text to be shown in webView
     *
     * @return html string
     */
    public static String getHtml(final Context context, final String text) {
        // A failed load stores "", so the next call tries again.
        if (TextUtils.isEmpty(mBaseHtml)) { // load mBaseHtml from res
            if (context != null) { // load mBaseHtml from raw resource
                final InputStream inputStream = context.getResources().openRawResource(
                        R.raw.description);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                final byte buf[] = new byte[4096];
                int len;
                try {
                    while ((len = inputStream.read(buf)) != -1) {
                        byteArrayOutputStream.write(buf, 0, len);
                    }
                    // Bytes are decoded with the platform default charset.
                    mBaseHtml = byteArrayOutputStream.toString();
                } catch (IOException e) {
                    mBaseHtml = "";
                }
            } else {
                mBaseHtml = "";
            }
        }
        if (TextUtils.isEmpty(mBaseHtml)) {
            // Without a template, the text is returned unwrapped.
            return text;
        } else {
            return mBaseHtml.replace("%XXX_BODY_XXX%", text);
        }
    }
}
