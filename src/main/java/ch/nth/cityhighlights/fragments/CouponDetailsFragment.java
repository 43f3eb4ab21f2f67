/*
 * Shows one coupon read through a content Uri and lets the user activate it, mark it as a
 * favorite, open its address on a map and share it through Facebook, Twitter or email. onCreate
 * reads the Uri and the back-stack flag that newInstance put in the arguments and picks where the
 * share files go. onCreateView binds the views, and onResume reloads the coupon and redraws it
 * through updateCouponDetails and setCouponFavoriteButton. The localized strings that
 * loadViewTitles reads feed the labels, dialogs, toasts and share texts. Activation runs from the
 * confirm dialog through activateCoupon to tryParseCouponActivationResponse, which stores the
 * result, reloads the coupon and redraws it.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.base.BaseContentFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.activation.ActivationResponse;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.social.twitter.TwitterShareManager;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FbShareHelper;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.views.TypefaceButton;
import ch.nth.cityhighlights.views.TypefaceTextView;

import com.dd.plist.NSDictionary;
import com.facebook.share.model.ShareLinkContent;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.simpleframework.xml.core.Persister;

/**
 * Relies on BaseContentFragment helpers for the progress layout, action bar, view titles and
 * fragment replacement. Create it through newInstance so that onCreate finds its arguments.
 */
public class CouponDetailsFragment extends BaseContentFragment
{
	/**
	 * Content Uri of the shown coupon, read from the "uri" argument in onCreate. It is used to
	 * load the coupon in onResume and after activation, and it is handed to the map fragment. It
	 * stays null when the argument is missing.
	 */
	private Uri mCouponUri;
	/**
	 * When true, onActivityCreated calls backstackRemove and uses the menu icon as the home icon
	 * instead of the back arrow.
	 */
	private boolean backstackRemoveEnabled = false;

	/**
	 * Shared by every handler. It is null until onResume loads it, and if loading throws it keeps
	 * its previous value. updateCouponDetails, displayShareDialog and shareViaFacebook return
	 * early on null; the other handlers rely on their try/catch blocks.
	 */
	protected Coupon coupon;
	private TypefaceButton mButtonActivateCoupon;
	private TypefaceButton mButtonAddToFavorites;
	private TypefaceButton mButtonAddress;

	private TypefaceTextView mTextCoupon;
	private TypefaceTextView mTextExpDate;
	private TypefaceTextView mTextCouponsLeft;
	private TypefaceTextView mTextCouponId;
	private TypefaceTextView mTextDescription;
	private TypefaceTextView mTextExpDateValue;
	private TypefaceTextView mTextCouponsLeftValue;
	private TypefaceTextView mTextCouponIdValue;
	private TypefaceTextView mTextCouponPrice;
	private TypefaceTextView mTextCouponPriceValue;
	private TableRow mTableRowCouponID;
	private TableRow mTableRowCouponPrice;
	private TypefaceTextView mTextDisclaimerMax;
	private TypefaceTextView mTextDisclaimerOther;
	private ImageView mActivatedImage;
        private ImageView mCouponImage;
	private View mSemiTransparentView;
	private FrameLayout mFrameLayoutPicture;
	private ProgressBar mImageProgressBar;
	/**
	 * Uses the pattern dd.MM.yyyy with Locale.US, so the expiry date always shows a two-digit day
	 * and month and a four-digit year joined by dots, whatever the device language.
	 */
	private SimpleDateFormat mSimpleDateFormatTo;

	private FbShareHelper mFbShareHelper;
	private TwitterShareManager mTwitterShareManager;

	/**
	 * Localized texts filled by loadViewTitles. They remain null if it has not run or if no
	 * localizations were available.
	 */
	private String mCouponActivateConfirmStr;
	private String mCouponActiveStr;
	private String mCouponActivatedStr;
	private String mCouponActivateErrorStr;
	private String mCouponUnfavorite;
	private String mCouponFavorite;
	private String mCouponMaxStr;

	private String mCouponActFailNoCouponsStr;
	private String mCouponActFailUsedStr;
	private String mShareMailLogoTextStr;
	private String mCouponShareMessageStr;
	private String mActionBarTitle;

