/*
 * Holds one diaryEntry element of an update response: its id, and the photos listed inline as
 * diary_entry_images elements, each parsed into a DiaryPhoto. Unknown elements are ignored because
 * the root is not strict.
 */
package ch.nth.cityhighlights.models.diary.updateresponse;

import ch.nth.cityhighlights.models.diary.DiaryPhoto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "diaryEntry", strict = false)
public class DiaryEntryResponse {


    @Element(name = "id", required = false)
    private int diaryEntryId;

    /**
     * Starts as an empty list rather than null. The setter replaces the list object itself.
     */
    @ElementList(entry = "diary_entry_images", inline = true, required = false)
    private List<DiaryPhoto> photos = new ArrayList<>();

    /**
     * @return the photos
     */
    public List<DiaryPhoto> getPhotos() {
        return photos;
    }

    /**
     * @param photos the photos to set
     */
    public void setPhotos(List<DiaryPhoto> photos) {
        this.photos = photos;
    }

    /**
     * @return the diaryEntryId
     */
    public int getDiaryEntryId() {
        return diaryEntryId;
    }

    /**
     * @param diaryEntryId the diaryEntryId to set
     */
    public void setDiaryEntryId(int diaryEntryId) {
        this.diaryEntryId = diaryEntryId;
    }

}
