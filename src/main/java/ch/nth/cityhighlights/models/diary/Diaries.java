/*
 * Holds the diaries read from XML as inline "diaries" elements and derives filtered lists from
 * them. Each filter method builds a new list by walking diaryList, treats a null list as empty,
 * and sorts diaries or their entries by the mustDelete and mustUpdate flags. This lets callers
 * separate diaries that are still shown from those flagged for deletion or update.
 */
package ch.nth.cityhighlights.models.diary;

import ch.nth.cityhighlights.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The Class Diaries.
 */
@Root
public class Diaries implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -7873097776227048800L;

    /** The diaries. */
    @ElementList(inline = true, name = "diaries", required = false)
    private List<Diary> diaryList = new ArrayList<Diary>();

    /**
     * Gets the diary list.
     *
     * @return the diary list
     */
    public List<Diary> getDiaryList() {
        return diaryList;
    }

    /**
     * Sets the diary list.
     *
     * @param diaryList
     *            the new diary list
     */
    public void setDiaryList(List<Diary> diaryList) {
        this.diaryList = diaryList;
    }

    /**
     * Keeps diaries whose mustDelete flag is false, in list order. A diary flagged only for update
     * is still kept, so it also appears in getUnactiveDiaries.
     */
    public List<Diary> getActiveDiaries() {
        List<Diary> activeDiaries = new ArrayList<Diary>();
        if (diaryList != null) {
            for (Diary diary : diaryList) {
                if (!diary.isMustDelete()) {
                    activeDiaries.add(diary);
                }
            }
        }
        return activeDiaries;
    }

    /**
     * Collects diaries with mustDelete or mustUpdate set. The else-if adds a diary at most once,
     * even when both flags are true.
     */
    public List<Diary> getUnactiveDiaries() {
        List<Diary> unactiveDiaries = new ArrayList<Diary>();
        if (diaryList != null) {
            for (Diary diary : diaryList) {
                if (diary.isMustDelete()) {
                    unactiveDiaries.add(diary);
                } else if (diary.isMustUpdate()) {
                    unactiveDiaries.add(diary);
                }
            }
        }
        return unactiveDiaries;
    }

    /**
     * Flattens the entries of every diary in list order. Each diary's getDiaryEntries must return
     * a non-null list, or the inner loop throws.
     */
    public List<DiaryEntry> getAllDiaryEntries() {
        List<DiaryEntry> diaryEntries = new ArrayList<DiaryEntry>();
        if (diaryList != null) {
            for (Diary diary : diaryList) {
                for (DiaryEntry diaryEntry : diary.getDiaryEntries()) {
                    diaryEntries.add(diaryEntry);
                }
            }
        }
        return diaryEntries;
    }

    /**
     * Applies the same delete-or-update rule as getUnactiveDiaries to the entries of all diaries.
     * A null diary list is logged and gives an empty result.
     */
    public List<DiaryEntry> getUnactiveDiaryEntries() {
        List<DiaryEntry> unactiveDiaryEntries = new ArrayList<DiaryEntry>();
        if (diaryList != null) {
            for (Diary diary : diaryList) {
                for (DiaryEntry diaryEntry : diary.getDiaryEntries()) {

                    if (diaryEntry.isMustDelete()) {
                        unactiveDiaryEntries.add(diaryEntry);
                    } else if (diaryEntry.isMustUpdate()) {
                        unactiveDiaryEntries.add(diaryEntry);
                    }
                }
            }
        }else{
            Utils.doLog("diaries null");
        }
        return unactiveDiaryEntries;
    }
}
