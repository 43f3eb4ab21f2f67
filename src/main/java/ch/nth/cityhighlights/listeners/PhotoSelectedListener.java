/*
 * Single callback that receives the selected photos as a list of path strings.
 */
package ch.nth.cityhighlights.listeners;

import java.util.List;

public interface PhotoSelectedListener
{
    public void onPhotoSelected(List<String> selectedPaths);
}
