/*
 * The picture callback passes a URI string and one of the three statuses from the nested enum.
 */
package ch.nth.cityhighlights.listeners;

public interface PhotoPickerListener
{
    public enum PhotoPickerErrorStatuses
    {
        NO_ERROR,

        MINIMUM_WIDTH_PROBLEM, GENERAL_IMAGE_ERROR
    }

    void onPictureCreated(String uriToPictureFile, PhotoPickerErrorStatuses pictureStatus);
}
