package ch.nth.mas;

/**
 * Ad lifecycle events. AdView implements this to receive them from a MasAdapter and forwards each
 * one to its own listener.
 */
public interface AdListener {
    /**
     * Called when an ad is loaded.
     */
    void onAdLoaded();

    /**
     * Called when an ad cannot be loaded.
     */
    void onAdFailedToLoad();

    /**
     * Called when an ad is clicked.
     */
    void onAdClicked();

    /**
     * Called when an ad is opened.
     */
    void onAdOpened();

    /**
     * Called when an ad is closed.
     */
    void onAdClosed();

    /**
     * Called when an ad leaves the application.
     */
    void onAdLeftApplication();
}
