/*
 * Shows diary entries, newest order first, each with a title, text, a thumbnail from the first
 * photo and a line that joins a reformatted date and an address. The sort runs once in the
 * constructor on the caller's list. The thumbnail is loaded from a file for local paths and over
 * http for remote ones. A progress bar stays visible until the loader reports success or error.
 * setEditMode changes which handles the rows show from the next getView call on.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.diary.DiaryEntry;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TravelDiaryEntriesAdapter extends ArrayAdapter<DiaryEntry> {
	private boolean mEditModeEnabled = false;

	/**
	 * Parses the stored date, which includes a timezone offset. The result is reformatted by the
	 * format below as day.month.year with two-digit day and month.
	 */
	private SimpleDateFormat mSimpleDateFormatFrom;
	private SimpleDateFormat mSimpleDateFormatTo;

	public TravelDiaryEntriesAdapter(Context context, List<DiaryEntry> objects, boolean editModeEnabled) {
		super(context, R.layout.travel_diary_list_item, R.id.textView_diary_item_title, objects);
		mEditModeEnabled = editModeEnabled;
		mSimpleDateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		mSimpleDateFormatTo = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

		Collections.sort(objects, new Comparator<DiaryEntry>() {
			@Override
			public int compare(DiaryEntry lhs, DiaryEntry rhs) {
				// Descending order. Example: lhs order 1 and rhs order 3 give 3 - 1 = 2, so the
				// entry with order 3 comes first.
				return rhs.getOrder() - lhs.getOrder();
			}
		});
	}

	/**
	 * @param mEditModeEnabled
	 *            the mEditModeEnabled to set
	 */
	public void setEditMode(boolean mEditModeEnabled) {
		// Does not refresh the list; rows change only when the list calls getView again.
		this.mEditModeEnabled = mEditModeEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// A view different from convertView is newly inflated and needs a holder. Reused views
		// already carry one in their tag.
		if (view != convertView && view != null) {
			BaseDiaryListViewHolder newHolder = new BaseDiaryListViewHolder();

			newHolder.imageViewDelete = (ImageView) view.findViewById(R.id.click_remove);
			newHolder.imageViewPicture = (ImageView) view.findViewById(R.id.imageView_diary_item_picture);
			newHolder.textViewTitle = (TextView) view.findViewById(R.id.textView_diary_item_title);
			newHolder.textViewSubtitle = (TextView) view.findViewById(R.id.textView_diary_item_subtitle);
			newHolder.textViewDateLocation = (TextView) view.findViewById(R.id.textView_diary_item_date_location);
			newHolder.imageViewNext = (ImageView) view.findViewById(R.id.imageView_diary_item_next);
			newHolder.imageViewMove = (ImageView) view.findViewById(R.id.drag_handle);
			newHolder.progressBarImage = (ProgressBar) view.findViewById(R.id.progressBar_diary_list_item);
			view.setTag(newHolder);
		}

		final BaseDiaryListViewHolder holder = (BaseDiaryListViewHolder) view.getTag();

		DiaryEntry entry = getItem(position);

		if (entry != null) {
			if (mEditModeEnabled) {
				holder.imageViewMove.setVisibility(View.VISIBLE);
				holder.imageViewDelete.setVisibility(View.VISIBLE);
				holder.imageViewNext.setVisibility(View.GONE);
			} else {
				holder.imageViewDelete.setVisibility(View.GONE);
				holder.imageViewNext.setVisibility(View.VISIBLE);
				holder.imageViewMove.setVisibility(View.GONE);
			}

			holder.textViewTitle.setText(entry.getTitle());
			holder.textViewSubtitle.setText(entry.getText());
			// Stays true unless the first photo has a non-empty thumbnail path, in which case a
			// loader takes over the image.
			boolean displayPlaceholder = true;

			// Built for each bind. Both outcomes hide the spinner, so a failed load does not leave
			// it spinning.
			GenericResponseCodeListener imageLoadListener = new GenericResponseCodeListener() {
				@Override
				public void onSuccess() {
					if (holder.progressBarImage != null) {
						holder.progressBarImage.setVisibility(View.GONE);
					}
				}

				@Override
				public void onError(int errorCode) {
					if (holder.progressBarImage != null) {
						holder.progressBarImage.setVisibility(View.GONE);
					}
				}
			};

			// Only the first photo is used, and the spinner shows from this point until the
			// listener hides it.
			if (entry.getPhotos().size() > 0) {
				holder.progressBarImage.setVisibility(View.VISIBLE);

				String photoUrl = entry.getPhotos().get(0).getPhotoThumbUrl();
				if (!TextUtils.isEmpty(photoUrl)) {
					displayPlaceholder = false;

					// Local paths are loaded from file, remote ones over http
					if (!photoUrl.startsWith("http")) {
						new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture, photoUrl).runWithFile(imageLoadListener);
					} else {
						// Remote loads are given the placeholder drawable, while local file loads
						// are not.
						new ImgLoader(holder.imageViewPicture.getContext(), holder.imageViewPicture, photoUrl).run(imageLoadListener, R.drawable.ic_image_placeholder, 200);
					}
				}
			}

			// Also runs when photos exist but the first thumbnail path is empty. The placeholder
			// replaces any picture left from a recycled row.
			if (displayPlaceholder) {
				holder.progressBarImage.setVisibility(View.GONE);
				holder.imageViewPicture.setImageResource(R.drawable.ic_image_placeholder);
			}

			// If the date is missing or fails to parse, entryDate stays null, and the line below
			// falls back to the address alone.
			Date date = null;
			String entryDate = null;
			try {
				if (!TextUtils.isEmpty(entry.getDate())) {
					date = mSimpleDateFormatFrom.parse(entry.getDate());
					entryDate = mSimpleDateFormatTo.format(date);
				}
			} catch (ParseException e) {
				Utils.doLogException(e);
			}

			// Both values give the date, a bullet on its own line and the address, kept as styled
			// text. With only one value, only that value is shown. With neither, setText is not
			// called.
			if (!TextUtils.isEmpty(entry.getAddress()) && !TextUtils.isEmpty(entryDate)) {
				holder.textViewDateLocation.setText(Html.fromHtml(String.format("%s <br/> &#8226; <br/> %s", entryDate, entry.getAddress())));
			} else if (!TextUtils.isEmpty(entryDate)) {
				holder.textViewDateLocation.setText(entryDate);
			} else if (!TextUtils.isEmpty(entry.getAddress())) {
				holder.textViewDateLocation.setText(entry.getAddress());
			}
		}

		return view;
	}

	/**
	 * Holds the row's child views so recycled rows skip findViewById. progressBarImage is read by
	 * the image load listener created in each bind.
	 */
	protected static class BaseDiaryListViewHolder {
		protected ImageView imageViewDelete;
		protected ImageView imageViewPicture;
		protected TextView textViewTitle;
		protected TextView textViewSubtitle;

		protected TextView textViewDateLocation;
		protected ImageView imageViewNext;
		protected ImageView imageViewMove;

		protected ProgressBar progressBarImage;

	}
}
