/*
 * Shows one saved postcard, loaded from a content URI, and offers editing it or requesting a PDF
 * of it to send by email, send by post or preview. newInstance stores the URI in the arguments,
 * and onResume reads the postcard back with Postcard.get and fills the text, address, weather and
 * mood views each time the fragment resumes. Images are loaded only once
 * onCalculatedContainerDimensions reports the container size. loadDataInViews indexes the mood and
 * weather title arrays that loadViewTitles fills. Each of the three buttons goes through one click
 * listener to generatePDF, which checks its input, shows a progress overlay and starts
 * AsyncCreateNewPostcard, whose callback opens the PDF activity.
 */
package ch.nth.cityhighlights.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.PDF;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.multipart.AsyncCreateNewPostcard;
import ch.nth.cityhighlights.fragments.base.BasePostcardFragment;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.webstamp.WebstampCountry;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

import com.dd.plist.NSDictionary;

import java.util.List;

public class PostcardDetails extends BasePostcardFragment {
		
	private TextView mTextViewDetails;
	private TextView mTextViewAddressLabel;
	private TextView mTextViewAddress;
	private TextView mTextViewWeather;
	private Button mButtonWeather;
	private TextView mTextViewMood;
	private Button mButtonMood;
	private Button mButtonSendViaMail;
	private Button mButtonSendViaPost;
	private Button mButtonPDFpreview;
	private TextView mTextViewDisclaimer;
	private EditText mEditTextReceiverEmail;
	
	/**
	 * Empty until loadViewTitles fills them; indexing an empty array in loadDataInViews throws,
	 * and the catch there logs it and skips the rest of the view setup.
	 */
	private String[] mMoodTitles = new String[] {};
	private String[] mWeatherTitles = new String[] {};
	
	private String mEditStr;
	/**
	 * Stays empty when no localization dictionary is available, so the email field error would
	 * then carry no text.
	 */
	private String mEmailValidationError = "";
	private String mProblemOccurredStr;
	private String mInternetRequiredStr;
	
	/**
	 * The URI is stored under "uri", the same key onResume reads it back from.
	 */
	public static PostcardDetails newInstance(Uri data) {
		
		PostcardDetails postcardDetails = new PostcardDetails();
		
		//put arguments if any
		Bundle uriBundle = new Bundle();
		uriBundle.putParcelable("uri", data);
		postcardDetails.setArguments(uriBundle);
		
		return postcardDetails;
		
	}

	public PostcardDetails() {
		// Empty constructor required for fragment subclasses
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
		setDisplayImageProgressBars(true);
		Utils.sendGAScreenView(getActivity(), "Postcard details");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_postcard_details, container, false);
		
		loadLayoutViews(view);
		
