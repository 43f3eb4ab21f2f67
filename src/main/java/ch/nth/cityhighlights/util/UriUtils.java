/*
 * Maps a picked image Uri to a readable file path by trying three sources in turn: the Uri's own
 * path for file Uris, the media store's DATA column for content Uris, then a copy streamed into
 * the cache directory. Each stage's failure is logged and leads to the next stage or to null.
 */
package ch.nth.cityhighlights.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Resolves image Uris (file or content) to file paths.
 */
public class UriUtils {

	/**
	 * The path of a file Uri; for a content Uri the media DATA column, or else a copy of its
	 * content in the cache directory. Null when the Uri cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (context == null || uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		// Any other scheme, such as http, is not resolved at all.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
			return null;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				String path = index >= 0 ? cursor.getString(index) : null;
				// A stored path counts only if that file can be read; otherwise control falls
				// through to copying the stream.
				if (!TextUtils.isEmpty(path) && new File(path).canRead())
					return path;
			}
		} catch (Exception e) {
			// Query failures are only logged, so the stream copy below still runs.
			Utils.doLogException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			// The name comes from the Uri's hash, so picking the same Uri again overwrites the
			// same cache file; the suffix is always .jpg.
			File copy = new File(context.getCacheDir(), "picked_" + Math.abs(uri.toString().hashCode()) + ".jpg");
			FileUtils.copyInputStreamToFile(in, copy);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			Utils.doLogException(e);
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ignored) {
			}
		}
	}
}
