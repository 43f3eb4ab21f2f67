package ch.nth.cityhighlights.service;

/**
 * Listener for data download progress.
 */
public interface DataDownloadListener {

    /**
     * Called when the download moves to step newStep.
     */
    void onProgressStepChanged(int newStep);

    void onServiceCommandReceived(int resultCode, int maxSteps);
}
