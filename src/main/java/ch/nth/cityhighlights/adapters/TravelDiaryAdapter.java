/*
 * Shows a list of diaries whose titles can be edited in place when edit mode is on. The
 * constructor records each diary's starting title by diary id. Each bind attaches a text watcher
 * that copies what the user types into the diary at that row's position. When a title field loses
 * focus while the title is empty, the recorded title is put back. A shared handler and
 * lastFocussedPosition decide which row takes focus back after a short delay, so only one row
 * holds it.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.diary.Diary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelDiaryAdapter extends ArrayAdapter<Diary> {
	private boolean mEditModeEnabled = false;

	/**
	 * -1 means no row has claimed focus. The delayed focus task sets it, and losing focus clears
	 * it.
	 */
	private int lastFocussedPosition = -1;
	private Handler handler = new Handler();

	/**
	 * Keyed by diary id, so a later diary with the same id replaces the earlier entry. Only
	 * diaries passed to the constructor are present.
	 */
	private Map<String, String> originalDiaryTitles = new HashMap<String, String>();

	public TravelDiaryAdapter(Context context, List<Diary> objects, boolean editModeEnabled) {
		super(context, R.layout.travel_diary_editable_list_item, R.id.textView_diary_item_title, objects);
		mEditModeEnabled = editModeEnabled;

		// A null list leaves the map empty, and then no title is ever restored.
		if (objects != null) {
			for (Diary d : objects) {
				originalDiaryTitles.put(d.getDiaryId(), d.getTitle());
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if (view != convertView && view != null) {
			BaseDiaryListViewHolder newHolder = new BaseDiaryListViewHolder();

			newHolder.imageViewDelete = (ImageView) view.findViewById(R.id.click_remove);

			newHolder.editTextTitle = (EditText) view.findViewById(R.id.editText_diary_item_title);
			newHolder.textViewTitle = (TextView) view.findViewById(R.id.textView_diary_item_title);
			newHolder.textViewSubtitle = (TextView) view.findViewById(R.id.textView_diary_item_subtitle);
			newHolder.textViewDateLocation = (TextView) view.findViewById(R.id.textView_diary_item_date_location);
			newHolder.imageViewNext = (ImageView) view.findViewById(R.id.imageView_diary_item_next);
			newHolder.imageViewMove = (ImageView) view.findViewById(R.id.drag_handle);
			newHolder.textContainer = (LinearLayout) view.findViewById(R.id.diary_text_container);

			view.setTag(newHolder);
		}

		final BaseDiaryListViewHolder holder = (BaseDiaryListViewHolder) view.getTag();
		// A holder created in this call has no watcher yet, so there is nothing to remove.
		if (holder.titleWatcher != null) {
			holder.editTextTitle.removeTextChangedListener(holder.titleWatcher);
		}

		// This adapter never fills the subtitle or the date/location line, so both are always
		// hidden.
		holder.textViewSubtitle.setVisibility(View.GONE);
		holder.textViewDateLocation.setVisibility(View.GONE);

		Diary diary = getItem(position);
		if (diary != null) {
			if (mEditModeEnabled) {
				holder.imageViewMove.setVisibility(View.VISIBLE);
				holder.imageViewDelete.setVisibility(View.VISIBLE);
				holder.imageViewNext.setVisibility(View.GONE);
			} else {
				holder.imageViewDelete.setVisibility(View.GONE);
				holder.imageViewNext.setVisibility(View.VISIBLE);
				holder.imageViewMove.setVisibility(View.GONE);
			}

			holder.textViewTitle.setText(diary.getTitle());

			// The read-only text and the EditText swap: edit mode shows only the field, and normal
			// mode shows only the text.
			holder.textContainer.setVisibility(mEditModeEnabled ? View.GONE : View.VISIBLE);

			// setText runs while no title watcher is attached, so it writes into no diary.
			holder.editTextTitle.setText(diary.getTitle());
			holder.editTextTitle.setVisibility(mEditModeEnabled ? View.VISIBLE : View.GONE);
		}

		// A watcher is added on every bind; the one from the previous bind of a recycled row is
		// removed above, so only this row's diary receives the text.
		holder.titleWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the item again at the position captured in this bind, so typing is written
				// into whichever diary now sits at that position.
				Diary diary = getItem(position);
				if (diary != null) {
					diary.setTitle(String.valueOf(s));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		holder.editTextTitle.addTextChangedListener(holder.titleWatcher);

		// A view holds one focus listener, so this replaces the previous bind's listener and does
		// not add another.
		holder.editTextTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					// Delay re-focusing so the list can finish its layout pass first
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs about 200 ms after focus arrives. It refocuses only when no row
							// has claimed focus or this row already has. Example: with
							// lastFocussedPosition at 2, a task for position 5 does nothing.
							if (lastFocussedPosition == -1 || lastFocussedPosition == position) {
								lastFocussedPosition = position;
								if (holder.editTextTitle != null) {
									holder.editTextTitle.requestFocus();
									holder.editTextTitle.setSelection(holder.editTextTitle.getText().length());
								}
							}
						}
					}, 200);
				} else {
					// Clears the claim first, so the next row to gain focus can take it.
					lastFocussedPosition = -1;
					checkIfTitleIsEmpty(v, position);
				}
			}
		});

		return view;
	}

	/**
	 * Restores the recorded title only when the diary id is known and the current title is null or
	 * empty. Example: a title cleared to "" goes back to the title it had when the adapter was
	 * built. The new text is also written into the EditText, and that field's watcher then stores
	 * the same title again.
	 */
	private void checkIfTitleIsEmpty(View v, int position) {
		Diary item = getItem(position);

		if (v != null && item != null && originalDiaryTitles.containsKey(item.getDiaryId()) && TextUtils.isEmpty(item.getTitle())) {
			getItem(position).setTitle(originalDiaryTitles.get(item.getDiaryId()));
			if (v instanceof EditText) {
				((EditText) v).setText(item.getTitle());
			}
		}
	}

	protected static class BaseDiaryListViewHolder {
		protected ImageView imageViewDelete;
		protected TextView textViewTitle;
		protected TextView textViewSubtitle;
		protected EditText editTextTitle;
		protected LinearLayout textContainer;

		protected TextView textViewDateLocation;
		protected ImageView imageViewNext;
		protected ImageView imageViewMove;
		/**
		 * Kept so the next bind of this recycled row can remove it before adding its own.
		 */
		protected TextWatcher titleWatcher;
	}
}