	private String mRecommendStr;
	private String mFacebookShareStr;
	private String mTwitterShareStr;
	private String mEmailShareStr;
	private String mFacebookErrorStr;
	private String mMailErrorStr;
	private String mTwitterErrorStr;
	private String mShareSuccessStr;
	private String mOtherStr;

	/**
	 * Files used for email attachments, chosen in onCreate. mFileTemp receives a copy of the
	 * downloaded coupon image and mFileLogoTemp the bundled logo asset. Both are overwritten on
	 * every email share.
	 */
	private File mFileTemp = null;
	private File mFileLogoTemp = null;


	/**
	 * Same as the two-argument form with back-stack removal turned off.
	 */
	public static CouponDetailsFragment newInstance(Uri couponUri) {
		return newInstance(couponUri, false);
	}

	/**
	 * Stores the Uri and the flag under the keys "uri" and "backstack.remove", which are the exact
	 * keys onCreate reads back.
	 */
	public static CouponDetailsFragment newInstance(Uri couponUri, boolean backstackRemoveEnabled){
		CouponDetailsFragment fragment = new CouponDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("uri", couponUri);
		bundle.putBoolean("backstack.remove", backstackRemoveEnabled);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to add the share action.
		setHasOptionsMenu(true);
		mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		// Each key is checked on its own. A missing key leaves its default: a null Uri or false.
		if (getArguments() != null)
		{
			if (getArguments().containsKey("uri"))
			{
				mCouponUri = (Uri) getArguments().getParcelable("uri");
			}
			if (getArguments().containsKey("backstack.remove"))
			{
				backstackRemoveEnabled = getArguments().getBoolean("backstack.remove");
			}
		}
		// Uses the external storage root when it is mounted, otherwise the app's private files
		// directory. The file names are the same in both places.
		if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
			mFileLogoTemp = new File(Environment.getExternalStorageDirectory(), "logo.jpg");
                }
		else {
			mFileTemp = new File(getActivity().getFilesDir(), "temp_photo.jpg");
			mFileLogoTemp = new File(getActivity().getFilesDir(), "logo.jpg");
		}

		Utils.sendGAScreenView(getActivity(), "Coupon details");