		mTextViewDetails = (TextView) view.findViewById(R.id.textView_postcard_details);
		mTextViewAddressLabel = (TextView) view.findViewById(R.id.textView_postcard_details_address_title);
		mTextViewAddress = (TextView) view.findViewById(R.id.textView_postcard_details_address);
		mTextViewWeather = (TextView) view.findViewById(R.id.textView_postcard_details_weather);
		mButtonWeather = (Button) view.findViewById(R.id.button_postcard_details_weather);
		mTextViewMood = (TextView) view.findViewById(R.id.textView_postcard_details_mood);
		mButtonMood = (Button) view.findViewById(R.id.button_postcard_details_mood);
		mButtonSendViaMail = (Button) view.findViewById(R.id.button_send_via_email);
		mButtonSendViaPost = (Button) view.findViewById(R.id.button_send_via_post);
		mButtonPDFpreview = (Button) view.findViewById(R.id.button_postcard_preview_pdf);
		// The same listener serves all three buttons and tells them apart by object identity.
		mButtonSendViaMail.setOnClickListener(mOnClickListener);
		mButtonSendViaPost.setOnClickListener(mOnClickListener);
		mButtonPDFpreview.setOnClickListener(mOnClickListener);
		mTextViewDisclaimer = (TextView) view.findViewById(R.id.textView_postcard_details_disclaimer);
		mEditTextReceiverEmail = (EditText) view.findViewById(R.id.editText_receiver_email);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		//hide the info item and title the edit item
		inflater.inflate(R.menu.menu_edit, menu);
		menu.findItem(R.id.action_info).setVisible(false);
		// The title comes from loadViewTitles and is null when no localization dictionary was
		// available.
		menu.findItem(R.id.menu_item_edit).setTitle(mEditStr);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		//go to the edit postcard screen
		if (item.getItemId() == R.id.menu_item_edit) {
			// Returning true marks the edit item as handled so it is not passed on to the
			// superclass.
			editCurrentPostcard();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the overlay when the screen goes away, so it is not still shown on return while a
		// PDF request is pending.
		showProgressLayout(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		hideSoftKeyboard(mEditTextReceiverEmail);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//get postcard from db on its uri and store it in object
		if (getArguments() != null) {
			Uri uri = getArguments().getParcelable("uri");
			// The postcard is re-read from the database on every resume, so data changed while the
			// fragment was paused is shown again.
			setExistingPostcard(Postcard.get(getActivity(), uri, Postcard.PROJECTION_POSTCARD_DETAILS));
			loadDataInViews();
		}
	}
	
	@Override
	public void onCalculatedContainerDimensions() {
		// Images wait for this callback because they are fitted to the measured container
		// dimensions.
		loadImagesInViews();
	}

	@Override
	public void loadViewTitles() {
		
		NSDictionary rootDict = LocalizationLoader.getInstance(getActivity()).getLocalizations();
		
		if (rootDict != null) {
		
			//mood types
			String[] moodTitlesKeyArray = new String[] {
					"Data.MoodImage.Id_1",
					"Data.MoodImage.Id_2",
					"Data.MoodImage.Id_3", 
					"Data.MoodImage.Id_4", 
					"Data.MoodImage.Id_5" 
				};

			// Index i holds the title for mood type i + 1; for example, mood type 3 reads
			// mMoodTitles[2], filled from "Data.MoodImage.Id_3".
			mMoodTitles = new String[moodTitlesKeyArray.length];

			for (int i = 0; i < moodTitlesKeyArray.length; i++) {
				 	mMoodTitles[i] = PlistParser.getStringProperty(rootDict, moodTitlesKeyArray[i]);
			}

			//weather types
			String[] weatherTitlesKeyArray = new String[] {
					"Data.WeatherImage.Id_1", 
					"Data.WeatherImage.Id_2", 
					"Data.WeatherImage.Id_3"  
				};

			// Same 1-based mapping as the moods: weather type 1 reads mWeatherTitles[0].
			mWeatherTitles = new String[weatherTitlesKeyArray.length];

			for (int i = 0; i < weatherTitlesKeyArray.length; i++) {
				 	mWeatherTitles[i] = PlistParser.getStringProperty(rootDict, weatherTitlesKeyArray[i]);
			}
			
			//other titles
			setTitleToView(mTextViewMood, PlistParser.getStringProperty(rootDict, "postcards.new.mood"));
			setTitleToView(mTextViewWeather, PlistParser.getStringProperty(rootDict, "postcards.new.weather"));
			setTitleToView(mTextViewAddressLabel, PlistParser.getStringProperty(rootDict, "MyPostcards.Address.Label"));
			setTitleToView(mTextViewAddressLabel, PlistParser.getStringProperty(rootDict, "MyPostcards.Address.Label"));
			setTitleToView(mButtonSendViaMail, PlistParser.getStringProperty(rootDict, "postcards.new.sendViaEmail"));
			setTitleToView(mButtonSendViaPost, PlistParser.getStringProperty(rootDict, "postcards.new.sendViaPostOffice"));
			setTitleToView(mTextViewDisclaimer, PlistParser.getStringProperty(rootDict, "postcards.new.paymentText"));
			setTitleToView(mEditTextReceiverEmail, PlistParser.getStringProperty(rootDict, "postcards.details.emailplaceholder"));
			setTitleToView(mButtonPDFpreview, PlistParser.getStringProperty(rootDict, "MyPostcards.Pdf.Preview"));
			
			//other strings
			mEditStr = PlistParser.getStringProperty(rootDict, "common.edit");
			mEmailValidationError = PlistParser.getStringProperty(rootDict, "postcards.details.sendOnEmail.validationError.message");
			mProblemOccurredStr = PlistParser.getStringProperty(rootDict, "postcards.details.uploadPostcardAlert.fail.message");
			mInternetRequiredStr = PlistParser.getStringProperty(rootDict, "common.internetIsRequired");
	
		}
	}
	
	@Override
	public void onDataServiceConnected() {
		//not necessary here
	}
	
	@Override
	public void onDataServiceDisconnected() {
		//not necessary here
	}
	
	@Override
	public void onDataServiceMessageReceived(int category, int value) {
		//not necessary here
	}
	
	@Override
	protected void onLocationFound(Location location) {
		//not necessary here
	}

	private void editCurrentPostcard() {
		
		// Nothing happens until onResume has loaded a postcard.
		if (getExistingPostcard() == null) {
			return;
		}
		
		//load the same postcard which is viewed, into edit mode
		replaceFragment(PostcardEdit.newInstance(getExistingPostcard()), false);
	}
	
	private void loadImagesInViews() {
		
		try {
			// Skipped until a postcard is loaded and while the fragment is attached; any failure
			// while downloading is only logged.
			if (getExistingPostcard() == null || getActivity() == null) {
				return;
			}
			
			downloadPostcardImages();
			
		} catch (Exception e) {
			Utils.doLogException(e);
		}
		
	}
	
	private void loadDataInViews() {
		
		try {
			
			if (getExistingPostcard() == null || getActivity() == null) {
				return;
			}
			
			displayLayout(getExistingPostcard().getLayoutType());
			
			if (!TextUtils.isEmpty(getExistingPostcard().getText())) {
				mTextViewDetails.setText(getExistingPostcard().getText());
			}
			
			// Builds up to three lines: for company "X", first name "F", last name "L", street "S
			// 1", zip "8000" and city "C", the text is "X, F L\nS 1, 8000 C\n" followed by the
			// country's English title.
			StringBuilder textBuilder = new StringBuilder();
			
			if (!TextUtils.isEmpty(getExistingPostcard().getCompany())) {
				textBuilder.append(getExistingPostcard().getCompany() + ", ");
			}
			
			// The name line ends with a line break only when a first or last name exists, so a
			// company alone leaves "X, " running into the street line; the non-short-circuit |
			// gives the same result as || here.
			textBuilder
				.append((!TextUtils.isEmpty(getExistingPostcard().getFirstName())
						? getExistingPostcard().getFirstName() + " " : ""))
				.append((!TextUtils.isEmpty(getExistingPostcard().getLastName()) 
						? getExistingPostcard().getLastName() : ""))
				.append((!TextUtils.isEmpty(getExistingPostcard().getFirstName()) 
						| !TextUtils.isEmpty(getExistingPostcard().getLastName()) ? "\n" : ""));
			
			// The line break after this line depends on street or zip only, so a city alone runs
			// directly into the country title.
			textBuilder
				.append((!TextUtils.isEmpty(getExistingPostcard().getStreet())
						? getExistingPostcard().getStreet() + ", " : ""))
				.append((!TextUtils.isEmpty(getExistingPostcard().getZip()) 
						? getExistingPostcard().getZip() + " " : ""))
				.append((!TextUtils.isEmpty(getExistingPostcard().getPostcardCity()) 
						? getExistingPostcard().getPostcardCity() : ""))
				.append((!TextUtils.isEmpty(getExistingPostcard().getStreet()) | !TextUtils.isEmpty(getExistingPostcard().getZip()) 
						? "\n" : ""));
			
			//Show country title in english
			String country = getExistingPostcard().getCountry();
			// The stored country is compared with each WebstampCountry title, and the English
			// title of every match is appended; with no match, nothing is added.
			if (!TextUtils.isEmpty(country)) {
				List<WebstampCountry> allCountries = WebstampCountry.getAll(getActivity(), WebstampCountry.getContentUri(getActivity()), WebstampCountry.PROJECTION_LIST);
				for (int i = 0; i < allCountries.size(); i++) {
					if (allCountries != null && allCountries.get(i).getTitle().equals(country)) {
						textBuilder.append(allCountries.get(i).getTitleEn());
					}
				}
			}

			// An empty builder leaves the address view with whatever text it already had.
			if (!TextUtils.isEmpty(textBuilder.toString())) {
				mTextViewAddress.setText(textBuilder.toString());
			}
			
			// Weather and mood types are 1-based: weather type 2 picks index 1 in both the title
			// array and the drawable id array; a type of 0 or past the end throws, the catch logs
			// it, and the action bar setup below is skipped.
			mButtonWeather.setText(mWeatherTitles[getExistingPostcard().getWeatherType() - 1]);
			mButtonWeather.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(Utils.getWeatherResourceIds()[getExistingPostcard().getWeatherType() - 1]), null);
			mButtonMood.setText(mMoodTitles[getExistingPostcard().getMoodType() - 1]);
			mButtonMood.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(Utils.getMoodResourceIds()[getExistingPostcard().getMoodType() - 1]), null);
			
			//set custom action bar title and back icon
			createCustomActionBar(getExistingPostcard().getText(), false);
			setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
		
		} catch (Exception ex) {
			Utils.doLogException(ex);
		}
		
	}
	
	/**
	 * 
	 * @param postcardPdfCommand 
	 * 0 - send via mail
	 * 1 - send via post
	 * 2 - preview
	 */
	private void generatePDF(final int postcardPdfCommand) {
		
		try {
			// These failures jump to the catch below, which only logs them; the user sees no
			// message.
			if (getActivity() == null) {
				throw new Exception("Context is null");
			}
			
			if (getExistingPostcard() == null) {
				throw new Exception("Postcard object is null");
			}
			
			//postcard can only be sent/previewd when the internet is working
			if (!Utils.hasActiveNetworkConnection(getActivity())) {
				Utils.doToast(getActivity(), mInternetRequiredStr);
				return;
			}
			
			// The email field is read for every command but validated only for email sending; any
			// non-empty value is still passed on for post and preview.
			final String email = mEditTextReceiverEmail.getText().toString();
			
			//check validity of email matches to android pattern when the postcard is sendt via mail
			if (postcardPdfCommand == 0) {

				// An invalid address puts the localized error on the field and stops before any
				// request; a valid one clears an earlier error.
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					mEditTextReceiverEmail.setError(mEmailValidationError);
					return;
				} else {
					mEditTextReceiverEmail.setError(null);
				}
			}
			
			// The overlay shown here is hidden again in both callbacks and in onPause.
			showProgressLayout(true);
			
			AsyncCreateNewPostcard asyncCreateNewPostcard = new AsyncCreateNewPostcard(getActivity(), getExistingPostcard(), true, new FetchStringContentListener() {
				@Override
				public void onStringContentAvailable(String pdfUrl) {
					// An empty or blank response, or one that arrives after the screen was left,
					// opens nothing and gives no error toast; only the progress overlay is hidden.
					if (getActivity() != null && !TextUtils.isEmpty(pdfUrl.trim())) {

						//remove quotations from string
						pdfUrl = pdfUrl.replace("\"", "");

						Intent intent = new Intent(getActivity(), PDF.class);

						Bundle bundle = new Bundle();
						bundle.putString("title", getExistingPostcard().getText().toString());
						bundle.putString("url", pdfUrl);
						// The command code is forwarded so the PDF activity knows whether to mail,
						// post or just preview.
						bundle.putInt("postcard.pdf.command", postcardPdfCommand);
						
						//add email extra if sending pdf via email
						if (!TextUtils.isEmpty(email)) {
							bundle.putString("email", email);
						}
						
						// The whole postcard is passed along as a Serializable extra.
						bundle.putSerializable("postcard", getExistingPostcard());
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
					showProgressLayout(false);
				}

				@Override
				public void onStringContentNotAvailable(int stateCode) {
					// Every failure state code leads to the same localized message; the code
					// itself is only logged.
					Utils.doLog("on content not available, response code " + stateCode);
					showProgressLayout(false);
					Utils.doToast(getActivity(), mProblemOccurredStr);
				}
			});
			
			// The request runs asynchronously; its result arrives in one of the two callbacks
			// above.
			asyncCreateNewPostcard.runUpdate();
			
		} catch(Exception e) {
			Utils.doLogException(e);
		}
		
	}
	
	/**
	 * Maps the email, post and preview buttons to commands 0, 1 and 2; clicks on any other view
	 * are ignored.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			if (view == mButtonSendViaMail) {
				generatePDF(0);
			} else if (view == mButtonSendViaPost) {
				generatePDF(1);
			} else if (view == mButtonPDFpreview) {
				generatePDF(2);
			}
			
		}
	};


	
}
