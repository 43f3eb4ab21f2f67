/*
 * Loads a Google Tag Manager container and pushes analytics events into its data layer. init
 * starts the container load and hands the result to the caller's callback. reportGenericTag is
 * static and works on its own, pushing straight to the data layer of the TagManager singleton.
 */
package ch.nth.cityhighlights.util.tag;

import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.util.Utils;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class TagManagerHelper {

	private static final int TAGMANAGER_NOTDEFAULT_RAW_ID = R.raw.gtm_nd9trnx;
	private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000L;
	
	public TagManagerHelper() {
	}
	
	public void init(Context ctx, ResultCallback<ContainerHolder> callback) {
		if(ctx==null) {
			Utils.doLog("tag manager: context is null, abort init");
			return;
		}
		final TagManager tm = TagManager.getInstance(ctx);
		// Prefers a saved or network-fetched container and falls back to the bundled raw resource.
		final PendingResult<ContainerHolder> pending = tm.loadContainerPreferNonDefault(ctx.getString(R.string.google_tag_manager_container_id), TAGMANAGER_NOTDEFAULT_RAW_ID);
		// If loading takes longer than two seconds, the callback receives a timed-out status
		// instead.
		pending.setResultCallback(callback, TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS, TimeUnit.MILLISECONDS);
	}
	
	public static void reportGenericTag(Context ctx, String event_name, String custom_parameter_key, String custom_parameter_value) {
		if(ctx==null)
			return;
		final TagManager tm = TagManager.getInstance(ctx);
		DataLayer dataLayer = tm.getDataLayer();
		if(dataLayer==null)
			return;
		try {
			// When either parameter is empty, only the event name is pushed; otherwise the key and
			// value go with it.
			if(TextUtils.isEmpty(custom_parameter_key) || TextUtils.isEmpty(custom_parameter_value))
				dataLayer.push("event", event_name);
			else
				dataLayer.pushEvent(event_name, DataLayer.mapOf(custom_parameter_key, custom_parameter_value));
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
}
