package ch.nth.cityhighlights.util;

/**
 * Marker interface for classes involved in tutorial-related actions.
 */
public interface TutorialMarker {
	
}
