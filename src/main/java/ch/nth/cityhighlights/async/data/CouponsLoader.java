/*
 * Syncs the coupons of one city. It downloads the coupon list, then a second document of
 * per-coupon favorite info, joins the two by coupon id, stores the result through the content
 * provider, and reports success or failure to a GenericResponseCodeListener. run starts
 * getCoupons, whose success callback stores the first stream and chains into loadCouponFavorites.
 * Only when that second request also succeeds does ParseData read both streams from their fields.
 * Stored coupons of the city are updated, inserted or deleted to match the download, and deleted
 * coupons also lose their cached image files.
 */
package ch.nth.cityhighlights.async.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchInputStreamListener;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.models.coupon.favorites.CFavorite;
import ch.nth.cityhighlights.models.coupon.favorites.CFavorites;
import ch.nth.cityhighlights.util.DateFormatTransformer;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class CouponsLoader {

	private GenericResponseCodeListener mResponseListener;
	private Context mContext;
	/**
	 * City whose coupons are requested and whose stored coupons are synced.
	 */
	private int mCityId;

	/**
	 * Both streams live in fields because ParseData needs the first one only after the second
	 * request has returned.
	 */
	private InputStream mStreamCoupons;
	private InputStream mStreamCouponInfo;

	private Coupons mCoupons = new Coupons();
	private CFavorites mCouponFavorites = new CFavorites();

	public CouponsLoader(Context context, int cityId, GenericResponseCodeListener listener)
	{
		mContext = context;
		mCityId = cityId;
		mResponseListener = listener;
	}


	public void run()
	{
		// Without a listener or a context, nothing is requested and no callback fires.
		if (mResponseListener == null || mContext == null)
			return;

		getCoupons();
	}

	private void getCoupons()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", Integer.toString(mCityId));

		AsyncGetISRequestor dataLoader = new AsyncGetISRequestor(mContext,
				SettingsLoader.getInstance(mContext).getSettingsValue("coupons")
				,params,
		new FetchInputStreamListener()
		{
			@Override
			public void onInputStreamAvailable(InputStream is)
			{
				mStreamCoupons = is;
				loadCouponFavorites();
			}

			@Override
			public void onInputStreamNotAvailable(int responseCode)
			{
				// The request's response code is dropped; the one-argument notify sends -1 to
				// onError.
				notifyResponseListener(false);
			}
		});

		dataLoader.run();
	}

	private void deleteOldValues(List <Coupon> oldValues, ContentResolver cr)
	{
		// A single try wraps the loop, so an exception on one coupon skips the deletion of every
		// later one.
		try {

			for (Coupon coupon : oldValues)
			{
				// Cached thumbnail and full image files are removed only when the URL is non-empty
				// and ImgLoader maps it to an existing file.
				if (!TextUtils.isEmpty(coupon.getCouponThumbImageUrl()))
				{
					File file = ImgLoader.getDownloadedFile(mContext, coupon.getCouponThumbImageUrl());

					if (file != null && file.exists())
						file.delete();
				}

				if (!TextUtils.isEmpty(coupon.getCouponImageUrl()))
				{
					File file = ImgLoader.getDownloadedFile(mContext, coupon.getCouponImageUrl());

					if (file != null && file.exists())
						file.delete();
				}

				// The row is addressed by appending the server coupon id to the coupon URI.
				cr.delete(ContentUris.withAppendedId(Coupon.getContentUri(mContext), coupon.getCouponId()), null, null);
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void loadCouponFavorites()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityId", Integer.toString(mCityId));

		// Second request, to the "couponVarsUrl" setting, sent only after the coupon list arrives.
		// If it fails, the first stream is never parsed and -1 is reported.
		AsyncGetISRequestor dataLoader = new AsyncGetISRequestor(mContext, SettingsLoader.getInstance(mContext).getSettingsValue("couponVarsUrl")
				,params,
				new FetchInputStreamListener()
		{
					@Override
					public void onInputStreamAvailable(InputStream is)
					{
						mStreamCouponInfo = is;
						ParseData();
					}

					@Override
					public void onInputStreamNotAvailable(int responseCode)
					{
						notifyResponseListener(false);
					}
		});

		dataLoader.run();
	}

	private void notifyResponseListener(boolean response) 
	{
		int code = 200;
		// False maps to code -1 and true to 200.
		if (response == false)
			code = -1;
		notifyResponseListener(response, code);
	}

	private void notifyResponseListener(boolean response, int code) 
	{
		if (mResponseListener != null)
		{
			if (response == true)
				mResponseListener.onSuccess();
			else
				mResponseListener.onError(code);
		}
	}

	private void saveCoupons()
	{
		try {
			int inserted = 0;
			int updated = 0;

			ContentResolver resolver = mContext.getContentResolver();
			// Stored coupons of this city only, so coupons of other cities are neither matched nor
			// deleted.
			List <Coupon> oldValues = Coupon.getAll(mContext, Coupon.getContentUriByCityId(mContext, mCityId),

					"coupon_id");
			List<ContentValues> newValues = new ArrayList<ContentValues>();

			boolean bFound = false;

			for (Coupon couponInList : mCoupons.getList())
			{
				bFound = false;

				Iterator<Coupon> iter = oldValues.iterator();
				while (iter.hasNext())
				{
					Coupon couponInOldList = iter.next();
					// The code removes the match and breaks at once, so the iterator is never
					// advanced after List.remove. Afterwards oldValues holds the coupons missing
					// from the download. Example: stored {5,6} and downloaded {6,7} give an update
					// for 6, an insert for 7, and deletion of 5 with its images.
					if (couponInOldList.getCouponId() == couponInList.getCouponId())
					{
						oldValues.remove(couponInOldList);
						bFound = true;
						break;
					}
				}

				if (bFound == true)
				{
					// Updates and inserts both leave out Coupon.NOT_INCLUDE_COLUMNS.
					ContentValues values = couponInList.getContentValuesExcept(mContext,  
							Coupon.NOT_INCLUDE_COLUMNS
							);
					resolver.update(Coupon.getCouponWithCouponIdUri(mContext, couponInList.getCouponId()), values, null, null);
					updated++;
				}
				else
				{
					newValues.add(
							couponInList.getContentValuesExcept(mContext, Coupon.NOT_INCLUDE_COLUMNS)
							);
					inserted++;
				}
			}

			if (newValues.isEmpty() == false)	
			{
				ContentValues[] values = new ContentValues[newValues.size()];
				resolver.bulkInsert(Coupon.getContentUri(mContext), newValues.toArray(values));
			}

			// Deletion runs after the bulk insert. oldValues is not cleared, so the logged old
			// size is the number of stale coupons.
			deleteOldValues(oldValues, resolver);

			Utils.doLog("c: inserted " + inserted + " updated " + updated + " old size " + oldValues.size());
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	private void ParseData()
	{
		Boolean response = false;
		try
		{
			Persister serializer = null;

			// Only the coupon parser binds DateFormatTransformer to Date fields; the favorites
			// document is read with a default Persister.
			RegistryMatcher rm = new RegistryMatcher();
			rm.bind(Date.class, new DateFormatTransformer());

			serializer = new Persister(rm);

			mCoupons = serializer.read(Coupons.class, mStreamCoupons);

			serializer = new Persister();

			mCouponFavorites = serializer.read(CFavorites.class, mStreamCouponInfo);

			// A nested scan attaches each favorite record to the coupon with the same id. If
			// several records share an id, the last one wins, and coupons without a match are left
			// unchanged.
			for (Coupon coupon : mCoupons.getList()) {
				for (CFavorite couponInfo : mCouponFavorites.getData()) {
					if (coupon.getCouponId() == couponInfo.getCouponId()) {
						coupon.setCouponInfo(couponInfo);
					}
				}
			}

			// saveCoupons logs its own exceptions, so response becomes true even if storing fails.
			saveCoupons();
			response = true;
			mStreamCouponInfo.close();
		}
		catch (Exception e)
		{
			Utils.doLogException(e);
		}
		finally {
			// The finally block closes the info stream on the error path too, and any close
			// failure is ignored.
			if (mStreamCouponInfo != null) {
				try {
					mStreamCouponInfo.close();
				} catch (Exception e) {}
			}
		}

		notifyResponseListener(response);
	}
}
