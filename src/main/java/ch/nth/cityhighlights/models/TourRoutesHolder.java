/*
 * Stores driving and walking route lists per tour and keeps them in an XML file in the app's
 * internal files directory, read and written with the Simple XML Persister. The first instance
 * call builds the holder, which loads the file or starts empty. Each add call finds the tour's
 * entry by tour id, updates it or appends a new one, and then rewrites the whole file. Lookups
 * then match by tour id and route identifier.
 */
package ch.nth.cityhighlights.models;

import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.models.tours.direction.TourDirection;
import ch.nth.cityhighlights.models.tours.direction.TourDirections;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TourRoutesHolder {

    private static TourRoutesHolder mInstance;

    private TourDirections mTourDirections;

    private Context mContext;

    public TourRoutesHolder(Context context) {
        mTourDirections = new TourDirections();

        mContext = context;

        // Loading runs in the constructor, so the in-memory directions reflect the file as soon as
        // the holder exists.
        loadData();
    }

    /**
     * The context from the first call is kept and used for all later file access; contexts passed
     * afterwards are ignored.
     */
    public static synchronized TourRoutesHolder instance(Context context) {
        if (mInstance == null) mInstance = new TourRoutesHolder(context);

        return mInstance;
    }

    private void loadData(){
        TourDirections loadedDirections = (TourDirections) genericLoadObjects("ch_tour_dir_sync.dat");
        // If the file is missing or cannot be parsed, the empty TourDirections from the
        // constructor is kept.
        if (null != loadedDirections) {
            mTourDirections = loadedDirections;
        }
    }

    /**
     * Chooses walking or driving by the flag; any exception from the update or save is logged and
     * not rethrown.
     */
    public void addTourDirections(int tourId, final String routeUrl, final List<String> routesObjectList, boolean isWalking) {
        try {
            if (isWalking) {
                addTourWalkingDirection(tourId, routeUrl, routesObjectList);
            } else {
                addTourDrivingDirection(tourId, routeUrl, routesObjectList);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Finds the first entry with this tour id, or -1 if none, then stores the list in the driving
     * slot only, leaving any walking list untouched, and saves all directions.
     */
    public void addTourDrivingDirection(int tourId, final String routeUrl, final List<String> routesObjectList){
        int tmpTourSearchId = -1;
        for (int index = 0; index < mTourDirections.getDirections().size(); index++) {
            if (mTourDirections.getDirections().get(index).getTourId() == tourId) {
                tmpTourSearchId = index;
                break;
            }
        }

        genericTourDirectionSaveTask(tourId, tmpTourSearchId, routeUrl, routesObjectList, null);

        saveTourDirections();

    }

    /***
     * Adds or updates the walking direction of a tour and saves all directions
     * @param routesObjectList - list of routes for tour
     */
    public void addTourWalkingDirection(int tourId, final String routeUrl, final List<String> routesObjectList) {
        int tmpTourSearchId = -1;
        for (int index = 0; index < mTourDirections.getDirections().size(); index++) {
            if (mTourDirections.getDirections().get(index).getTourId() == tourId) {
                tmpTourSearchId = index;
                break;
            }
        }

        genericTourDirectionSaveTask(tourId, tmpTourSearchId, routeUrl, null, routesObjectList);

        saveTourDirections();
    }

    /**
     * With an existing index, only non-null lists and a non-empty routeUrl overwrite that entry's
     * fields. Example: tour 5 holds url A with a driving list; adding walking for url B keeps the
     * driving list, sets the walking list and changes the identifier to B. With -1, a new entry is
     * appended with the given values, and the list not supplied stays null.
     */
    private void genericTourDirectionSaveTask(int tourId, int dirIndex, String routeUrl, List<String> drivingList, List<String> walkingList){

        if (dirIndex != -1) {
            TourDirection existDirection = mTourDirections.getDirections().get(dirIndex);
            try {
                if(null != walkingList)
                    existDirection.setTourWalkingDirection(walkingList);
                if(null != drivingList)
                    existDirection.setTourDrivingDirection(drivingList);
                if(!TextUtils.isEmpty(routeUrl))
                    existDirection.setRouteIdentifier(routeUrl);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            Utils.doLog("update tour direction " + existDirection.toString() + " at index " + dirIndex);
            mTourDirections.getDirections().set(dirIndex, existDirection);
        } else {

            if(null == drivingList) {
                drivingList = null;
            }

            if(null == walkingList) {
                walkingList = null;
            }

            TourDirection tourDirection = new TourDirection(tourId, routeUrl, drivingList, walkingList);

            Utils.doLog("add tour direction " + tourDirection.toString());

            mTourDirections.getDirections().add(tourDirection);
        }

    }

    public TourDirections getTourDirections() {
        return mTourDirections;
    }

    /**
     * Requires both the tour id and a case-insensitive match of the route identifier; when nothing
     * matches it returns a new empty TourDirection instead of null.
     */
    public TourDirection getTourDirectionByTourIdAndUrl(int tourId, String routeUrl){
        for(TourDirection item: mTourDirections.getDirections()){
            if(item.getTourId() == tourId && item.getRouteIdentifier().equalsIgnoreCase(routeUrl)){
                return item;
            }
        }

        return new TourDirection();
    }

    private void saveTourDirections() {
        // Writes every stored direction each time, not just the changed one.
        Utils.doLog("saving tour direction count " + mTourDirections.getDirections().size());

        genericSaveObjects(mTourDirections, "ch_tour_dir_sync.dat");
    }

    /**
     * Loads the saved tour directions from a file
     */
    private Object genericLoadObjects(final String filename) {
        // Always parses the file as TourDirections, whatever its name. It returns null when the
        // file does not exist or reading throws; the exception is logged.
        Serializer serializer = new Persister();
        File dat = new File(mContext.getFilesDir(), filename);
        Utils.doLog("try to load file: " + dat.getAbsolutePath());
        try {

            if (dat.exists()){
                return serializer.read(TourDirections.class, dat);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }

        return null;
    }

    private void genericSaveObjects(final TourDirections object, final String filename) {
        Serializer serializer = new Persister();
        File dat = new File(mContext.getFilesDir(), filename);
        Utils.doLog("try to save in file: " + dat.getAbsolutePath());
        try {
            // Overwrites the file with the whole object; a write failure is only logged, so the
            // in-memory data and the file can differ.
            serializer.write(object, dat);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

}