		// Create Facebook share helper.
		mFbShareHelper = new FbShareHelper(this.getActivity());
		// Both share helpers are created here, before any result can arrive, so that
		// onActivityResult can always forward results to them.
		mTwitterShareManager = new TwitterShareManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_coupon_details, container, false);
		mFrameLayoutPicture = (FrameLayout) view.findViewById(R.id.frameLayout_coupon_picture);
		mButtonActivateCoupon = (TypefaceButton) view.findViewById(R.id.activateCuopon);
		mButtonAddToFavorites = (TypefaceButton) view.findViewById(R.id.addToFavorites);
		mButtonAddress = (TypefaceButton) view.findViewById(R.id.TypefaceButton_addressButton);

		mTextCoupon = (TypefaceTextView) view.findViewById(R.id.couponName);
		mTextExpDate = (TypefaceTextView) view.findViewById(R.id.expDate);
		mTextCouponsLeft = (TypefaceTextView) view.findViewById(R.id.couponsLeft);
		mTextCouponId = (TypefaceTextView) view.findViewById(R.id.couponId);
		mTextDescription = (TypefaceTextView) view.findViewById(R.id.description);
		mTableRowCouponID = (TableRow) view.findViewById(R.id.tableRow_coupon_id);
		mActivatedImage = (ImageView) view.findViewById(R.id.imageView_coupon_sold_out);
		mTextExpDateValue = (TypefaceTextView) view.findViewById(R.id.expDateValue);
		mTextCouponsLeftValue = (TypefaceTextView) view.findViewById(R.id.couponsLeftValue);
		mTextCouponIdValue = (TypefaceTextView) view.findViewById(R.id.couponIdValue);
		mTextCouponPrice = (TypefaceTextView) view.findViewById(R.id.textView_couponPrice);
		mTextCouponPriceValue = (TypefaceTextView) view.findViewById(R.id.textView_couponPriceValue);
		mTableRowCouponPrice = (TableRow) view.findViewById(R.id.tableRow_coupon_price);
		mImageProgressBar = (ProgressBar) view.findViewById(R.id.coupon_details_progressBar);
		mTextDisclaimerMax = (TypefaceTextView) view.findViewById(R.id.coupon_disclaimer_max);
		mTextDisclaimerOther = (TypefaceTextView) view.findViewById(R.id.coupon_disclaimer_other);
		mSemiTransparentView = view.findViewById(R.id.view_semi_transparent_tablet_shape);
                mCouponImage = (ImageView) view.findViewById(R.id.imageView1);

		// On tablets the picture frame gets a fixed height from a resource, and the activated
		// badge becomes a square sized to height / 2.6, rounded. For example, a height of 520
		// gives a 200 by 200 badge.
		if (getResources().getBoolean(R.bool.tablet_screen_detected))
		{
			int photoHeight = getResources().getInteger(R.integer.photo_height_generic_details_fragment);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoHeight);
			mFrameLayoutPicture.setLayoutParams(layoutParams);
			mActivatedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

			mActivatedImage.setImageResource(R.drawable.img_coupon_tablet);
			// Set the layout parameters on a tablet
			ViewGroup.LayoutParams lpImage = mActivatedImage.getLayoutParams();

			float size = photoHeight / 2.6F;
			int roundedSize = Math.round(size);
			lpImage.height = roundedSize;

			mActivatedImage.getLayoutParams().width = roundedSize;
		}

		// Must run after every button field is assigned, because the shared click listener tells
		// buttons apart by comparing the clicked view with these fields.
		initListeners();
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

	/**
	 * Every activity result goes to both share helpers; each helper gets the request code and
	 * decides what to do with it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFbShareHelper != null) {
			mFbShareHelper.handleOnActivityResult(requestCode, resultCode, data);
		}
		if(mTwitterShareManager != null){
			mTwitterShareManager.handleOnActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reloads the coupon on each resume so that changes saved elsewhere, such as activation or
	 * favorite state, show up. A failed load is only logged and leaves the coupon as it was.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try
		{
			coupon = Coupon.get(getActivity(), mCouponUri, Coupon.getQualifiedColumnsForCouponList(true));
		}
		catch (Exception ex)
		{
			Utils.doLogException(ex);
		}
		updateCouponDetails();
		setCouponFavoriteButton();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With removal on, the back stack is cleared through the base class and the home icon
		// becomes the menu icon. Otherwise it shows a back arrow.
		if (backstackRemoveEnabled) {
			backstackRemove();
			setHomeAsUpIcon(R.drawable.ic_menu);
		} else {
			setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
		}
	}

	private void initListeners()
	{
		mButtonActivateCoupon.setOnClickListener(mOnClickListener);
		mButtonAddToFavorites.setOnClickListener(mOnClickListener);
		mButtonAddress.setOnClickListener(mOnClickListener);
	}

	/**
	 * Load viewTitles from localization on view.
	 */
	@Override
	public void loadViewTitles()
	{
		// When no localizations are loaded, nothing here runs. The views keep their layout texts,
		// and every string field below stays null.
		NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		if (localizations != null)
		{
			setTitleToView(mButtonAddress, PlistParser.getStringProperty(localizations, "address.city.postalcode"));
			setTitleToView(mTextCoupon, PlistParser.getStringProperty(localizations, "coupon.name"));
			setTitleToView(mTextExpDate, PlistParser.getStringProperty(localizations, "Coupon.ExpirationDate"));
			setTitleToView(mTextCouponsLeft, PlistParser.getStringProperty(localizations, "Coupon.Count"));
			setTitleToView(mTextCouponId, PlistParser.getStringProperty(localizations, "Coupon.CouponNumber"));
			setTitleToView(mTextCouponPrice, PlistParser.getStringProperty(localizations, "Coupon.Price"));
			setTitleToView(mTextDisclaimerMax, PlistParser.getStringProperty(localizations, "Coupon.DisclaimerMax"));
			setTitleToView(mTextDisclaimerOther, PlistParser.getStringProperty(localizations, "Coupon.Disclaimer"));
			mRecommendStr = PlistParser.getStringProperty(localizations, "Recommend");
			mFacebookShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareFB");
			mTwitterShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareTwitter");
			mEmailShareStr = PlistParser.getStringProperty(localizations, "HighlightDetails.ShareMail");
			mFacebookErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorFacebook");
			mMailErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorMail");
			mTwitterErrorStr = PlistParser.getStringProperty(localizations, "Share.ErrorTwitter");
			mShareSuccessStr = PlistParser.getStringProperty(localizations, "General.Success.Created");
			mOtherStr = PlistParser.getStringProperty(localizations, "other");

			// The "Coupon.Activate" text is the button label for a coupon that is not yet
			// activated, and "Coupon.Active" is the label once it is activated, as chosen in
			// updateCouponDetails.
			mCouponActivateConfirmStr = PlistParser.getStringProperty(localizations, "Coupon.ActivateConfirm");
			mCouponActiveStr = PlistParser.getStringProperty(localizations, "Coupon.Activate");
			mCouponActivatedStr = PlistParser.getStringProperty(localizations, "Coupon.Active");
			mCouponActivateErrorStr = PlistParser.getStringProperty(localizations, "Coupon.ActivateFailTitle");
			mCouponUnfavorite = PlistParser.getStringProperty(localizations, "Coupon.Unfavorite");
			mCouponFavorite = PlistParser.getStringProperty(localizations, "Coupon.Favorite");
			mCouponMaxStr = PlistParser.getStringProperty(localizations, "Coupon.max10");

			mCouponActFailNoCouponsStr = PlistParser.getStringProperty(localizations, "Coupon.ActivateFailNoCoupons");
			mCouponActFailUsedStr = PlistParser.getStringProperty(localizations, "Coupon.ActivateFailUsed");
			mShareMailLogoTextStr = PlistParser.getStringProperty(localizations, "share.mail.logoText");
			mCouponShareMessageStr = PlistParser.getStringProperty(localizations, "coupon.share.message");
			mActionBarTitle = PlistParser.getStringProperty(localizations, "Coupon.Details");

			// The action bar is only rebuilt here, so its title depends on localizations being
			// present.
			createCustomActionBar(mActionBarTitle, false);
		}
	}

	/**
	 * Replaces this fragment with a map for the same coupon Uri.
	 */
	protected void showAddress()
	{
		GenericMapFragment fragment = GenericMapFragment.newInstance(mCouponUri);
		replaceFragment(fragment, false);
	}

	/**
	 * Throws when detached, before the progress layout is shown. It posts the coupon id as a
	 * decimal string, for example 42 becomes "42", to the URL stored under the settings key
	 * "couponActivate". Both callbacks hide the progress layout. A failure code leads to the
	 * generic activation error toast; a response body is handed to
	 * tryParseCouponActivationResponse.
	 */
	protected void activateCoupon() throws Exception
	{
		if (this.getActivity() == null) throw new Exception("Context is null");

		showProgressLayout(true);

		HashMap<String, Object> postBodyParams = new HashMap<String, Object>();
		postBodyParams.put("couponId", Integer.toString(coupon.getCouponId()));

		String couponActivateURL = SettingsLoader.getInstance(getActivity()).getSettingsValue("couponActivate");

		new AsyncMobilePostRequestor(getActivity(), couponActivateURL, postBodyParams, new FetchStringContentListener() {
			@Override
			public void onStringContentNotAvailable(int result) {
				Utils.doLog(result);
				Utils.doToast(getActivity(), mCouponActivateErrorStr);
				showProgressLayout(false);
			}

			@Override
			public void onStringContentAvailable(String data) {
				Utils.doLog(data);
				showProgressLayout(false);
				tryParseCouponActivationResponse(data);
			}
		}).run();
	}

	/**
	 * Try to parse coupon activation server response and store it's params.
	 *
	 * @param data Server response data
	 */
	private void tryParseCouponActivationResponse(String data) {
		try {
			if (getActivity() == null) throw new Exception("Context is null");

			// The status is compared ignoring case. CONFLICT shows the "already used" toast but
			// still stores the response. NOT_ACCEPTABLE shows the "no coupons left" toast and
			// stores nothing. Any other status is stored without a toast.
			boolean updateData = true;
			Persister xmlPersister = new Persister();
			ActivationResponse respParsed = xmlPersister.read(ActivationResponse.class, data);

			if (respParsed.getStatusCode().equalsIgnoreCase("CONFLICT")) {
				Utils.doToast(getActivity(), mCouponActFailUsedStr);
			} else if (respParsed.getStatusCode().equalsIgnoreCase("NOT_ACCEPTABLE")){
				Utils.doToast(getActivity(), mCouponActFailNoCouponsStr);
				updateData = false;
			}

			if (updateData) {
				// If the store succeeds, the button, badge and overlay switch to the activated
				// state at once. The coupon is then reloaded from storage and redrawn either way,
				// so the screen matches what was saved.
				boolean updateResult = Coupon.setCouponActivationResponse(getActivity(), coupon.getCouponId(), respParsed);
				if (updateResult) {
					setTitleToView(mButtonActivateCoupon, mCouponActivatedStr);
					mButtonActivateCoupon.setEnabled(false);
					mActivatedImage.setVisibility(View.VISIBLE);
					mSemiTransparentView.setVisibility(View.VISIBLE);
				}

				coupon = Coupon.get(getActivity(), mCouponUri, Coupon.getQualifiedColumnsForCouponList(true));
				updateCouponDetails();
				displayUnactiveCouponsCount();
			}

		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Does nothing while coupon is null. Any exception partway through stops the remaining updates
	 * and is only logged, so later views keep their earlier state.
	 */
	protected void updateCouponDetails()
	{
		if (coupon == null) return;
		try
		{
			mTextCoupon.setText(coupon.getName());

			mTextDescription.setText(coupon.getDescription());

			if (coupon.getExpirationDate() != null)
			{
				String formattedDate = mSimpleDateFormatTo.format(coupon.getExpirationDate());
				mTextExpDateValue.setText(formattedDate);
			}

			mTextCouponsLeftValue.setText(String.valueOf(coupon.getCouponInfo().getRemainingCount()));
			// The coupon number is cast to int before String.valueOf, which drops any fractional
			// part. If the getter returns a floating value of 1234.0, the text shows 1234.
			mTextCouponIdValue.setText(String.valueOf((int) coupon.getCouponInfo().getCouponNumber()));
			// The coupon number row is only shown once the coupon is activated.
			mTableRowCouponID.setVisibility(coupon.getCouponInfo().isActivated() ? View.VISIBLE : View.GONE);

                        // The spinner is shown while the image loads and hidden in both callbacks.
                        // The callbacks check the views for null before touching them. Without an
                        // image URL the spinner is hidden straight away.
                        if (!TextUtils.isEmpty(coupon.getCouponImageUrl()))
                        {
                                mImageProgressBar.setVisibility(View.VISIBLE);
                                ImgLoader image = new ImgLoader(mCouponImage.getContext(),
                                                mCouponImage, coupon.getCouponImageUrl());
                                image.run(new GenericResponseCodeListener()
                                {
                                        @Override
                                        public void onSuccess()
                                        {
                                                if (mImageProgressBar != null && mCouponImage != null)
                                                {
                                                        mImageProgressBar.setVisibility(View.GONE);
                                                        mCouponImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                }
                                        }

                                        @Override
                                        public void onError(int responseCode)
                                        {
                                                if (mImageProgressBar != null && mCouponImage != null)
                                                {
                                                        mImageProgressBar.setVisibility(View.GONE);
                                                        mCouponImage.setImageResource(R.drawable.ic_camera_white);
                                                }
                                        }
                                }, R.drawable.ic_camera_white);
                        }
                        else
                        {
                                mImageProgressBar.setVisibility(View.GONE);
                        }

			// Puts the category pin icon at the start of the address button and a right arrow at
			// the end.
			int iconId = Utils.getPinResourceIdByHighlightCategoryId(coupon.getHighlightCategoryId());
			mButtonAddress.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconId), null, getResources().getDrawable(R.drawable.ic_arrow_right), null);

			// The price row is hidden when the price is empty. Nothing in this method makes it
			// visible again.
			if (!TextUtils.isEmpty(coupon.getCouponPrice())) {
				mTextCouponPriceValue.setText(coupon.getCouponPrice());
			} else {
				mTableRowCouponPrice.setVisibility(View.GONE);
			}

			// The activated flag controls four things together: the button label, whether the
			// button is enabled, the badge and the semi-transparent overlay. An activated coupon
			// cannot be activated again from this button.
			setTitleToView(mButtonActivateCoupon, coupon.getCouponInfo().isActivated() ? mCouponActivatedStr : mCouponActiveStr);
			mButtonActivateCoupon.setEnabled(!coupon.getCouponInfo().isActivated());
			mActivatedImage.setVisibility(coupon.getCouponInfo().isActivated() ? View.VISIBLE : View.GONE);
			mSemiTransparentView.setVisibility(coupon.getCouponInfo().isActivated() ? View.VISIBLE : View.GONE);


			// The address button shows the linked highlight's title, followed by ", " and the
			// address when there is one. For example, a title "Museum" with the address "Main St
			// 1" gives "Museum, Main St 1"; with an empty address it shows only "Museum".
			HItem highlight = HItem.get(getActivity(), HItem.getContentUriForHighlightId(getActivity(), coupon.getHighlightId()), HItem.getQualifiedColumnsForList(false));
			StringBuilder sb = new StringBuilder();
			sb.append(highlight.getTitle());
			if (!TextUtils.isEmpty(coupon.getHighlightAddress()))
			{
				sb.append(",");
				sb.append(" " + coupon.getHighlightAddress());
			}
			mButtonAddress.setText(sb.toString());

		}
		catch (Exception e)
		{
			Utils.doLogException(e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.coupon_details_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Only the share action is handled here; every other item goes to the superclass.
		if (id == R.id.action_share)
		{
			displayShareDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One listener for all three buttons. It dispatches by comparing view identity against the
	 * bound fields.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == mButtonActivateCoupon)
			{
				displayConfirmActivationDialog();
			}
			else if (v == mButtonAddToFavorites)
			{
				toogleCouponFavorite();
			}
 			else if (v == mButtonAddress)
			{
				showAddress();
			}
		}
	};

	private void toogleCouponFavorite()
	{
		try
		{
			// An anonymous user gets the login-required dialog, and nothing changes.
			if (User.getUser(getActivity()) != null && User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name()))
			{
				FragmentUtils.displayLoginRequiredDialog(getActivity());
				return;
			}

			// The progress layout is shown only when there is a network connection.
			// Both callbacks hide it whenever it was shown here, so the show and the hide stay paired.
			final boolean progressShown = getActivity() != null && Utils.hasActiveNetworkConnection(getActivity());
			if (progressShown) {
				showProgressLayout(true);
			}
			// Flips the favorite state in memory and redraws the button before the request is
			// sent; the request then carries the new state. Neither callback changes the flag
			// back.
			coupon.getCouponInfo().setFav(coupon.getCouponInfo().isFav() ? 0 : 1);
			setCouponFavoriteButton();

			FragmentUtils.genericCouponFavoriteRequestor(getActivity(), coupon.getCouponId(), coupon.getCouponInfo().isFav(), new GenericResponseListener() {
				@Override
				public void onSuccess() {
					if (progressShown && getActivity() != null) {
						showProgressLayout(false);
					}
				}
				@Override
				public void onError() {
					if (progressShown && getActivity() != null) {
						showProgressLayout(false);
					}
				}
			});
		}
		catch (Exception ex)
		{
			Utils.doLogException(ex);
		}
	}

	/**
	 * Returns without a dialog while detached or before a coupon is loaded.
	 */
	private void displayShareDialog()
	{
		if (getActivity() == null || coupon == null)
		{
			return;
		}
		try
		{
			List<String> items = new ArrayList<String>();
			items.add(mFacebookShareStr);
			items.add(mTwitterShareStr);
			// The third entry joins the email and "other" labels. For example, "Email" and "Other"
			// become "Email & other", with the second word lowercased for the default locale.
			items.add(String.format("%s & %s", mEmailShareStr, mOtherStr.toLowerCase(Locale.getDefault())));
		
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(mRecommendStr);
			builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Index 0 is Facebook and 1 is Twitter; any other index, which here can only
					// be 2, shares by email.
					switch (which) {
						case 0:
							shareViaFacebook();
							break;
						case 1:
							shareViaTwitter();
							break;
						default:
							shareViaEmail();
					}
				}
			});
			builder.show();
		}
		catch (Exception ex)
		{
			Utils.doLogException(ex);
		}
	}

    private void shareViaEmail()
    {
        try
        {
            ArrayList<Uri> uris = new ArrayList<Uri>();

            // Setting readable with ownerOnly false lets every user read the file, so apps other
            // than this one can open the attachment. The logo asset is then copied over the file.
            mFileLogoTemp.setReadable(true, false);
            FileUtils.copyInputStreamToFile(getActivity().getAssets().open("Logo_MyCityHighlight_RGB.jpg"), mFileLogoTemp);

            String shareBaseUrl = SettingsLoader.getInstance(getActivity()).getSettingsValue("couponShareUrl");
            // The share URL is the configured base, a slash and the coupon id. For example, base
            // "B" and id 42 give "B/42".
            String couponUrl = shareBaseUrl + "/" + coupon.getCouponId();

            StringBuilder body = new StringBuilder();
            if(!TextUtils.isEmpty(coupon.getDescription()))
            {
                body.append(coupon.getDescription());
            }
            // The body holds the description (when present), a blank line, the coupon URL, another
            // blank line, and then the localized logo text.
            body.append("\n\n" + couponUrl).append("\n\n" + mShareMailLogoTextStr + "\n");

            // Attach the coupon image
            if (!TextUtils.isEmpty(coupon.getCouponImageUrl()))
            {
                File sourceFile = ImgLoader.getDownloadedFile(getActivity(), coupon.getCouponImageUrl());
                if (sourceFile != null)
                {
                    try
                    {
                        FileUtils.copyFile(sourceFile, mFileTemp);
                        uris.add(Uri.fromFile(mFileTemp));
                    }
                    catch (Exception ex)
                    {
                        Utils.doLogException(ex);
                    }
                }
            }
            // Attach the logo file.
            uris.add(Uri.fromFile(mFileLogoTemp));

            // The subject is the localized share message with every "%user%" replaced by the
            // current user's nickname.
            String mailSubject = mCouponShareMessageStr.replace("%user%", (User.getUser(getActivity()).getNickname()));

            Intent emailIntent = Utils.createMultipleImageShareViaEmailIntent(mailSubject, body.toString(), uris);
            // Wrapping the intent in a chooser lets the user pick the app, under the "Recommend"
            // title.
            Intent finalIntent = Intent.createChooser(emailIntent, mRecommendStr);
            startActivity(finalIntent);
            Utils.sendGAEvent(getActivity(), "Email share", "screenName", "Coupon details");
        }
        catch (Exception e)
        {
            // Any failure in building or starting the share shows the mail error toast.
            Utils.doLogException(e);
            Utils.doToast(getActivity(), mMailErrorStr);
        }
    }

    private void shareViaTwitter()
    {
        try
        {
            if (getActivity() == null)
                return;

            // The tweet reads "Name | Description - URL". The " | Description" part is left out
            // when the description is empty.
            StringBuilder sb = new StringBuilder();
            sb.append(coupon.getName());
            if (!TextUtils.isEmpty(coupon.getDescription()))
            {
                sb.append(" | " + coupon.getDescription());
            }

            String shareBaseUrl = SettingsLoader.getInstance(getActivity()).getSettingsValue("couponShareUrl");
            String couponUrl = shareBaseUrl + "/" + coupon.getCouponId();

            sb.append(" - " + couponUrl);
            // A final reference is needed so the anonymous callback below can read the text.
            final StringBuilder shareBuilder = sb;

            if (getActivity() != null && mTwitterShareManager != null){
                // TwitterShareManager decides whether sharing is possible. When it is, the SDK
                // composer opens with the active session and the prepared text; otherwise the
                // Twitter error toast is shown.
                mTwitterShareManager.tryToShare(getActivity(), new TwitterShareManager.TwitterShareCallback() {
                    @Override
                    public void onTwitterShareAvailable() {
                        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                        Intent intent = new ComposerActivity.Builder(getActivity())
                                .session(session)
                                .text(shareBuilder.toString())
                                .createIntent();
                        startActivity(intent);
                    }

                    @Override
                    public void onTwitterShareFailed() {
                        Utils.doToast(getActivity(), mTwitterErrorStr);
                    }
                });
            }

            // The event is sent as soon as sharing is attempted, whatever the callback outcome.
            Utils.sendGAEvent(getActivity(), "Twitter share", "screenName", "Coupon details");
        }
        catch (Exception e)
        {
            Utils.doLogException(e);
        }
    }

    private void shareViaFacebook()
    {
        if (coupon == null || getActivity() == null) return;

        // Build the coupon sharing url.
        String shareBaseUrl = SettingsLoader.getInstance(getActivity()).getSettingsValue("couponShareUrl");
        String couponUrl = shareBaseUrl + "/" + coupon.getCouponId();

        // The quote is the name and the description on separate lines. The description is added
        // even when empty, unlike in the Twitter and email texts.
        String shareQuote = coupon.getName() + "\n" + coupon.getDescription();

        ShareLinkContent shareContent =
                new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(couponUrl))
                        .setQuote(shareQuote)
                        .build();

        // The fragment itself is passed to the helper. Both callbacks show a toast only while the
        // fragment is still attached.
        mFbShareHelper.tryShare(this, shareContent, new GenericResponseListener() {
            @Override
            public void onSuccess() {
                if (getActivity() != null)
                    Utils.doToast(getActivity(), mShareSuccessStr);
            }
            @Override
            public void onError() {
                if (getActivity() != null)
                    Utils.doToast(getActivity(), mFacebookErrorStr);
            }
        });
        Utils.sendGAEvent(getActivity(), "Facebook share", "screenName", "Coupon details");
    }

	/**
	 * The checks run in this order: the activation limit, then the anonymous-user check, then the
	 * confirm dialog. A user at the limit sees the limit toast even when they are anonymous.
	 */
	private void displayConfirmActivationDialog()
	{
		try
		{
			if (getActivity() == null) throw new Exception("Context is null");

			// The limit is reached when the stored activated count is equal to or above
			// COUPON_MAX_VALUES. With a limit of 10 and 10 coupons activated, the toast appears.
			if (Coupon.getActivatedCount(getActivity()) >= Constants.COUPON_MAX_VALUES)
			{
				Utils.doToast(getActivity(), mCouponMaxStr);
				return;
			}

			if (User.getUser(getActivity()) != null && User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name()))
			{
				FragmentUtils.displayLoginRequiredDialog(getActivity());
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
					.setMessage(mCouponActivateConfirmStr)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							try
							{
								// activateCoupon throws when detached; that is logged here and no
								// request is sent.
								activateCoupon();
							}
							catch (Exception ex)
							{
								Utils.doLogException(ex);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		catch (Exception ex)
		{
			Utils.doLogException(ex);
		}
	}

	/**
	 * Drawn from the coupon's favorite flag. A favorite gets the unfavorite label, the full icon
	 * and a grey background; a non-favorite gets the favorite label, the outline icon and a green
	 * background. With a null coupon the exception is only logged.
	 */
	private void setCouponFavoriteButton()
	{
		try
		{
			if (getActivity() == null) throw new Exception("Context is null");

			boolean isFavorite = coupon.getCouponInfo().isFav();
			mButtonAddToFavorites.setText(isFavorite ? mCouponUnfavorite : mCouponFavorite);
			mButtonAddToFavorites.setCompoundDrawablesWithIntrinsicBounds(isFavorite ? R.drawable.ic_add_favorite_full : R.drawable.ic_add_favorite, 0, 0, 0);
			mButtonAddToFavorites.setBackgroundResource(isFavorite ? R.drawable.img_btn_grey : R.drawable.img_btn_green);
		}
		catch (Exception ex)
		{
			Utils.doLogException(ex);
		}
	}
}
