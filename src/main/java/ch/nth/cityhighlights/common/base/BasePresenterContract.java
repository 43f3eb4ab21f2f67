/*
 * Declares the paired subscribe and unsubscribe calls every presenter implements.
 */
package ch.nth.cityhighlights.common.base;

public interface BasePresenterContract {
    void subscribe();
    void unsubscribe();
}
