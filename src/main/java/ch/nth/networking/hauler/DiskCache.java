/*
 * Stores responses as files in a subfolder of the app cache directory, one file per URL named from
 * hashes of the URL's two halves, and reads them back through a caller-supplied Parser. A
 * CacheEditor writes new entries: it wraps the response stream so that whatever the caller reads
 * is copied into a temp file, which commit renames to the real name and cancel deletes. get,
 * delete and purge lock on the DiskCache instance; editors write without that lock. All of them
 * first check isUsable.
 */
package ch.nth.networking.hauler;

import android.content.Context;
import android.util.Log;

import ch.nth.android.utils.appcontext.AppContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing a disk-cache. Currently used by {@link HurlCache}.
 * 
 * @see HurlCache
 */
class DiskCache {
    private static final String DEFAULT_CACHE_DIR = "hurl_cache";
    private static final String TAG = "DiskCache";

    /**
     * Null when no AppContext was available at construction. Otherwise the directory can still be
     * missing if mkdirs failed, which isUsable detects.
     */
    private final File mRootDirectory;

    /**
     * Creates a new DiskCache instance with the default root folder. Check
     * {@link #isUsable()} before performing any operations.
     */
    DiskCache() {
        this(DEFAULT_CACHE_DIR);
    }

    /**
     * Creates a new DiskCache instance.
     * 
     * @param cacheDirectory
     *            The name of the desired cache directory.
     */
    DiskCache(String cacheDirectory) {
        final Context context = AppContext.get();
        if (context != null) {
            mRootDirectory = new File(context.getCacheDir(), cacheDirectory);

            final boolean exists = mRootDirectory.exists();
            if (!exists) {
                // A failure is only logged. The instance is still built, and later get returns
                // null, delete false, purge nothing, and editors write nothing.
                if (mRootDirectory.mkdirs()) {
                    HaulerLog.v("disk cache directory '%s' successfully created", cacheDirectory);
                } else {
                    HaulerLog.v("failed to create disk cache directory '%s'", cacheDirectory);
                }
            }
        } else {
            mRootDirectory = null;
        }
    }

    /**
     * Getter for the root directory of this cache.
     * 
     * @return The root directory.
     */
    File getRootDirectory() {
        return mRootDirectory;
    }

    /**
     * States if the cache can be used, e.g. if the root folder exists.
     * 
     * @return True if the object is usable, false if the object can not be used.
     */
    boolean isUsable() {
        // Existence is checked on every call, so a directory removed later makes the cache
        // unusable from then on.
        return mRootDirectory != null && mRootDirectory.exists();
    }

    /**
     * This function is synchronized.
     */
    public synchronized <T> T get(String url, Parser<T> parser) throws Exception {
        // An unusable cache gives null, whereas a missing entry throws IOException from readFile,
        // so a cache miss reaches the caller as an exception.
        if (!isUsable()) {
            return null;
        }

        File file = getFileForKey(url);
        return readFile(file, parser);
    }

    /**
     * This function is synchronized.
     */
    synchronized boolean delete(String url) {
        if (!isUsable()) {
            return false;
        }

        File file = getFileForKey(url);
        return deleteFile(file);
    }

