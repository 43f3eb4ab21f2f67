package ch.nth.networking.hauler;

import java.io.InputStream;

/**
 * Abstract editor class that provides a wrapper for the input stream to be read by
 * either a request or the underlying DiskCache.
 * 
 * @see DiskCache
 */
abstract class Editor {

    /**
     * The returned input stream must be read to allow the cache file to be written.
     * 
     * @return The input stream that should be read to allow writing.
     */
    abstract InputStream getInputStream();

    /**
     * Closes the used streams and saves valid data.
     * 
     * @return True if writing was successful, false otherwise.
     */
    abstract boolean commit();

    /**
     * Closes the used streams and discards any saved data.
     * 
     * @return True if the canceling was successful, false otherwise.
     */
    abstract boolean cancel();

    /**
     * Dummy editor implementation, used when the cache is disabled.
     */
    static class DummyEditor extends Editor {
        private final InputStream mStream;

        /**
         * Both commit and cancel report false, so callers can tell that nothing was cached.
         */
        DummyEditor(InputStream in) {
            mStream = in;
        }

        @Override
        InputStream getInputStream() {
            return mStream;
        }

        @Override
        boolean cancel() {
            return false;
        }

        @Override
        boolean commit() {
            return false;
        }
    }
}
