package ch.nth.mas.mraid;

/**
 * Wrapper for the resource class when building MRAID ad provider as an AAR archive.
 * 
 */
public final class R {

    private R() {
    }
}
