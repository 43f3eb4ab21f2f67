/*
 * Callback interface for the typed result of one request.
 */
package ch.nth.networking.hauler;

/**
 * Receives the outcome of {@link Hauler#request}, always on the main thread.
 */
public interface Listener<T> {

    void onResult(Result<T> result);
}
