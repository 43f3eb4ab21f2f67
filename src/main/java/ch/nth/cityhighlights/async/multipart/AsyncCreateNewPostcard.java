/*
 * Builds multipart form POST requests that describe a postcard and sends them on a background
 * AsyncTask, then reports the result to a FetchStringContentListener. Every request starts from
 * the shared fields in generateMultipartRequestBody. run attaches every photo file plus the
 * thumbnail. runUpdate and runSMSPayment both go through asyncUpdate: the first sends only photos
 * not yet uploaded, and the second adds mobile network codes and uses a payment URL instead. The
 * finished body goes to the inner AsyncPostcardExecutor, whose onPostExecute calls notifyListener
 * on the UI thread. run throws its failures to the caller, while asyncUpdate catches them and
 * reports status -1.
 */
package ch.nth.cityhighlights.async.multipart;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.FetchStringContentListener;
import ch.nth.cityhighlights.models.postcard.Postcard;
import ch.nth.cityhighlights.models.postcard.PostcardPhoto;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncCreateNewPostcard {

    private Context mContext;
    private Postcard mPostcard;
    /**
     * Sent as "1" or "0" in the generatePdf field; the three-argument constructor leaves it false.
     */
    private boolean mGeneratePDF = false;
    private FetchStringContentListener mListener;

    public AsyncCreateNewPostcard(Context context, Postcard postcard, boolean shouldGeneratePdf, FetchStringContentListener listener) {
        this.mContext = context;
        this.mPostcard = postcard;
        this.mGeneratePDF = shouldGeneratePdf;
        this.mListener = listener;
    }

    public AsyncCreateNewPostcard(Context context, Postcard postcard, FetchStringContentListener listener) {
        this(context, postcard, false, listener);
    }

    /**
     * Any exception thrown while the body is built, including the null-context check, reaches the
     * caller, and the listener is never told; the listener hears only from a task that was
     * actually started.
     */
    public void run() throws Exception {
        if (mContext == null)
            throw new Exception("Context is null");

        String url = SettingsLoader.getInstance(mContext).getSettingsValue("postcardsUpdateUrl");

        MultipartBody.Builder multipartBuilder = generateMultipartRequestBody();

        // Each photo goes up as a JPEG file part named after its order, so order 2 gives
        // postcardPhoto_2; the uploaded flag is ignored here, unlike in asyncUpdate.
        if (mPostcard.getPhotos().size() > 0) {
            for (PostcardPhoto p : mPostcard.getPhotos()) {
                File f = new File(p.getImage());
                multipartBuilder.addFormDataPart(String.format("postcardPhoto_%d", p.getOrder()),
                        f.getName(),
                        RequestBody.create(Constants.MEDIA_TYPE_JPG, f));
            }
        }

        // The thumbnail is always attached in this path, whereas asyncUpdate sends it only when
        // new photo files are included.
        File f = new File(mPostcard.getPostcardThumb());
        multipartBuilder.addFormDataPart("postcardThumb",
                f.getName(),
                RequestBody.create(Constants.MEDIA_TYPE_JPG, f));

        RequestBody requestBody = multipartBuilder.build();

        // Returns at once; the POST runs in the background and the outcome reaches the listener
        // through notifyListener.
        new AsyncPostcardExecutor(url, requestBody).execute();
    }

    public void runUpdate() {
        asyncUpdate(true);
    }

    public void runSMSPayment() {
        asyncUpdate(false);
    }

    /**
     * True posts the postcard update to postcardsUpdateUrl; false posts the same base fields with
     * network codes to smsPaymentUrl.
     */
    private void asyncUpdate(boolean shouldUpdatePostcard) {
        try {
            Utils.doLog("postcard getStringForObject: " + mPostcard.toString());

            // Slashes are stripped, so a value such as "/de/" becomes "de"; an empty result falls
            // back to "en".
            String language = FragmentUtils.getLangReplacementStr(mContext).replace("/", "");
            MultipartBody.Builder multipartBuilder = generateMultipartRequestBody();
            multipartBuilder.addFormDataPart("lang", TextUtils.isEmpty(language) ? "en" : language);

            String url;
            if (shouldUpdatePostcard) {
                // Tracks whether any new photo file was attached, because the thumbnail is re-sent
                // only in that case.
                boolean hasNewImages = false;
                url = SettingsLoader.getInstance(mContext).getSettingsValue("postcardsUpdateUrl");
                if (mPostcard.getPhotos().size() > 0) {
                    for (PostcardPhoto p : mPostcard.getPhotos()) {
                        // Photos not yet uploaded go up as files under postcardPhoto_N; uploaded
                        // ones send getImage() as a plain text field under postcardPhotoUrl_N
                        // instead.
                        if (!p.isUploaded()) {
                            Utils.doLog("add file attachment > " + String.format("postcardPhoto_%d", p.getOrder()) + " " + p.getImage());
                            hasNewImages = true;
                            File f = new File(p.getImage());
                            multipartBuilder.addFormDataPart(String.format("postcardPhoto_%d", p.getOrder()),
                                    f.getName(),
                                    RequestBody.create(Constants.MEDIA_TYPE_JPG, f));
                        } else {
                            Utils.doLog("add string image > " + String.format("postcardPhotoUrl_%d", p.getOrder()) + " " + p.getImage());
                            multipartBuilder.addFormDataPart(String.format("postcardPhotoUrl_%d", p.getOrder()), p.getImage());
                        }
                    }
                }

                if (hasNewImages) {
                    Utils.doLog("add thumb > postcardThumb " + mPostcard.getPostcardThumb());
                    File f = new File(mPostcard.getPostcardThumb());
                    multipartBuilder.addFormDataPart("postcardThumb",
                            f.getName(),
                            RequestBody.create(Constants.MEDIA_TYPE_JPG, f));
                }
            } else {
                url = SettingsLoader.getInstance(mContext).getSettingsValue("smsPaymentUrl");
                // The MNC is zero-padded to two digits when it is 99 or less, so 1 becomes "01",
                // and larger values such as 410 are sent as they are; the MCC is padded to three
                // digits, so 44 becomes "044". Locale.US keeps the digits ASCII.
                if (Utils.getMNC(mContext) > 99)
                    multipartBuilder.addFormDataPart("mnc", String.valueOf(Utils.getMNC(mContext)));
                else
                    multipartBuilder.addFormDataPart("mnc", String.format(Locale.US, "%02d", Utils.getMNC(mContext)));
                multipartBuilder.addFormDataPart("mcc", String.format(Locale.US, "%03d", Utils.getMCC(mContext)));
            }

            RequestBody requestBody = multipartBuilder.build();

            new AsyncPostcardExecutor(url, requestBody).execute();

        } catch (Exception e) {
            Utils.doLogException(e);
            notifyListener(-1, null);
        }
    }

    /**
     * Fields shared by every request: title is always empty, and both city and postcardCity carry
     * getPostcardCity(). The optional name, company and origin fields are added only when they are
     * non-empty.
     */
    private MultipartBody.Builder generateMultipartRequestBody() {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", "")
                .addFormDataPart("postcardId", mPostcard.getPostcardId())
                .addFormDataPart("text", mPostcard.getText())
                .addFormDataPart("cityId", String.valueOf(mPostcard.getCityId()))
                .addFormDataPart("weatherType", String.valueOf(mPostcard.getWeatherType()))
                .addFormDataPart("moodType", String.valueOf(mPostcard.getMoodType()))
                .addFormDataPart("layoutType", String.valueOf(mPostcard.getLayoutType()))
                .addFormDataPart("street", mPostcard.getStreet())
                .addFormDataPart("zip", mPostcard.getZip())
                .addFormDataPart("city", mPostcard.getPostcardCity())
                .addFormDataPart("postcardCity", mPostcard.getPostcardCity())
                .addFormDataPart("country", mPostcard.getCountry())
                .addFormDataPart("generatePdf", (mGeneratePDF ? "1" : "0"))
                .addFormDataPart("order", String.valueOf(mPostcard.getOrder()));

        if (!TextUtils.isEmpty(mPostcard.getFirstName()))
            multipartBuilder.addFormDataPart("firstName", mPostcard.getFirstName());

        if (!TextUtils.isEmpty(mPostcard.getLastName()))
            multipartBuilder.addFormDataPart("lastName", mPostcard.getLastName());

        if (!TextUtils.isEmpty(mPostcard.getCompany()))
            multipartBuilder.addFormDataPart("company", mPostcard.getCompany());

        if (!TextUtils.isEmpty(mPostcard.getOriginCity()))
            multipartBuilder.addFormDataPart("originCity", mPostcard.getOriginCity());

        if (!TextUtils.isEmpty(mPostcard.getOriginCountry()))
            multipartBuilder.addFormDataPart("originCountry", mPostcard.getOriginCountry());

        return multipartBuilder;
    }

    /**
     * With no listener the result is dropped; otherwise Utils.checkSuccessfulResponse decides
     * between the content callback and the status callback.
     */
    private void notifyListener(int responseStatus, String response) {
        if (mListener != null) {
            if (Utils.checkSuccessfulResponse(responseStatus))
                mListener.onStringContentAvailable(response);
            else
                mListener.onStringContentNotAvailable(responseStatus);
        }
    }

    /**
     * Non-static inner task, so it reads the outer mContext for the session and network checks and
     * reports through the outer notifyListener.
     */
    private class AsyncPostcardExecutor extends AsyncTask<Void, Void, String> {

        private String mUrl;
        private RequestBody mRequestBody;
        /**
         * This stays 0 when there is no network, so onPostExecute reports status 0 in that case.
         * When the call throws it is set to 500.
         */
        private int mResponseStatusCode = 0;

        private AsyncPostcardExecutor(String url, RequestBody requestBody) {
            this.mUrl = url;
            this.mRequestBody = requestBody;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // No request is made here, and the empty string plus status 0 flow into onPostExecute.
            if (!Utils.hasActiveNetworkConnection(mContext))
                return "";

            String jsonResponse = "";
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The session id of the stored user goes in the X-sessionId header for every
                // postcard request.
                Request request = new Request.Builder()
                        .header("X-sessionId", User.getUser(mContext).getSessionId())
                        .url(mUrl)
                        .post(mRequestBody)
                        .build();

                Utils.doLog("POSTCARD REQUEST > " + mUrl);
                Response response = okHttpClient.newCall(request).execute();

                // The status is recorded before the body is read, so an error status still comes
                // with whatever body the server returned.
                mResponseStatusCode = response.code();
                jsonResponse = response.body().string();
                Utils.doLog("POSTCARD REQUEST > response: " + jsonResponse + " status code " + mResponseStatusCode);
            } catch (IOException ioe) {
                Utils.doLogException(ioe);
                // On failure the status is set to 500, and onPostExecute notifies the listener
                // once on the UI thread.
                mResponseStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            } catch (Exception e) {
                Utils.doLogException(e);
                mResponseStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            // Runs on the UI thread, so listener callbacks can touch views.
            notifyListener(mResponseStatusCode, jsonResponse);
        }
    }

}
