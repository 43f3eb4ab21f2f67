/*
 * Downloads the PDF named by the "url" extra and shows it one page at a time in a MuPDF reader,
 * with left and right buttons and a "current / total" page label. The file goes to external
 * storage when it is writable and to the app cache otherwise; the download callback opens it,
 * builds the reader view and adapter, and wires the page listener. The page listener records the
 * zero-based page index, which is saved with the instance state and restored when the reader is
 * rebuilt. When started with an email or payment command, a menu item sends the postcard. Email
 * posts to a URL from settings. Payment offers PayPal, which opens a web page, or premium SMS,
 * which creates the postcard, parses an XML reply, shows a disclaimer and then opens the messaging
 * app.
 */
package ch.nth.cityhighlights.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.base.BaseFragmentActivity;
import ch.nth.cityhighlights.async.AsyncMobilePostRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.async.multipart.AsyncCreateNewPostcard;
import ch.nth.cityhighlights.fragments.ProgressDialogFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.payment.sms.SMSRes;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.UiHelper;
import ch.nth.cityhighlights.util.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dd.plist.NSDictionary;
import com.beldabex.epublish.mupdf.MuPDFCore;
import com.beldabex.epublish.mupdf.MuPDFPageAdapter;
import com.beldabex.epublish.mupdf.MuPDFReaderView;

import java.io.File;
import java.util.HashMap;

import org.simpleframework.xml.core.Persister;

public class PDF extends BaseFragmentActivity {

	/**
	 * Values for the "postcard.pdf.command" extra; preview is the default and shows no send menu
	 * item.
	 */
	public static final int COMM_EMAIL_DELIVERY = 0;
	public static final int COMM_PAYMENT_DELIVERY = 1;
	public static final int COMM_PDF_PREVIEW = 2;

	protected Dialog progressDialog;
	private MuPDFCore core;
	private FrameLayout mProgressFrameLayout;
	private String mUrl, mTitle;
	private MuPDFReaderView docView;
	/**
	 * Zero-based index of the page shown, kept so a recreated activity reopens at the same page.
	 */
	private int lastSelectedPage = 0;
	private String mDownloadedFileUrl;
	private TextView mNavigationPageView;
	private MuPDFPageAdapter pageAdapter;
	private ImageButton mNavigateLeftButton;
	private ImageButton mNavigateRightButton;
	private boolean mTabletLayoutEnabled;

	private String mEmail = "";
	private Postcard mPostcard;

	private ProgressDialogFragment mProgressFragment;
	
	private int mPostcardPdfCommand = COMM_PDF_PREVIEW;
	
	private String mSendStr;
	private String mPaymentOptionsStr;
	private String mPayPalStr;
	private String mEmailSentStr;
	private String mPremiumSMSStr;

	private String mSMSSendingProblemStr;
	
	private String mInternetRequiredStr;
	private String mCountryFailStr;
	
