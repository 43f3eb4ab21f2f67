/*
 * Shows the entries of one travel diary, found by a content Uri passed as an argument, in a
 * drag-sortable list, and lets the user reorder entries in an edit mode and share a link to the
 * diary. onResume loads the diary, and sortAndDisplayData rebuilds the adapter on the UI thread
 * whenever the data may have changed. When edit mode is left, updateDiaryEntriesIfNeeded writes a
 * new order value for every entry in the adapter. checkIfDiaryEntriesAreUpdated counts the
 * callbacks and reloads the list once all have returned. Localized strings loaded in
 * loadViewTitles feed the menu, the share dialog and the result toasts, and the three share paths
 * each build their link through generateDiaryUrl.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.TravelDiaryEntriesAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.diary.Diary;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Slugify;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;
import com.facebook.share.model.ShareLinkContent;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Display diary details
 *
 */
public class TravelDiaryDetailsFragment extends BaseGPSListenerFragment {


    /**
     * Configured in onCreateView with sorting on and removal off, so rows are dragged by their
     * drag_handle view.
     */
    private DragSortController mDragSortController;
    private DragSortListView mListView;
    private Button mButtonAdd;
    private TravelDiaryEntriesAdapter mAdapter;
    private TextView mTextViewEmpty;

    /**
     * Read from the "uri" argument in onCreate and used for every reload through Diary.get; it
     * stays null if the argument is missing.
     */
    private Uri mDiaryUri;
    /**
     * Replaced on every reload; it is null until onResume finds the diary, and the click, share
     * and URL code read it.
     */
    private Diary mDiary;
    /**
     * Flipped by toggleEditMode. It picks the menu title, is passed to each new adapter, and makes
     * item clicks do nothing while it is set.
     */
    private boolean mEditModeEnabled = false;

    /**
     * Both helpers are created in onCreate and receive forwarded activity results so that share
     * flows started here can finish.
     */
    private FbShareHelper mFbShareHelper;
    private TwitterShareManager mTwitterShareManager;
    /**
     * Holds the logo copied from assets for the email attachment; its location is chosen in
     * onCreate.
     */
    private File mFileTemp = null;
    
    /**
     * Share text from "diary.share.text"; it prefixes both the Twitter text and the email body.
     */
    private String mShareStr;
    /**
     * Labels and messages for the share dialog and the toasts, filled only when loadViewTitles
     * finds the localization plist.
     */
    private String mRecommendStr,mFacebookShareStr,mTwitterShareStr,mEmailShareStr,mFacebookErrorStr,
    	mMailErrorStr,mTwitterErrorStr,mShareSuccessStr,mShareMailLogoTextStr,mOtherStr;

    /**
     * Stores the Uri under "uri", the same key onCreate reads back.
     */
    public static TravelDiaryDetailsFragment newInstance(Uri diaryUri) {
        TravelDiaryDetailsFragment fragmentDiaryDetails = new TravelDiaryDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", diaryUri);
        fragmentDiaryDetails.setArguments(args);
        return fragmentDiaryDetails;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null && getArguments().containsKey("uri")) {
            mDiaryUri = getArguments().getParcelable("uri");
        }
        setHasOptionsMenu(true);
        
