/*
 * Shows souvenirs as list rows with a name, a description whose links can be tapped, and an
 * optional image. getView inflates a row only when none is recycled, caches its views in a holder
 * kept as the tag and binds them again for each position. Images are loaded through ImgLoader with
 * a placeholder drawable, and the row's progress bar is hidden once the load reports success or
 * failure.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.listeners.GenericResponseCodeListener;
import ch.nth.cityhighlights.models.souvenirs.Souvenir;
import ch.nth.cityhighlights.util.ImgLoader;
import ch.nth.cityhighlights.util.Utils;

import java.util.List;

public class SouvenirsAdapter extends ArrayAdapter<Souvenir> {
	
	public SouvenirsAdapter(Context context, List<Souvenir> items) {
		super(context, R.layout.list_item_souvenir, R.id.textView_list_title, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SouvenirViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_souvenir, parent, false);
			
			viewHolder = new SouvenirViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.textView_list_title);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.imageView_list_item);
			viewHolder.progressBarImage = (ProgressBar) convertView.findViewById(R.id.progressBar_list_item);
			viewHolder.description = (TextView) convertView.findViewById(R.id.textView_list_description);
			
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (SouvenirViewHolder) convertView.getTag();		

		Souvenir temp = getItem(position);
		if (temp != null) 
		{
			// Set values
			// Title
			if (!TextUtils.isEmpty(temp.getName()))
				viewHolder.title.setText(temp.getName());
			else
				viewHolder.title.setText("");
			// Description
			if (!TextUtils.isEmpty(temp.getDescription())) {
				viewHolder.description.setText(temp.getDescription());
				// Linkify.ALL turns web addresses, email addresses, phone numbers and map
				// addresses into links. Any exception is logged, and the row keeps the plain text
				// already set.
				try {
					Linkify.addLinks(viewHolder.description, Linkify.ALL);
				} catch (Exception exception) {
					Utils.doLogException(exception);
				}				
			} else {
				// Empty values are written as empty text, so a recycled row does not keep the
				// previous souvenir's name or description.
				viewHolder.description.setText("");
			}
			// Image
			if (!TextUtils.isEmpty(temp.getImage())) {
				
				viewHolder.progressBarImage.setVisibility(View.VISIBLE);
				viewHolder.image.setVisibility(View.VISIBLE);
				
				// The callback below refers to this holder, so it updates the row as bound on this
				// call.
				final SouvenirViewHolder holder = viewHolder;
				
				new ImgLoader(viewHolder.image.getContext(), viewHolder.image, temp.getImage()).run(new GenericResponseCodeListener() {
					
					@Override
					public void onSuccess() {
						if (holder.progressBarImage != null)
							holder.progressBarImage.setVisibility(View.GONE);
					}
					
					@Override
					public void onError(int error) {
						if (holder.progressBarImage != null)
							holder.progressBarImage.setVisibility(View.GONE);
					}
				}, R.drawable.ic_image_placeholder, 200);
				
			} else {
				// Without an image URL the image and the spinner are both hidden, which leaves a
				// text-only row.
				viewHolder.image.setVisibility(View.GONE);
				viewHolder.progressBarImage.setVisibility(View.GONE);
			}		
		}

		return convertView;
	}
	
	protected static class SouvenirViewHolder {
		protected TextView title;
		protected ImageView image;
		protected TextView description;
		protected ProgressBar progressBarImage;
	}
}
