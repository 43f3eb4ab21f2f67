/*
 * Shows tips and comments in a list, each row with the author's photo, name, text, creation date
 * and a flag icon; HTip rows also get like and dislike counters. Tapping the flag opens a confirm
 * dialog whose OK button calls flagTip or flagComment. A like or dislike tap goes to
 * likeDislikeTip. Both paths build a parameter map and hand it to genericExecutor. genericExecutor
 * adds the highlight id, creation date and, for tips, the body, then shows a progress dialog and
 * posts to a URL read from settings. After a successful like or dislike, updateTip recounts the
 * tip, saves it through HTip.updateTip, updates the list item and redraws. The like state lives on
 * HTip as the string "true", "false" or "", mapped from the LIKE, DISLIKE and NOTHING codes by
 * getLikeFromInteger.
 */
package ch.nth.cityhighlights.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.ProgressDialogFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.highlight.tips.BaseHighlightTipComment;
import ch.nth.cityhighlights.models.highlight.tips.HTip;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.UiHelper;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CommentsListAdapter extends BaseAdapter {

    // ========================================================== Statics ==============================================================

    static class CommentsViewHolder {
        /**
         * Child views of one row, looked up once when the row is inflated and kept in the row's
         * tag.
         */
        private ImageView imageViewUser;
        private ImageView imageViewFlag;
        private TextView textViewUsername;
        private TextView textViewComment;
        private TextView textViewDate;
        private TextView textViewLike;
        private TextView textViewDislike;
    }

    /**
     * FLAG_INAPPROPRIATE only posts to the server, while LIKE_DISLIKE also updates the local tip
     * when the post succeeds.
     */
    private enum TipCommands {FLAG_INAPPROPRIATE, LIKE_DISLIKE}

    // =========================================================== Members ===============================================================

    private final int DISLIKE = 0;
    /**
     * Action codes sent as the "like" parameter ("1", "0" or "-1") and mapped to the stored
     * strings "true", "false" and "" by getLikeFromInteger.
     */
    private final int LIKE = 1;
    private final int NOTHING = -1;
    private FragmentActivity context;
    private List<? extends BaseHighlightTipComment> dataList;
    /**
     * Read once in the constructor and used for the username fallback and the own-tip check; it
     * stays null when the constructor gets a null context.
     */
    private User mUser;
    /**
     * Thumb drawables are loaded once in the constructor so that binding a row only swaps
     * references instead of fetching resources.
     */
    private Drawable mThumbUpNormal;
    private Drawable mThumbUpGreen;
    private Drawable mThumbDownNormal;
    private Drawable mThumbDownRed;
    /**
     * One progress dialog is shared by all requests; showProgressLayout replaces this reference on
     * each show and dismiss.
     */
    private ProgressDialogFragment mProgressFragment;
    /**
     * Starts empty, so the flag dialog shows an empty message when no localization is available.
     */
    private String mFlagAsInapropriateStr = "";
    /**
     * Display format for creation dates: day.month.year, then 24-hour time with seconds.
     */
    private SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.US);

    // ==================================================== Constructor & Helpers ========================================================

    public CommentsListAdapter(FragmentActivity context, List<? extends BaseHighlightTipComment> dataList) {
        this.context = context;
        this.dataList = dataList;
        // With a null context the user, the localized text and the drawables are all left unset.
        if (context != null) {
            mUser = User.getUser(context);
            loadTranslations(context);
            mThumbUpNormal = context.getResources().getDrawable(R.drawable.ic_thumb_up);
            mThumbUpGreen = context.getResources().getDrawable(R.drawable.ic_thumb_up_active);
            mThumbDownNormal = context.getResources().getDrawable(R.drawable.ic_thumb_down);
            mThumbDownRed = context.getResources().getDrawable(R.drawable.ic_thumb_down_active);
        }
    }

    // =========================================================== Public Methods ========================================================

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent) {
        CommentsViewHolder holder;
        // Passing a null parent to inflate means the root's layout parameters from the XML are not
        // applied.
        if (vi == null) {
            holder = new CommentsViewHolder();
            vi = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
            holder.imageViewUser = (ImageView) vi.findViewById(R.id.imageView_user);
            holder.imageViewFlag = (ImageView) vi.findViewById(R.id.imageView_flag);
            holder.textViewUsername = (TextView) vi.findViewById(R.id.textView_username);
            holder.textViewComment = (TextView) vi.findViewById(R.id.textView_comment);
            holder.textViewDate = (TextView) vi.findViewById(R.id.textView_date);
            holder.textViewLike = (TextView) vi.findViewById(R.id.textView_like);
            holder.textViewDislike = (TextView) vi.findViewById(R.id.textView_dislike);
            vi.setTag(holder);
        } else {
            holder = (CommentsViewHolder) vi.getTag();
        }

        // load object
        final BaseHighlightTipComment objectItem = dataList.get(position);

        // image
        if (!TextUtils.isEmpty(objectItem.getUserImageUrl())) {
            // Images load asynchronously through ImgLoader with no callback, using the generic
            // placeholder.
            if (holder.imageViewUser != null) {
                new ImgLoader(holder.imageViewUser.getContext(), holder.imageViewUser, objectItem.getUserImageUrl()).run(null, R.drawable.ic_image_placeholder);
            }
        } else {
            // With no image URL the placeholder is set first. For items marked isMustUpdate, it is
            // then replaced by the current user's photo from User.getUser, if that user has one.
            holder.imageViewUser.setImageResource(R.drawable.ic_image_placeholder);
            if (objectItem.isMustUpdate()) {
                try {
                    String imageUrl = User.getUser(context).getPhotoUrl();
                    if (!TextUtils.isEmpty(imageUrl) && holder.imageViewUser != null) {
                        new ImgLoader(holder.imageViewUser.getContext(), holder.imageViewUser, imageUrl).run(null, R.drawable.ic_image_placeholder);
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        }

        // content
        if (!TextUtils.isEmpty(objectItem.getContent())) {
            holder.textViewComment.setText(objectItem.getContent());
        }

        // username
        if (!TextUtils.isEmpty(objectItem.getUserName())) {
            // Falls back to the current user's nickname when the item has no username.
            holder.textViewUsername.setText(objectItem.getUserName());
        } else if (mUser != null) {
            holder.textViewUsername.setText(mUser.getNickname());
        }

        // date
        if (objectItem.getDateCreated() != null) {
            try {
                // A formatting failure is logged, and the date view is left as it was.
                String formattedDate = mDateFormatter.format(objectItem.getDateCreated());
                holder.textViewDate.setText(formattedDate);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }

        // flagging
        holder.imageViewFlag.setOnClickListener(new View.OnClickListener() {
            // The listener is set on every bind so that it captures this row's position and
            // whether the item is a tip.
            @Override
            public void onClick(View v) {
                showFlagTipCommentDialog(position, objectItem instanceof HTip);
            }
        });

        // Defaults apply to non-tip rows; only the tip branch can disable the buttons, and only
        // non-tips hide them.
        boolean enabledLikeDislike = true;
        boolean hideLikeDislikeAction = false;

        // likes/dislikes (only for tips)
        if (objectItem instanceof HTip) {
            HTip tip = (HTip) objectItem;

            if (tip.getLike() != null) {
                // A stored "true" shows a green thumb up and "false" a red thumb down; any other
                // value leaves both thumbs plain.
                Drawable like = tip.getLike().equalsIgnoreCase("true") ? mThumbUpGreen : mThumbUpNormal;
                holder.textViewLike.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
                Drawable dislike = tip.getLike().equalsIgnoreCase("false") ? mThumbDownRed : mThumbDownNormal;
                holder.textViewDislike.setCompoundDrawablesWithIntrinsicBounds(dislike, null, null, null);
            } else {
                holder.textViewLike.setCompoundDrawablesWithIntrinsicBounds(mThumbUpNormal, null, null, null);
                holder.textViewDislike.setCompoundDrawablesWithIntrinsicBounds(mThumbDownNormal, null, null, null);
            }

            // The same views carry the counts as text and the current state as their left
            // drawable.
            holder.textViewLike.setText(String.valueOf(tip.getNumberOfLikes()));
            holder.textViewLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeDislikeTip(position, LIKE);
                }
            });

            holder.textViewDislike.setText(String.valueOf(tip.getNumberOfDislikes()));
            holder.textViewDislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeDislikeTip(position, DISLIKE);
                }
            });

            // allow only liking by other users
            if (!TextUtils.isEmpty(mUser.getUserId()) && mUser.getUserId().equals(objectItem.getUserId())) {
                // Tips written by the current user get disabled buttons; this line reads mUser,
                // which is set only when the constructor had a context.
                enabledLikeDislike = false;
            }
        } else {
            hideLikeDislikeAction = true;
        }

        // Enabled state is set on every bind, so a recycled row never keeps the disabled state of
        // another user's tip.
        holder.textViewLike.setEnabled(enabledLikeDislike);
        holder.textViewDislike.setEnabled(enabledLikeDislike);

        // hide like/dislike action for comments
        if (hideLikeDislikeAction) {
            // Visibility is set to GONE here and back to VISIBLE for tips, so a comment row
            // recycled for a tip shows these views again.
            holder.textViewLike.setVisibility(View.GONE);
            holder.textViewDislike.setVisibility(View.GONE);
        } else {
            holder.textViewLike.setVisibility(View.VISIBLE);
            holder.textViewDislike.setVisibility(View.VISIBLE);
        }
        return vi;
    }

    // =========================================================== Protected Methods =====================================================

    private void showFlagTipCommentDialog(final int position, final boolean flagTipsEnabled) {
        // Failures while building or showing the dialog are logged, and no dialog appears.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(mFlagAsInapropriateStr).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // flagTipsEnabled was fixed when the row was bound, from whether the item is
                    // an HTip.
                    if (flagTipsEnabled) {
                        flagTip(position);
                    } else {
                        flagComment(position);
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    protected void flagComment(int position) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            // The flag is sent as the string "1"; comments are identified by "commentId" and tips
            // by "secretTipId".
            params.put("inappropriate", Integer.toString(1));
            params.put("commentId", dataList.get(position).getId());
            genericExecutor(position, TipCommands.FLAG_INAPPROPRIATE, params);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    protected void flagTip(int position) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("inappropriate", Integer.toString(1));
            params.put("secretTipId", dataList.get(position).getId());
            genericExecutor(position, TipCommands.FLAG_INAPPROPRIATE, params);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    protected void likeDislikeTip(final int position, int action) {
        try {
            // check if guest
            if (User.getUser(context).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                // Anonymous users get the login-required dialog, and no request is sent.
                FragmentUtils.displayLoginRequiredDialog(context);
            } else {

                // allow removal of an existing like
                if (tipAlreadyLiked(position, action)) {
                    // Tapping the same state again is handled here. A repeated like becomes
                    // NOTHING, which removes the like. For example, a tip stored as "true" sends
                    // "like" = "-1". A repeated dislike returns without a request.
                    if (action == LIKE) {
                        action = NOTHING;
                    } else {
                        return;
                    }
                }

                HashMap<String, Object> params = new HashMap<>();
                // The code is sent as a string, for example LIKE becomes "1".
                params.put("like", String.valueOf(action));
                params.put("secretTipId", dataList.get(position).getId());
                genericExecutor(position, TipCommands.LIKE_DISLIKE, params);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void genericExecutor(final int position, final TipCommands command, HashMap<String, Object> params) throws Exception {
        // The exception reaches the caller's try block and is only logged there.
        if (context == null) {
            throw new Exception("Context is null");
        }
        final int action;
        // The action is parsed back from the map so the success callback knows which state to
        // apply; flag requests use NOTHING, but their callback never calls updateTip.
        if (command.equals(TipCommands.LIKE_DISLIKE) && params.containsKey("like")) {
            action = Integer.valueOf(params.get("like").toString());
        } else {
            action = NOTHING;
        }

        BaseHighlightTipComment item = dataList.get(position);
        // Unlike the display formatter, this pattern includes the time zone offset and uses the
        // default locale. A null creation date fails here, and the caller logs the exception.
        String dateUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(item.getDateCreated());
        params.put("highlightId", item.getHighlightRefId());
        params.put("dateCreated", dateUpdate);
        if (item instanceof HTip) {
            // Tip updates resend the tip body with every flag or like request.
            params.put("secretTipBody", dataList.get(position).getContent());
        }

        // Shown before the request starts; both callbacks dismiss it, whether the request succeeds
        // or fails.
        showProgressLayout(true);

        // The endpoint depends on the item type, and its URL comes from SettingsLoader under this
        // key.
        String commandKey = item instanceof HTip ? "secretTipsUpdate" : "commentUpdate";

        AsyncMobilePostRequestor postRequestor = new AsyncMobilePostRequestor(context, SettingsLoader.getInstance(context).getSettingsValue(commandKey), params, new FetchStringContentListener() {
            @Override
            public void onStringContentNotAvailable(int errorCode) {
                showProgressLayout(false);
            }

            @Override
            public void onStringContentAvailable(String strContent) {
                showProgressLayout(false);
                if (command.equals(TipCommands.LIKE_DISLIKE)) {
                    // Only like and dislike results change local data; a flagged row is left as it
                    // is.
                    updateTip(position, action);
                }
            }
        });
        postRequestor.run();
    }

    /**
     * True only when the tip's stored state and the requested state are both non-empty and equal.
     * NOTHING maps to "" and so always gives false. A non-tip item fails the cast, which is logged
     * and gives false.
     */
    private boolean tipAlreadyLiked(int position, int action) {
        try {
            String liked = getLikeFromInteger(action);
            HTip tip = (HTip) dataList.get(position);
            if (!TextUtils.isEmpty(tip.getLike()) && !TextUtils.isEmpty(liked)) {
                return tip.getLike().equalsIgnoreCase(liked);
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        return false;
    }

    /**
     * Recomputes the counts after a successful request, writes them through HTip.updateTip,
     * mirrors them onto the list item and redraws the list.
     */
    private void updateTip(int position, int action) {
        try {
            String liked = getLikeFromInteger(action);
            HTip tip = (HTip) dataList.get(position);
            int likesBefore = tip.getNumberOfLikes();
            int dislikesBefore = tip.getNumberOfDislikes();
            int toUpdateLikes;
            int toUpdateDislikes;
            // True when the tip held a non-empty state other than the new one. For example, with 3
            // likes, 2 dislikes and state "false", a LIKE gives 4 likes, 1 dislike and state
            // "true".
            boolean wasLikedBefore = !TextUtils.isEmpty(tip.getLike()) && !tip.getLike().equalsIgnoreCase(liked);
            switch (action) {
                case LIKE:
                    toUpdateLikes = tip.getNumberOfLikes() + 1;
                    if (wasLikedBefore) {
                        toUpdateDislikes = tip.getNumberOfDislikes() - 1;
                    } else {
                        toUpdateDislikes = tip.getNumberOfDislikes();
                    }
                    break;
                case DISLIKE:
                    toUpdateDislikes = tip.getNumberOfDislikes() + 1;
                    if (wasLikedBefore) {
                        toUpdateLikes = tip.getNumberOfLikes() - 1;
                    } else {
                        toUpdateLikes = tip.getNumberOfLikes();
                    }
                    break;
                // NOTHING only follows a repeated like, so it removes one like and clears the
                // state. For example, 4 likes become 3 and the state becomes "".
                case NOTHING:
                default:
                    toUpdateDislikes = tip.getNumberOfDislikes();
                    toUpdateLikes = tip.getNumberOfLikes() - 1;
                    break;
            }

            if (context != null) {
                // The change is saved through HTip.updateTip and then applied to the in-memory
                // item; notifyDataSetChanged rebinds the rows so the new drawables and counts
                // show.
                HTip.updateTip(context, tip.getSecretTipId(), liked, toUpdateLikes, toUpdateDislikes);
                ((HTip) dataList.get(position)).setLike(liked);
                ((HTip) dataList.get(position)).setNumberOfLikes(toUpdateLikes);
                ((HTip) dataList.get(position)).setNumberOfDislikes(toUpdateDislikes);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Needs the FragmentActivity's support fragment manager; UiHelper returns the fragment
     * reference that is kept for the next call.
     */
    private void showProgressLayout(boolean visible) {
        if (visible) {
            mProgressFragment = UiHelper.showDialog(mProgressFragment, context.getSupportFragmentManager());
        } else {
            mProgressFragment = UiHelper.dismissDialog(mProgressFragment);
        }
    }

    /**
     * Reads the flag dialog's text from the localization dictionary; if the dictionary is missing,
     * the empty default stays.
     */
    private void loadTranslations(Context context) {
        NSDictionary localization = LocalizationLoader.getInstance(context).getLocalizations();
        if (localization != null) {
            mFlagAsInapropriateStr = PlistParser.getStringProperty(localization, "flagAsInappropriate");
        }
    }

    /**
     * Maps LIKE to "true" and DISLIKE to "false"; NOTHING and any unknown code give "".
     */
    public String getLikeFromInteger(int action) {
        switch (action) {
            case DISLIKE:
                return "false";
            case LIKE:
                return "true";
            case NOTHING:
            default:
                return "";
        }
    }

}
