/*
 * Shows either the comments or the secret tips of one highlight, chosen by the "type" argument,
 * and lets a signed-in user post a new entry. onCreate reads the highlight URI and type and loads
 * the HItem. onActivityCreated wires the listeners and calls loadData, which asks the bound data
 * service for mCurrentPage * 10 entries; if the service is not bound yet, it raises a flag that
 * onDataServiceConnected acts on later. The service then reports through
 * onDataServiceMessageReceived, and the display methods re-read the highlight and its entries from
 * the content URIs, sort them and rebuild the adapter. A "load more" footer raises the page count,
 * and it is removed once the adapter holds as many entries as the highlight's stored total.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.CommentsListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.highlight.comments.HComment;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.tips.HTip;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class CommentsAndTipsFragment extends BaseGPSListenerFragment {

    /**
     * Saved-state keys for the two pending-download flags, so a fetch requested before the service
     * was bound survives recreation of the fragment.
     */
    private final String KEY_PLEASE_DOWNLOAD_COMMENTS_AFTER_BINDING = "download_comments_after_binding";
    private final String KEY_PLEASE_DOWNLOAD_TIPS_AFTER_BINDING = "download_tips_after_binding";

    /**
     * Starts as an empty item; it is replaced in onCreate when a "uri" argument is present and
     * reloaded each time a display method runs.
     */
    private HItem highlightItem = new HItem();
    /**
     * Error text that areValidViews shows on an empty field; it is set only in loadViewTitles when
     * localizations are available, otherwise it stays null.
     */
    private String mValueIsNullStr;
    /**
     * Page counter starting at 1; each fetch passes mCurrentPage * 10, so on page 3 the service is
     * asked with 30.
     */
    private int mCurrentPage = 1;
    /**
     * Set when a fetch is attempted while the service is unbound; onDataServiceConnected retries
     * the fetch, and the flag is cleared once the request reaches the service.
     */
    protected boolean mPleaseDownloadCommentsAfterBinding = false;
    protected boolean mPleaseDownloadTipsAfterBinding = false;

    /**
     * Decides whether this screen handles comments or tips; it is parsed from the "type" argument
     * in onCreate.
     */
    private CommentsAndTips type;
    private Uri mHighlightUri;

    /* views */
    private View mFooterView;
    private ListView mListView;
    private EditText mEditTextCommnet;
    private Button mButtonLoadMore;
    private Button mButtonSend;

    /**
     * Mirror of the edit text, kept current by mTextWatcher; the send methods post this value and
     * do not read the field directly.
     */
    protected String text;
    /**
     * The adapter is replaced by each display call; displayLoadMoreButton compares its count with
     * the stored total.
     */
    private CommentsListAdapter mListAdapter;

    enum CommentsAndTips {TIPS, COMMENTS}

    /**
     * The type is stored as its enum name, and onCreate turns it back with valueOf, so the string
     * must match a constant exactly.
     */
    public static CommentsAndTipsFragment newInstance(Uri uri, CommentsAndTips type) {
        CommentsAndTipsFragment fragment = new CommentsAndTipsFragment();

        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putString("type", "" + type.toString());
        fragment.setArguments(args);

        return fragment;
    }

    public CommentsAndTipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("uri")){
                this.mHighlightUri = getArguments().getParcelable("uri");
                // Loads the highlight row with the list columns; its title feeds the action bar
                // and the send-title hash, and its info holds the comment and tip totals.
                this.highlightItem = HItem.get(
                        getActivity(),
                        this.mHighlightUri,
                        HItem.getQualifiedColumnsForList(false)
                );
            }
            if (getArguments().containsKey("type")){
                this.type = CommentsAndTips.valueOf(getArguments().getString("type"));
            }

        }
        // Sends the analytics screen name "Tips" or "Comments" only when a type was given.
        if (this.type != null)
            Utils.sendGAScreenView(getActivity(),
                    this.type == CommentsAndTips.TIPS ? "Tips" : "Comments");
    }

    @Override
    public void loadViewTitles(){
        // If no localizations are loaded, nothing is changed: the views keep their layout text and
        // mValueIsNullStr stays null.
        NSDictionary info = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (info != null){
            this.setTitleToView(this.mButtonSend, PlistParser.getStringProperty(info,
                    "send"));
            // The placeholder key depends on the type: comments and tips each have their own text
            // field hint.
            switch (this.type){
                case COMMENTS:
                    this.setTitleToView(this.mEditTextCommnet,
                            PlistParser.getStringProperty(info, "Comments.textField.placeholder"));
                    break;
                case TIPS:
                    this.setTitleToView(this.mEditTextCommnet,
                            PlistParser.getStringProperty(info, "SecretTips.textField.placeholder"));
                    break;
            }

            this.mValueIsNullStr =
                    PlistParser.getStringProperty(
                            info,
                            "General.Validators.Js.NotNull"
                    );

            // The send button is set again here with a second key, so this call comes after the
            // earlier one on the same button.
            this.setTitleToView(this.mButtonSend,
                    PlistParser.getStringProperty(info, "postcards.details.sendToPostOffice.preview.send"));
            this.setTitleToView(this.mButtonLoadMore,
                    PlistParser.getStringProperty(info, "Comments.ShowMore"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        this.mButtonSend = (Button) rootView.findViewById(R.id.button_send);
        this.mEditTextCommnet = (EditText) rootView.findViewById(R.id.editText_comment);
        this.mListView = (ListView) rootView.findViewById(R.id.listView_comments);

        // The footer is added here, before the display methods set any adapter, because older
        // ListView versions accept footers only before setAdapter.
        addFooterView();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved flags are restored before loadData, which then either fetches at once and clears
        // its flag or sets it again.
        restoreState(savedInstanceState);
        // Each setup step runs inside one try; an exception is only logged, and the steps after it
        // are skipped.
        try {
            createCustomActionBar(this.highlightItem.getTitle());
            this.mButtonSend.setOnClickListener(this.mClickListener);
            this.mEditTextCommnet.addTextChangedListener(this.mTextWatcher);

            setHasOptionsMenu(false);
            ((Main) getActivity()).enableSlideInMenu(false);
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);

            loadData();

            // Anonymous users cannot type: removing the key listener makes the field read-only,
            // and a tap on it goes to mClickListener, which shows the login-required dialog.
            User user = User.getUser(getActivity());
            if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                this.mEditTextCommnet.setOnClickListener(mClickListener);
                this.mEditTextCommnet.setKeyListener(null);
            }
        }catch (Exception e){
            Utils.doLogException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress layout on pause so a spinner from an unfinished fetch is not left on
        // screen.
        showProgressLayout(false);
    }

    @Override
    public void onDataServiceConnected() {
        // Runs any fetch that was deferred because the service was not yet bound when loadData or
        // a send callback asked for it.
        if (mPleaseDownloadCommentsAfterBinding)
            fetchComments();
        if (mPleaseDownloadTipsAfterBinding)
            fetchTips();
    }

    @Override
    protected void onLocationFound(Location location) {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    @Override
    public void onDataServiceMessageReceived(int action, int status) {
        // 6: comments loaded, 9: tips loaded, 401: unauthorized, -1: no action
        if (action == 6) {
            Utils.doLog("Got COMMENTS: " + status);
            // Progress is hidden before the status check, so a 401 still clears the spinner before
            // the login screen opens and display is skipped.
            showProgressLayout(false);
            if (status == 401) {
                Utils.showLoginActivity(getActivity());
                return;
            }
            displayComments();
        } else if (action == 9) {
            Utils.doLog("Got TIPS: " + status);
            showProgressLayout(false);
            if (status == 401) {
                Utils.showLoginActivity(getActivity());
                return;
            }
            displayTips();
        }else if (action != -1) {
            showProgressLayout(false);
        }
    }

    /* --- methods --- */

            private void loadData(){
                // Dispatches on the type; it is called once at setup and again by the load-more
                // button after the page count is raised.
                switch (type){
                    case COMMENTS:
                        fetchComments();
                        break;
                    case TIPS:
                        fetchTips();
                        break;
                }
            }

            private void fetchTips(){
                try {
                    // The request goes out only when the service is bound; otherwise the flag
                    // defers it. The progress layout is shown only when a request is really sent.
                    if (mIsDataServiceBound && mDataService != null) {
                        showProgressLayout(true);
                        mDataService.getHighlightsTipsByHighlightId(this.highlightItem.getHighlightId(), mCurrentPage * 10, true);
                        mPleaseDownloadTipsAfterBinding = false;
                    } else {
                        mPleaseDownloadTipsAfterBinding = true;
                        // will download tips after binding to service is complete
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }

            private void fetchComments(){
                try {
                    // Same pattern as fetchTips: request now and clear the flag, or set the flag
                    // for onDataServiceConnected.
                    if (mIsDataServiceBound && mDataService != null) {
                        showProgressLayout(true);
                        mDataService.getHighlightsCommentsByHighlightId(
                                this.highlightItem.getHighlightId(),
                                mCurrentPage * 10,
                                true
                        );
                        mPleaseDownloadCommentsAfterBinding = false;
                    } else {
                        mPleaseDownloadCommentsAfterBinding = true;
                        // will download comment after binding to service is complete
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }

            private void displayComments(){
                try {
                    // Throwing here skips the display when the fragment is detached; the exception
                    // is caught and logged below.
                    if (this.getActivity() == null)
                        throw new Exception("Context is null");
                    // The highlight is reloaded so its comment total reflects what the service
                    // just stored; displayLoadMoreButton uses it.
                    this.highlightItem = HItem.get(
                            this.getActivity(),
                            this.mHighlightUri,
                            HItem.getQualifiedColumnsForList(false)
                    );

                    List<HComment> comments = HComment.getAll(this.getActivity(),
                            HComment.getContentUriByHighlightId(this.getActivity(), this.highlightItem.getHighlightId()),
                            HComment.PROJECTION_HIGHLIGHT_COMMENT);

                    // newest first, entries without a date last
                    Collections.sort(comments, new Comparator<HComment>() {
                        @Override
                        public int compare(HComment lhs, HComment rhs) {
                            // Example: when A is newer than B, rhs.compareTo(lhs) is negative, so
                            // A comes first. An entry with no date sorts after any dated one. Two
                            // undated entries compare equal, and because Collections.sort is
                            // stable they keep their query order.
                            if (lhs.getDateCreated() != null && rhs.getDateCreated() == null) return -1;
                            else if (lhs.getDateCreated() == null && rhs.getDateCreated() != null) return 1;
                            else if (lhs.getDateCreated() != null && rhs.getDateCreated() != null)
                                return rhs.getDateCreated().compareTo(lhs.getDateCreated());
                            else return 0;
                        }

                    });
                    // A new adapter holds the full stored list, so "load more" rebuilds the whole
                    // list instead of appending to it.
                    this.mListAdapter = new CommentsListAdapter(this.getActivity(), comments);
                    this.mListView.setAdapter(this.mListAdapter);
                    this.displayLoadMoreButton();
                }catch (Exception e){
                    Utils.doLogException(e);
                }
            }

            private void displayTips(){
                try {
                    // Same flow as displayComments: reload the highlight, query the tips by
                    // highlight id, sort newest first and rebuild the adapter.
                    this.highlightItem = HItem.get(
                            this.getActivity(),
                            this.mHighlightUri,
                            HItem.getQualifiedColumnsForList(false)
                    );

                    List<HTip> tips = HTip.getAll(this.getActivity(),
                            HTip.getContentUriByHighlightId(this.getActivity(), this.highlightItem.getHighlightId()),
                            HTip.PROJECTION_HIGHLIGHT_TIP);

                    // newest first, entries without a date last
                    Collections.sort(tips, new Comparator<HTip>() {
                        @Override
                        public int compare(HTip lhs, HTip rhs) {
                            if (lhs.getDateCreated() != null && rhs.getDateCreated() == null) return -1;
                            else if (lhs.getDateCreated() == null && rhs.getDateCreated() != null) return 1;
                            else if (lhs.getDateCreated() != null && rhs.getDateCreated() != null)
                                return rhs.getDateCreated().compareTo(lhs.getDateCreated());
                            else return 0;
                        }

                    });
                    // The same adapter class serves tips as well as comments.
                    this.mListAdapter = new CommentsListAdapter(this.getActivity(), tips);
                    this.mListView.setAdapter(this.mListAdapter);
                    this.displayLoadMoreButton();
                }catch (Exception e){
                    Utils.doLogException(e);
                }
            }

            /**
             * Checks the field's current text, not the mirrored copy; a non-empty field clears any
             * earlier error.
             */
            private boolean areValidViews(){
                boolean ret = true;
                if (TextUtils.isEmpty(this.mEditTextCommnet.getText().toString())){
                    this.mEditTextCommnet.setError(this.mValueIsNullStr);
                    ret = false;
                }
                else this.mEditTextCommnet.setError(null);
                return ret;
            }

            /**
             * Posts the field text as a new comment. It returns early on an empty field or when
             * detached. Both callbacks raise the stored comment count and refetch.
             */
            protected void sendComment(){
                if (!this.areValidViews())
                    return;
                if (this.getActivity() == null)
                    return;
                // java.sql.Date is used here only as a timestamp holding the current milliseconds.
                Date nowDate = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                // GMT makes the formatted time, like "yyyy-MM-dd HH:mm:ss +0000", the same on
                // every device, whatever its time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                // The entry title is the md5 of the highlight title plus that timestamp; if the
                // hash comes back empty, a random UUID is used instead.
                String title = Utils.md5(this.highlightItem.getTitle() + sdf.format(nowDate));
                if (TextUtils.isEmpty(title)){
                    title = UUID.randomUUID().toString();
                }

                final HComment comment = new HComment(
                        title, this.text, this.highlightItem.getHighlightId(), nowDate, true
                );
                // Both outcomes raise the count by one, both in the database and in memory (for
                // example 4 becomes 5), clear the field and refetch. Only onSuccess also clears
                // the comment's update flag.
                FragmentUtils.createHighlightComment(this.getActivity(), comment, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        // The progress is shown even when fetchComments only sets the pending flag
                        // because the service is unbound; it then stays until a service message
                        // arrives or the fragment pauses.
                        showProgressLayout(true);
                        int count = highlightItem.getHighlightInfo().getCommentCount()+1;
                        if (getActivity() != null) {
                            HComment.setCommentUpdate(getActivity(), comment.getCommentId(), false);
                            HItem.setHighlightCommentCount(getActivity(), highlightItem.getHighlightId(), count);
                        }
                        highlightItem.getHighlightInfo().setCommentCount(count);
                        mEditTextCommnet.setText("");
                        Utils.doLog("new highlight comment count : " + count);
                        fetchComments();
                    }

                    @Override
                    public void onError() {
                        showProgressLayout(true);
                        int count = highlightItem.getHighlightInfo().getCommentCount()+1;
                        if (getActivity() != null) {
                            HItem.setHighlightCommentCount(getActivity(), highlightItem.getHighlightId(), count);
                        }
                        highlightItem.getHighlightInfo().setCommentCount(count);
                        mEditTextCommnet.setText("");
                        Utils.doLog("new highlight comment count : " + count);
                        fetchComments();
                    }
                });
            }

            /**
             * Same steps as sendComment for a tip. onSuccess raises only the stored tip count, not
             * the in-memory one, but displayTips reloads the highlight from storage, so the total
             * used for the footer still catches up.
             */
            protected void sendTip(){
                if (!this.areValidViews())
                    return;
                if (this.getActivity() == null)
                    return;
                Date nowDate = new Date(System.currentTimeMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                String title = Utils.md5(this.highlightItem.getTitle() + sdf.format(nowDate));
                if (TextUtils.isEmpty(title)){
                    title = UUID.randomUUID().toString();
                }

                final HTip tip = new HTip(
                        title, this.text, this.highlightItem.getHighlightId(), nowDate, true
                );
                FragmentUtils.createHighlightTip(this.getActivity(), tip, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        showProgressLayout(true);
                        if (getActivity() != null) {
                            // Clears the update flag of the posted tip once the service has
                            // accepted it.
                            HTip.setTipUpdate(getActivity(), tip.getSecretTipId(), false);
                            Utils.doLog(" settinhs highgliths tips count to " + highlightItem.getHighlightInfo().getSecretTipCount() + "1");
                            HItem.setHighlightTipsCount(getActivity(), highlightItem.getHighlightId(), highlightItem.getHighlightInfo().getSecretTipCount() + 1);
                        }
                        fetchTips();
                        mEditTextCommnet.setText("");
                    }

                    @Override
                    public void onError() {
                        if (getActivity() != null) {
                            // On error the stored tip count is still raised by one, and the
                            // in-memory count is raised after the refetch is started.
                            HItem.setHighlightTipsCount(getActivity(), highlightItem.getHighlightId(), highlightItem.getHighlightInfo().getSecretTipCount() + 1);
                        }
                        showProgressLayout(true);
                        fetchTips();
                        highlightItem.getHighlightInfo().setSecretTipCount(highlightItem.getHighlightInfo().getSecretTipCount()+1);
                        mEditTextCommnet.setText("");

                    }
                });
            }

            private void displayLoadMoreButton(){
                // Example: a total of 25 with 25 listed entries removes the footer. The footer is
                // never added back, and it stays when the counts differ in either direction.
                if (getTotalItemsCount() == this.mListAdapter.getCount()) {
                    this.mListView.removeFooterView(this.mFooterView);
                }
            }

            private void addFooterView(){
                // Only one footer is added to this list view. Its button raises the page count, so
                // the next fetch asks for ten more entries.
                if (this.mListView.getFooterViewsCount() == 0) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated without a parent, because the ListView supplies the layout params
                    // when it adds the footer.
                    this.mFooterView = inflater.inflate(R.layout.footer_list_item, null, false);

                    this.mButtonLoadMore = (Button) this.mFooterView.findViewById(R.id.button_load_more);
                    this.mButtonLoadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCurrentPage++;
                            loadData();
                        }
                    });
                    this.mListView.addFooterView(this.mFooterView);
                }
            }

            private int getTotalItemsCount() {
                // The total comes from the highlight's stored info, matching the type; when no
                // type is set it is 0.
                if (this.type == CommentsAndTips.COMMENTS)
                    return this.highlightItem.getHighlightInfo().getCommentCount();
                else if (this.type == CommentsAndTips.TIPS)
                    return this.highlightItem.getHighlightInfo().getSecretTipCount();
                else return 0;
            }

            private void saveState(Bundle outState){
                // Only the two pending-download flags are saved; the page count and the typed text
                // are not kept.
                if (outState == null) return;
                outState.putBoolean(KEY_PLEASE_DOWNLOAD_COMMENTS_AFTER_BINDING, mPleaseDownloadCommentsAfterBinding);
                outState.putBoolean(KEY_PLEASE_DOWNLOAD_TIPS_AFTER_BINDING, mPleaseDownloadTipsAfterBinding);
            }

            private void restoreState(Bundle savedInstanceState){
                // Missing keys read as false, so no deferred fetch is assumed.
                if (savedInstanceState == null) return;
                mPleaseDownloadCommentsAfterBinding = savedInstanceState.getBoolean(KEY_PLEASE_DOWNLOAD_COMMENTS_AFTER_BINDING);
                mPleaseDownloadTipsAfterBinding = savedInstanceState.getBoolean(KEY_PLEASE_DOWNLOAD_TIPS_AFTER_BINDING);
            }

    /* --- listeners --- */

            private View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The user type is checked on every click, so a user who signs in later
                        // can send without the fragment being recreated.
                        User user = User.getUser(getActivity());
                        if (user.getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name()))
                            FragmentUtils.displayLoginRequiredDialog(getActivity());
                        else {
                            // Sending is routed by the type; each send method validates the field
                            // before it posts.
                            switch (type) {
                                case COMMENTS:
                                    sendComment();
                                    break;
                                case TIPS:
                                    sendTip();
                                    break;
                            }
                        }
                    }catch (Exception e){
                        Utils.doLogException(e);
                    }
                }
            };

            private TextWatcher mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Updated after every edit, including the setText("") after posting, which
                    // resets it to an empty string.
                    text = editable.toString();
                }
            };
}