    private String getFilenameForKey(String url) {
        // The name is the hash of the first half followed by the hash of the second half. For
        // example, "abcd" gives 3105 for "ab" and 3169 for "cd", so the file is 31053169. For odd
        // lengths the second half is one character longer, an empty url gives "00", a negative
        // hash adds a minus sign, and URLs with equal half-hashes share one file.
        int firstHalfLength = url.length() / 2;
        String localFilename = String.valueOf(url.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(url.substring(firstHalfLength).hashCode());
        return localFilename;
    }

    public File getFileForKey(String url) {
        if (!isUsable()) {
            return null;
        }

        return new File(mRootDirectory, getFilenameForKey(url));
    }

    private <T> T readFile(File file, Parser<T> parser) throws Exception {
        if (parser == null) {
            throw new IllegalArgumentException("parser == null");
        }
        if ((file == null) || !file.exists()) {
            throw new IOException("file not found");
        }

        HaulerLog.v("reading cache file: %s", file.getName());

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The parser consumes the stream, which is closed afterwards whether parsing returns
            // or throws.
            return parser.parse(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Returns false when the entry does not exist or could not be removed.
        return file.delete();
    }

    Editor newEditor(InputStream response, String url) {
        return new CacheEditor(response, url);
    }

    /**
     * This function is synchronized.
     */
    public synchronized void purge() {
        if (!isUsable()) {
            return;
        }

        // listFiles gives null when the directory cannot be listed, and then nothing is deleted;
        // individual delete failures are ignored.
        File[] files = mRootDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A wrapper input stream.
     */
    static private class InstrumentedInputStream extends InputStream {
        /**
         * Every method forwards to this stream; CachingInputStream hooks in on the reads.
         */
        protected volatile InputStream in;

        protected InstrumentedInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            in.close();
        }

        @Override
        synchronized public void mark(int readLimit) {
            in.mark(readLimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return in.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return in.read(buffer, offset, length);
        }

        @Override
        synchronized public void reset() throws IOException {
            in.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            return in.skip(byteCount);
        }
    }

    /**
     * An input stream capable of writing read data to the provided output stream.
     */
    static class CachingInputStream extends InstrumentedInputStream {
        private final OutputStream mOutputStream;

        protected CachingInputStream(InputStream in, OutputStream outFile) {
            super(in);
            mOutputStream = outFile;
        }

        @Override
        public synchronized int read() throws IOException {
            // Only bytes actually read are copied; -1 marks the end of the stream and is not
            // written.
            int result = super.read();
            if (result != -1) {
                mOutputStream.write(result);
            }
            return result;
        }

        @Override
        public synchronized int read(byte[] buffer) throws IOException {
            // super.read(buffer) goes straight to the wrapped stream, not through the
            // three-argument override below, so each byte is copied only once.
            int count = super.read(buffer);
            if (count > 0) {
                mOutputStream.write(buffer, 0, count);
            }
            return count;
        }

        @Override
        public synchronized int read(byte[] buffer, int start, int length) throws IOException {
            int count = super.read(buffer, start, length);
            if (count > 0) {
                mOutputStream.write(buffer, start, count);
            }
            return count;
        }

        /**
         * Closes only the cache file, not the source stream. Flush and close errors are ignored,
         * so commit and cancel still continue.
         */
        synchronized void flushAndClose() {
            if (mOutputStream != null) {
                try {
                    mOutputStream.flush();
                } catch (IOException ignored) {
                }

                try {
                    mOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public boolean markSupported() {
            return false; // mark/reset would write replayed data to the cache twice
        }
    }

    /**
     * Writes into a temporary file first and renames it to the real file on
     * commit.
     */
    class CacheEditor extends Editor {
        /**
         * Null when the cache is unusable or the temp file could not be opened; the editor then
         * passes the raw input through, and commit returns false.
         */
        private final CachingInputStream mCachingInput;
        private final File mRealFile;
        private final File mTempFile;
        private final InputStream mInput;

        /**
         * An inner class, so it uses the enclosing cache's root directory and filename scheme, and
         * entries land where get looks for them.
         */
        public CacheEditor(InputStream input, String url) {
            mInput = input;

            BufferedOutputStream cout;
            if (isUsable()) {
                String filename = getFilenameForKey(url);

                mRealFile = new File(mRootDirectory, filename);
                // Data goes to filename_temp first, so the real file appears only when commit
                // renames a finished temp file.
                mTempFile = new File(mRootDirectory, filename + "_temp");

                try {
                    cout = new BufferedOutputStream(new FileOutputStream(mTempFile));
                } catch (Exception e) {
                    Log.v(TAG, "disk cache editor failed to create stream");

                    cout = null;
                }
            } else {
                mTempFile = null;
                mRealFile = null;

                cout = null;
            }
            // The tee wraps the caller's input, which is not closed by this editor.
            mCachingInput = (cout != null ? new CachingInputStream(input, cout) : null);
        }

        @Override
        public InputStream getInputStream() {
            return (mCachingInput != null ? mCachingInput : mInput);
        }

        @Override
        boolean commit() {
            if (mCachingInput != null) {
                mCachingInput.flushAndClose();
            }

            // Succeeds only if a temp file exists and the rename works. The cached bytes are only
            // those the caller read before commit, so the stream must be read to its end first.
            return (mTempFile != null && mTempFile.exists() && mTempFile.renameTo(mRealFile));
        }

        @Override
        boolean cancel() {
            if (mCachingInput != null) {
                mCachingInput.flushAndClose();
            }

            // Returns false if no temp file was created or deletion failed; a real file from an
            // earlier commit is left unchanged.
            return mTempFile != null && mTempFile.delete();
        }
    }

}