        // External storage is used when mounted; otherwise the activity's private files directory
        // holds the temporary logo.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
        }
        Utils.sendGAScreenView(getActivity(), "Diary entries");
        
        // Created here rather than at share time because onActivityResult forwards results to
        // these instances.
        mFbShareHelper = new FbShareHelper(getActivity());
        mTwitterShareManager = new TwitterShareManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_travel_diary_details, container, false);
        mButtonAdd = (Button) view.findViewById(R.id.button_travel_diary_entry_add);
        mButtonAdd.setOnClickListener(mOnClickListener);

        mListView = (DragSortListView) view.findViewById(R.id.touchListView_travel_diary_entry);
        mTextViewEmpty = (TextView) view.findViewById(R.id.textView_travel_diary_empty);
        
        // The controller is bound to this list, and with removal disabled only drag sorting is
        // active.
        mDragSortController = new DragSortController(mListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(false);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setDragInitMode(0);
        mDragSortController.setRemoveMode(1);

        // Dragging starts only from the drag_handle view inside each row.
        mDragSortController.setDragHandleId(R.id.drag_handle);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to both helpers, each of which handles the request codes it started.
        super.onActivityResult(requestCode, resultCode, data);
        if (mFbShareHelper != null) {
            mFbShareHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
        if (mTwitterShareManager != null) {
            mTwitterShareManager.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress overlay is hidden on every pause, even when order updates are still
        // pending; checkIfDiaryEntriesAreUpdated also hides it once they finish.
        showProgressLayout(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up entries added or edited in the fragments this one
        // replaces itself with.
        mDiary = Diary.get(getActivity(), true, mDiaryUri, Diary.getQualifiedColumnsForList());
        if (mDiary != null) {
            createCustomActionBar(mDiary.getTitle(), false);
            sortAndDisplayData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit item's title comes from the localization plist. Because toggleEditMode
        // invalidates the menu, this runs again after each toggle and shows "common.done" while
        // editing and "common.edit" otherwise.
        inflater.inflate(R.menu.edit_delete_menu, menu);
        NSDictionary plist = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (plist != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_item_edit);
            setTitleToMenuItem(
                    menuItem,
                    PlistParser.getStringProperty(plist, mEditModeEnabled ? "common.done" : "common.edit")
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Entering edit mode rebuilds the adapter with the edit flag. Leaving it persists the
        // order the user dragged into place.
        if (itemId == R.id.menu_item_edit) {
            toggleEditMode();
            if (mEditModeEnabled) {
                sortAndDisplayData();
            } else {
                updateDiaryEntriesIfNeeded();
            }
            return true;
        } else if (itemId == R.id.menu_item_share) {
        	displayShareDialog();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void loadViewTitles(){
    	NSDictionary plist = LocalizationLoader.getInstance(getActivity()).getLocalizations();
    	if (plist != null) {
    		// Loaded here so the add button, empty view and share flows share one lookup; without
    		// a plist every string stays null.
    		mShareStr = PlistParser.getStringProperty(plist, "diary.share.text");
    		setTitleToView(mButtonAdd, PlistParser.getStringProperty(plist, "diaryEntry.addNew"));
    		setTitleToView(mTextViewEmpty, PlistParser.getStringProperty(plist, "diaryEntry.noData"));
    		
            // Labels for the share dialog items and its title.
            mRecommendStr = PlistParser.getStringProperty(plist, "Recommend");
            mFacebookShareStr = PlistParser.getStringProperty(plist, "HighlightDetails.ShareFB");
            mTwitterShareStr = PlistParser.getStringProperty(plist, "HighlightDetails.ShareTwitter");
            mEmailShareStr = PlistParser.getStringProperty(plist, "HighlightDetails.ShareMail");
            
            // Messages shown after a share attempt succeeds or fails.
            mFacebookErrorStr = PlistParser.getStringProperty(plist, "Share.ErrorFacebook");
            mMailErrorStr = PlistParser.getStringProperty(plist, "Share.ErrorMail");
            mTwitterErrorStr = PlistParser.getStringProperty(plist, "Share.ErrorTwitter");
            mShareSuccessStr = PlistParser.getStringProperty(plist, "General.Success.Created");
            mShareMailLogoTextStr = PlistParser.getStringProperty(plist, "share.mail.logoText");
            
            mOtherStr = PlistParser.getStringProperty(plist, "other");
    	}
    }

    //TODO check if we actually have data
    private void sortAndDisplayData() {
        // Exceptions raised while posting the update are logged instead of propagated.
        try {
            if (getActivity() == null) return;
            // Posting to the UI thread lets this be called from data-service messages and update
            // callbacks; Activity.runOnUiThread runs the code at once when already on that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDiary == null) return;
                    // Set diary entries or "no entries" empty view
                    mTextViewEmpty.setVisibility(mDiary.getDiaryEntries().size() > 0 ? View.GONE : View.VISIBLE);
                    // The diary is fetched again before a fresh adapter is built with the current
                    // edit flag, and the listeners are reattached to the list each time.
                    mDiary = Diary.get(getActivity(), true, mDiaryUri, Diary.getQualifiedColumnsForList());
                    if (mDiary == null) return;
                    mAdapter = new TravelDiaryEntriesAdapter(getActivity(), mDiary.getDiaryEntries(), mEditModeEnabled);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(mOnItemClickListener);
                    mListView.setDropListener(onDrop);
                    mListView.setRemoveListener(onRemove);
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Opens the tapped entry's details by diary id and entry id, but only outside edit mode.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mEditModeEnabled) {
                return;
            }
            DiaryEntry diaryEntry = (DiaryEntry) parent.getItemAtPosition(position);
            final TravelDiaryEntryDetails fragmentDiaryDetails = TravelDiaryEntryDetails.newInstance(diaryEntry.getDiaryId(), diaryEntry.getDiaryEntryId());
            replaceFragment(fragmentDiaryDetails, false);

        }
    };


    /**
     * Moves the row inside the adapter only; the new order reaches storage when edit mode is left.
     * For example, drop(0, 2) on [A, B, C] removes A to get [B, C] and inserts it at index 2 to
     * get [B, C, A].
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        if (mAdapter == null) {
                            return;
                        }
                        DiaryEntry item = mAdapter.getItem(from);
                        mAdapter.remove(item);
                        mAdapter.insert(item, to);
                    }
                }
            };

    /**
     * Forwards the removed row's position to tryRemoveDiaryEntry.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    tryRemoveDiaryEntry(which);
                }
            };

    /**
     * Deletes the entry through FragmentUtils and takes the row out of the adapter on both success
     * and error; the error path only adds a log line.
     */
    private void tryRemoveDiaryEntry(int position) {
        if (mAdapter == null) {
            return;
        }
        final DiaryEntry diaryEntry = mAdapter.getItem(position);
        if (diaryEntry != null) {
            FragmentUtils.removeDiaryEntry(getActivity(), diaryEntry, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    if (mAdapter != null) {
                        mAdapter.remove(diaryEntry);
                    }
                }

                @Override
                public void onError() {
                    if (mAdapter == null || diaryEntry == null) {
                        return;
                    }
                    mAdapter.remove(diaryEntry);
                    Utils.doLog(" error while removing diary entry ");
                }
            });
        }
    }

    /**
     * Runs when edit mode is turned off and needs an adapter and an attached activity.
     */
    private void updateDiaryEntriesIfNeeded() {
        if (getActivity() == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }
        // Counters are reset before the batch, and each callback advances them through
        // checkIfDiaryEntriesAreUpdated.
        mDiariesUpdateCurrentNum = 0;
        mNumOfDiaryEntries2Update = mAdapter.getCount();
        // With an empty adapter nothing is sent, no progress is shown and no reload happens.
        if (mNumOfDiaryEntries2Update > 0) {
            showProgressLayout(true);
            for (int i = 0; i < mNumOfDiaryEntries2Update; i++) {
                DiaryEntry diaryEntryCurrent = mAdapter.getItem(i);
                // Order values count down from the top of the list. With three entries, position 0
                // gets 3, position 1 gets 2 and position 2 gets 1.
                diaryEntryCurrent.setOrder(mNumOfDiaryEntries2Update - i);
                if (diaryEntryCurrent != null) {
                    // Success and error both count toward completion, so a failed write does not
                    // stop the final reload.
                    FragmentUtils.updateDiaryEntryOrder(getActivity(), diaryEntryCurrent, new GenericResponseListener() {
                        @Override
                        public void onSuccess() {
                            checkIfDiaryEntriesAreUpdated();
                        }

                        @Override
                        public void onError() {
                            checkIfDiaryEntriesAreUpdated();
                        }
                    });
                }
            }
        }
    }

    /**
     * Counts one finished update per call. With three entries, the third call finds the count
     * equal to the total, so it hides progress, resets both counters and reloads.
     */
    private void checkIfDiaryEntriesAreUpdated() {
        mDiariesUpdateCurrentNum++;
        if (mDiariesUpdateCurrentNum == mNumOfDiaryEntries2Update) {
            showProgressLayout(false);
            mNumOfDiaryEntries2Update = 0;
            mDiariesUpdateCurrentNum = 0;
            try {
                // The reload goes through sortAndDisplayData, which fetches the diary again before
                // rebuilding the adapter.
                mDiary = Diary.get(getActivity(), false, mDiaryUri, Diary.getQualifiedColumnsForList());
                sortAndDisplayData();
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    }

    /**
     * The add button opens the entry edit fragment with the diary's content Uri; any failure,
     * including a detached fragment, is only logged.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == mButtonAdd) {
                try {
                    if (getActivity() == null) {
                        throw new Exception("Context is null");
                    }
                    // Needs mDiary, which onResume loads.
                    Uri uri = Diary.getContentUriByDiaryId(getActivity(), mDiary.getDiaryId());
                    final TravelDiaryEntryEditFragment fragment = TravelDiaryEntryEditFragment.newInstance(uri);
                    replaceFragment(fragment, false);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        }
    };

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again so the edit item's title
     * follows the new mode.
     */
    public void toggleEditMode() {
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    protected void onLocationFound(Location location) {

    }

    /**
     * Completion tracking for the batch started in updateDiaryEntriesIfNeeded; it is touched only
     * by that method and its callbacks.
     */
    private int mNumOfDiaryEntries2Update = 0;
    private int mDiariesUpdateCurrentNum = 0;

    @Override
    public void onDataServiceConnected() {
        // The progress shown here is cleared when a later service message arrives in
        // onDataServiceMessageReceived.
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        }
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int service, int status) {
        Utils.doLog("received command (travel diary details) " + service);
        
        // Status 401 hides progress and opens the login screen. Any other status redisplays the
        // list, unless the service is 15, which changes nothing here.
        if (status == 401) {
        	showProgressLayout(false);
            Utils.showLoginActivity(getActivity());
        } else if (service != 15) {
            showProgressLayout(false);
            //TODO check what exactly was updated
            sortAndDisplayData();
        }
    }
    
    
    /**
     * Builds the share link by taking the "diaryShareUrl" setting as a base and appending three
     * path segments: the user's slug, the slugified diary title and the diary id. Any exception
     * leaves the empty string, so callers still get a value.
     */
    private String generateDiaryUrl() {
    	String url = "";
    	try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            String title = mDiary.getTitle();
            String urlFormat = SettingsLoader.getInstance(getActivity()).getSettingsValue("diaryShareUrl");
			Uri.Builder uriBuilder = Uri.parse(urlFormat).buildUpon();
			uriBuilder.appendPath(User.getUser(getActivity()).getSlugUrl());
			uriBuilder.appendPath(new Slugify(true).slugify(title));
			uriBuilder.appendPath(String.valueOf(mDiary.getId()));
            url = uriBuilder.build().toString();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
		return url;
    }
    
    private void displayShareDialog() {
    	if (getActivity() == null || mDiary == null) {
    		return;
    	}
    	
        try {
            // The Twitter text is the share prefix, " - ", then the link; when the link is empty
            // it ends with " - ".
            final String urlToShare = mShareStr + " - " + generateDiaryUrl();
        	List<String> items = new ArrayList<String>();
        	items.add(mFacebookShareStr);
        	items.add(mTwitterShareStr);
        	// The third item joins the email label with the "other" label lowercased in the
        	// default locale, because that choice opens a general chooser.
        	items.add(mEmailShareStr + " & " + mOtherStr.toLowerCase(Locale.getDefault()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mRecommendStr);
            builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The indexes follow the order of the items list, so reordering that list
                    // means changing these cases too; every index from 2 up goes to email.
                    switch (which) {
                        case 0: //FB
                            shareViaFacebook();
                            break;
                        case 1: //Twitter
                            shareViaTwitter(urlToShare);
                            break;
                        default: //mail && other
                            shareViaEmail();
                            break;
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            Utils.doLogException(e);
    	}
    }

    private void shareViaFacebook(){
    	if (mDiary == null || getActivity() == null) {
    		return;
    	}

    	// Facebook receives only the link, with no text prefix.
    	String urlToShare = generateDiaryUrl();
		ShareLinkContent shareContent = new ShareLinkContent.Builder()
			.setContentUrl(Uri.parse(urlToShare))
			.build();

		// The helper reports back through this listener after the result arrives via
		// onActivityResult.
		mFbShareHelper.tryShare(this, shareContent, new GenericResponseListener() {
			
			@Override
			public void onSuccess() {
    			// The fragment may be detached by the time the callback runs, so no toast is shown
    			// then.
    			if (getActivity() == null) return;
    			Utils.doToast(getActivity(), mShareSuccessStr);
			}
			
			@Override
			public void onError() {
    			if (getActivity() == null) return;
				Utils.doToast(getActivity(), mFacebookErrorStr);
			}
		});
		
		// The event is logged right after the share starts, whatever its outcome.
		Utils.sendGAEvent(getActivity(), "Facebook share", "Action", "Diary entries");
    }

    private void shareViaTwitter(final String shareContent){
        if (getActivity() != null && mTwitterShareManager != null) {
            // TwitterShareManager decides whether sharing can go ahead. When it can, the composer
            // opens with the active session and the prepared text; when it cannot, an error toast
            // is shown.
            mTwitterShareManager.tryToShare(getActivity(), new TwitterShareManager.TwitterShareCallback() {
                @Override
                public void onTwitterShareAvailable() {
                    TwitterCore twitterCore = TwitterCore.getInstance();
                    TwitterSession activeSession = twitterCore.getSessionManager().getActiveSession();
                    Intent intent = new ComposerActivity.Builder(getActivity())
                            .session(activeSession)
                            .text(shareContent)
                            .createIntent();
                    startActivity(intent);
                }

                @Override
                public void onTwitterShareFailed() {
                    Utils.doToast(getActivity(), mTwitterErrorStr);
                }
            });
        }
        
		// The event is logged whether or not the composer opened.
		Utils.sendGAEvent(getActivity(), "Twitter share", "screenName", "Diary entries");
        
    }

    private void shareViaEmail() {
        try {
            // The attachment Uri points at mFileTemp, and the logo asset is written into that file
            // before the chooser starts.
            final ArrayList<Uri> arrUri = new ArrayList<Uri>();
            arrUri.add(Uri.fromFile(mFileTemp));
            FileUtils.copyInputStreamToFile(getActivity().getAssets().open("Logo_MyCityHighlight_RGB.jpg"), mFileTemp);
            // The body is the share prefix, the link and the logo caption, separated by blank
            // lines.
            String shareContent = mShareStr
                    + "\n\n" + generateDiaryUrl()
                    + "\n\n" + mShareMailLogoTextStr + "\n";
            // The chooser is titled with the recommend label, and the diary title becomes the
            // subject.
            startActivity(Intent.createChooser(
                    Utils.createMultipleImageShareViaEmailIntent(mDiary.getTitle(), shareContent, arrUri), mRecommendStr));
            
            Utils.sendGAEvent(getActivity(), "Email share", "screenName", "Diary entries");
            
        } catch (Exception e) {
            // Any failure along this path, including the asset copy, is logged and shown as the
            // mail error toast.
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }
}
