// Stand-in for the MuPDF core: opens the file and counts its pages (the "/Type /Page" objects);
// nothing is rendered. A file that is not a PDF fails to open.
package com.beldabex.epublish.mupdf;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int mPageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        String text = read(new File(filename));
        if (!text.startsWith("%PDF")) {
            throw new Exception("Cannot open document: " + filename);
        }
        int count = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            count++;
        }
        mPageCount = count;
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    public int countPages() {
        return mPageCount;
    }

    public void onDestroy() {
    }
}