	/**
	 * Runs when the AQuery download ends; a null file means the download failed and no reader is
	 * built.
	 */
	AjaxCallback<File> mFileDownloadedCallback = new AjaxCallback<File>() {
		@Override
		public void callback(String url, File object, AjaxStatus status) {
			if (object != null) {
				mDownloadedFileUrl = object.getAbsolutePath();
				// openFile returns null when MuPDF cannot open the file, and the reader is then
				// left empty.
				core = openFile(mDownloadedFileUrl);
				if (core == null) {
					return;
				}
				docView = new MuPDFReaderView(PDF.this);
				pageAdapter = new MuPDFPageAdapter(PDF.this, core);
				docView.setAdapter(pageAdapter);
				FrameLayout layout = (FrameLayout) findViewById(R.id.pdf_reader_layout);
				layout.addView(docView);
				// After recreation, jumps back to the saved page, e.g. a saved index of 3 shows
				// the fourth page.
				if (lastSelectedPage > 0) {
					docView.setDisplayedViewIndex(lastSelectedPage);
					setCurrentPageNumber(0);
				}
				docView.setOnItemSelectedListener(mOnItemSelectedListener);
				// Must follow the adapter setup, because setCurrentPageNumber reads the page count
				// from pageAdapter.
				setCurrentPageNumber(lastSelectedPage);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tablet orientation is requested before super.onCreate so the first layout already
		// uses landscape.
		mTabletLayoutEnabled = getResources().getBoolean(R.bool.tablet_screen_detected);
		if (mTabletLayoutEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		// The saved page is restored before the download starts, so the download callback can jump
		// to it.
		if (savedInstanceState != null) {
			loadSavedInstanceData(savedInstanceState);
		}
		if (getIntent().getExtras() != null) {
			mUrl = getIntent().getExtras().getString("url");
			mTitle = getIntent().getExtras().getString("title");
			if (getIntent().getExtras().containsKey("postcard.pdf.command")) {
				mPostcardPdfCommand = getIntent().getIntExtra("postcard.pdf.command", COMM_PDF_PREVIEW);
			}
			if (getIntent().getExtras().containsKey("email")) {
				mEmail = getIntent().getStringExtra("email");
			}
			if (getIntent().getExtras().containsKey("postcard")) {
				mPostcard = (Postcard) getIntent().getExtras().getSerializable("postcard");
			}
		}
		mProgressFrameLayout = (FrameLayout) findViewById(R.id.pdf_reader_progess_layout);
		mNavigationPageView = (TextView) findViewById(R.id.pdf_reader_navigation_page);
		mNavigateLeftButton = (ImageButton) findViewById(R.id.pdf_reader_left_navigate);
		mNavigateRightButton = (ImageButton) findViewById(R.id.pdf_reader_right_navigate);
		mNavigateRightButton.setOnClickListener(mOnNavigationButtonClickListener);
		mNavigateLeftButton.setOnClickListener(mOnNavigationButtonClickListener);
		setNavigateButtonsVisibility(false,false);
		loadViewTitles();
		if (core == null) {
			File url = null;
			String key = "/Postcard.pdf";
			File cachePath = new File(getCacheDir(),key);
			// Both targets use the fixed name Postcard.pdf, so each download replaces the previous
			// file.
			if (Utils.isExternalStorageWritable()) {
				url = new File(Environment.getExternalStorageDirectory(),"Postcard.pdf");
			} else {
				url = cachePath;
			}
			Utils.doLog("downloading pdf " + mUrl + " and save in "	+ url.getAbsolutePath());
			// Binding progress to the progress layout lets AQuery show it while the download runs
			// and hide it afterwards.
			AQuery aq = new AQuery(this).progress(R.id.pdf_reader_progess_layout);
			aq.download(mUrl, url,mFileDownloadedCallback );
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send item exists only for the email and payment commands. Its title is mSendStr,
		// which loadViewTitles fills before it invalidates the menu.
		if (mPostcardPdfCommand != COMM_PDF_PREVIEW) {
			getMenuInflater().inflate(R.menu.pdf_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.action_send_pdf);
			menuItem.setTitle(mSendStr);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_send_pdf) {
			displayShareDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the page index under the key that loadSavedInstanceData reads back.
		outState.putInt("pdf.selected.page", lastSelectedPage);
	}

	@Override
	public void onBackPressed() {
		// Dismisses any SMS progress dialog before the activity leaves.
		showProgressLayout(false);
		super.onBackPressed();
	}

	private void loadSavedInstanceData(Bundle savedInstanceState) {
		lastSelectedPage = savedInstanceState != null ? savedInstanceState.getInt("pdf.selected.page") : 0;
	}

	/**
	 * Releases the MuPDF core and clears the field, so later code sees no open document.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (core != null)
			core.onDestroy();
		core = null;
	}

	/**
	 * Sets the core field as a side effect and returns it, or returns null when MuPDF throws while
	 * opening the path.
	 */
	private MuPDFCore openFile(String path) {
		Utils.doLog("Trying to open pdf file " + path);
		try {
			core = new MuPDFCore(this, path);
		} catch (Exception e) {
			Utils.doLogException(e);
			return null;
		}
		return core;
	}
	
	/**
	 * Converts the zero-based index to a one-based label and enables the buttons to match. For
	 * example, with 5 pages, index 0 gives "1 / 5" with only right enabled, and index 4 gives "5 /
	 * 5" with only left enabled. A single page disables both buttons.
	 */
	private void setCurrentPageNumber(int page) {
		page++;
		mNavigationPageView.setText(page + " / "+ String.valueOf(pageAdapter.getCount()));
		if (page == 1) {
			setNavigateButtonsVisibility(false, true);
			if (pageAdapter.getCount() ==1) {
				setNavigateButtonsVisibility(false, false);
			}
		} else if (page == pageAdapter.getCount()) {
			setNavigateButtonsVisibility(true, false);
		} else {
			setNavigateButtonsVisibility(true, true);
		}
	}

	/**
	 * Preview mode falls through without action, but the analytics event is sent for every
	 * command.
	 */
	private void displayShareDialog() {
		switch (mPostcardPdfCommand) {
		case COMM_EMAIL_DELIVERY:
			createPostcardEmailDelivery(this, mEmail, mPostcard);
			break;
		case COMM_PAYMENT_DELIVERY:
			displayPaymentOptionsDialog();
			break;
		}
		Utils.sendGAEvent(this, "Send postcard", null, null);
	}
	
	private View.OnClickListener mOnNavigationButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mNavigateLeftButton) {
				docView.smartMoveBackwards();
			} else if (v == mNavigateRightButton) {
				docView.smartMoveForwards();
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
			// Each selection updates the saved index and the label and buttons together.
			lastSelectedPage = position;
			setCurrentPageNumber(lastSelectedPage);
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private void setNavigateButtonsVisibility(boolean leftNav, boolean rightNav) {
		mNavigateLeftButton.setEnabled(leftNav);
		mNavigateRightButton.setEnabled(rightNav);
	}
	
	private void loadViewTitles() {
		// When localizations are missing, every string field stays null and neither the menu nor
		// the custom action bar is refreshed.
		NSDictionary localizationsDict = LocalizationLoader.getInstance(this).getLocalizations();
		if (localizationsDict != null) {
			mPaymentOptionsStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.paymentOptionsActionSheet.title");
			mPayPalStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.paymentOptionsActionSheet.paypal");
			mPremiumSMSStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.paymentOptionsActionSheet.sms");
			mSendStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.sendOnMail.preview.send");
			mEmailSentStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.sendOnEmail.success.message");
			mSMSSendingProblemStr = PlistParser.getStringProperty(localizationsDict,"postcards.details.smsPaymentAlert.fail.message");
			mCountryFailStr = PlistParser.getStringProperty(localizationsDict, "postcards.details.smsPaymentAlert.countryFail.message");
			mInternetRequiredStr = PlistParser.getStringProperty(localizationsDict, "common.internetIsRequired");
			// Rebuilds the options menu now that mSendStr has its localized value.
			supportInvalidateOptionsMenu();
			createCustomActionBar(mTitle, mPostcardPdfCommand == COMM_PDF_PREVIEW);
		}
	}
	
	private void displayPaymentOptionsDialog() {
		try {
			PackageManager packageManager = getPackageManager();
			// SMS is offered only on devices with telephony. The dialog index maps 0 to PayPal and
			// 1 to SMS.
			final boolean hasSMSSendSupport = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			String[] opts = null;
			opts = new String[hasSMSSendSupport ? 2 : 1];
			opts[0] = mPayPalStr;
			if (hasSMSSendSupport) {
				opts[1] = mPremiumSMSStr;
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(PDF.this);
			dialog.setTitle(mPaymentOptionsStr).setItems(opts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						doPayPalPostcardPayment();
						break;
					case 1:
						if (hasSMSSendSupport) {
							doSMSPostcardPayment();
						}
						break;
					}
				}
			});
			dialog.create().show();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Requires a postcard and a network connection. A missing postcard is thrown and only logged;
	 * no network shows a toast.
	 */
	private void doPayPalPostcardPayment() {
		try {
			if (mPostcard == null) {
				throw new Exception("Postcard is null");
			}
			if (!Utils.hasActiveNetworkConnection(this)) {
				Utils.doToast(this, mInternetRequiredStr);
				return;
			}
			String lang = FragmentUtils.getLangReplacementStr(this);
			// The settings template's "%LANG%/" is replaced by the language string, and the
			// postcard id is appended. For example, ".../%LANG%/pay" with "de/" and id 42 becomes
			// ".../de/pay/42".
			String paypalWeburl = SettingsLoader.getInstance(this).getSettingsValue("postcardPaypalUrl").replace("%LANG%/", lang);
			String url = paypalWeburl + "/" + mPostcard.getPostcardId();
			Intent intent = new Intent(this, WebviewActivity.class);
			intent.putExtra("title", mTitle);
			intent.putExtra("url", url);
			// The session id travels to WebviewActivity as the "X-sessionId" extra.
			intent.putExtra("X-sessionId",	User.getUser(this).getSessionId());
			startActivity(intent);
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	private void doSMSPostcardPayment()  {
		try {
			if (mPostcard == null) {
				throw new Exception("Postcard is null");
			}
			if (!Utils.hasActiveNetworkConnection(this)) {
				Utils.doToast(this, mInternetRequiredStr);
				return;
			}
			// The progress dialog stays up until one of the two listener callbacks hides it.
			showProgressLayout(true);
			AsyncCreateNewPostcard smsAsyncTask = new AsyncCreateNewPostcard(this,mPostcard, new FetchStringContentListener() {
				@Override
				public void onStringContentAvailable(String content) {
					showProgressLayout(false);
					try {
						// The reply is XML that Simple XML maps onto SMSRes; a parse error shows
						// the SMS problem toast.
						SMSRes smsRes =	new Persister().read(SMSRes.class, content);
						tryStartSMSIntent(smsRes);
					} catch (Exception e) {
						Utils.doLogException(e);
						Utils.doToast(getBaseContext(), mSMSSendingProblemStr);
					}
				}

				@Override
				public void onStringContentNotAvailable(int responseCode) {
					Utils.doLog("doSMSPostcardPayment, on content not available, response code " + responseCode);
					showProgressLayout(false);
					// A 500 response shows the country failure message; any other code shows the
					// generic SMS problem message.
					Utils.doToast(getBaseContext(), responseCode == 500 ? mCountryFailStr : mSMSSendingProblemStr );
				}
			});
			smsAsyncTask.runSMSPayment();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	private void tryStartSMSIntent(final SMSRes smsResponse) {
		if (smsResponse != null) {
			try {
				// Only result code 100 leads on; any other code shows the SMS problem toast. The
				// disclaimer HTML is shown in a transparent WebView inside the dialog.
				if (smsResponse.getResultCode() == 100) {
					String disclaimerText = smsResponse.getDisclaimerText();

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					WebView wv = new WebView(this);
					wv.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
					wv.loadDataWithBaseURL(null, disclaimerText, "text/html","UTF-8", null);

					builder.setView(wv).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int id) {
									try {
										dialog.dismiss();
										// Pressing OK opens the messaging app with the body text
										// and business number from the reply already filled in.
										Intent sendIntent = new Intent(Intent.ACTION_VIEW);
										sendIntent.putExtra("sms_body",smsResponse.getMessage().getText());
										sendIntent.putExtra("address",smsResponse.getMessage().getBusinessNumber());
										sendIntent.setType("vnd.android-dir/mms-sms");
										startActivity(sendIntent);
									} catch (Exception e) {
										Utils.doLogException(e);
									}
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				} else {
					Utils.doToast(getBaseContext(), mSMSSendingProblemStr);
				}
			} catch (Exception e) {
				Utils.doLogException(e);
			}
		}
	}
	
	/**
	 * UiHelper returns the fragment to keep, so storing its result pairs each show with the
	 * matching dismiss.
	 */
	public void showProgressLayout(boolean showProgress) {
		if (showProgress) {
			mProgressFragment = UiHelper.showDialog(mProgressFragment,getSupportFragmentManager());
		} else {
			mProgressFragment = UiHelper.dismissDialog(mProgressFragment);
		}
	}
	
	private void createPostcardEmailDelivery(Context context, String email, Postcard postcard) {
		try {
			// The check reads the mEmail field, while the request body uses the email parameter.
			if (TextUtils.isEmpty(mEmail)) {
				throw	new	Exception("Email is null");
			}
			
			if (postcard == null) {
				throw	new	Exception("Postcard is null");
			}
			if (!Utils.hasActiveNetworkConnection(this)) {
				Utils.doToast(this, mInternetRequiredStr);
				return;
			}
			
			String deliveryUrl = SettingsLoader.getInstance(this).getSettingsValue("postcardsSendOnEmail");

			HashMap<String, Object> postParams = new HashMap<String, Object>();
			postParams.put("postcardId", postcard.getPostcardId());
			postParams.put("email", email);
			// Slashes are stripped from the language string, and an empty result falls back to
			// "en"; for example, "de/" becomes "de".
			String lang = FragmentUtils.getLangReplacementStr(this).replace("/", "");
			postParams.put("lang", TextUtils.isEmpty(lang) ? "en":	lang);
			AsyncMobilePostRequestor accountDeletion = new AsyncMobilePostRequestor(context, deliveryUrl, postParams,new FetchStringContentListener() {

						@Override
						public void onStringContentNotAvailable(int responseCode) {
							// A failure is only logged; the viewer stays open and shows no
							// message.
							Utils.doLog(">> createPostcardEmailDelivery fail : " + responseCode);
						}

						@Override
						public void onStringContentAvailable(String	responseContent) {try {
											// On success the user sees a confirmation, and the
											// viewer closes.
											Utils.doToast(getApplicationContext(), mEmailSentStr);
											Utils.doLog(">> createPostcardEmailDelivery success : " + responseContent);
											finish();
										} catch (Exception e) {
											Utils.doLogException(e);
										}
									}
					});
			accountDeletion.run();
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
}
