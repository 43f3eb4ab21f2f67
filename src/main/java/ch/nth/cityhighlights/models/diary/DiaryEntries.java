package ch.nth.cityhighlights.models.diary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The Class DiaryEntries.
 */
@Root
public class DiaryEntries implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 638469424438760714L;

    /** The diary entries list. */
    @ElementList(inline = true, name = "diaryEntries", required = false)
    private List<DiaryEntry> diaryEntriesList = new ArrayList<DiaryEntry>();

    /**
     * Gets the diary entries list.
     * 
     * @return the diary entries list
     */
    public List<DiaryEntry> getDiaryEntriesList() {
        return diaryEntriesList;
    }

    /**
     * Sets the diary entries list.
     * 
     * @param diaryEntriesList
     *            the new diary entries list
     */
    public void setDiaryEntriesList(List<DiaryEntry> diaryEntriesList) {
        this.diaryEntriesList = diaryEntriesList;
    }

    /**
     * Gets the unactive diaries.
     * 
     * @return the unactive diaries
     */
    public List<DiaryEntry> getUnactiveDiaries() {
        List<DiaryEntry> unactiveDiaries = new ArrayList<DiaryEntry>();
        if (diaryEntriesList != null) {
            for (DiaryEntry diaryEntry : diaryEntriesList) {

                if (diaryEntry.isMustDelete()) {
                    unactiveDiaries.add(diaryEntry);
                } else if (diaryEntry.isMustUpdate()) {
                    unactiveDiaries.add(diaryEntry);
                }
            }
        }
        return unactiveDiaries;
    }
}
