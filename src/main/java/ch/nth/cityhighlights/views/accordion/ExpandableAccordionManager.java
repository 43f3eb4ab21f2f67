/*
 * Fills a parent LinearLayout with accordion rows: an optional transport-map pager first, then one
 * row per question. Building is posted to a Handler, so it runs on a later pass of the current
 * thread's message queue rather than inside inflate. The manager is the expand listener of every
 * row it builds. It collapses all other rows before toggling the tapped one, so taps leave at most
 * one row open. It also forwards address and page clicks to listeners set from outside.
 */
package ch.nth.cityhighlights.views.accordion;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnow;
import ch.nth.cityhighlights.models.goodtoknow.GoodToKnowAddress;
import ch.nth.cityhighlights.models.goodtoknow.TransportMap;
import ch.nth.cityhighlights.util.PlistParser;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

public class ExpandableAccordionManager implements ExpandCollapseListener, GoodToKnowPagerListener, GoodToKnowItemListener {

	private String mQuestionAnswers;
	private LinearLayout mParent;

	private GoodToKnowItemListener mGoodToKnowItemListener;
	private GoodToKnowPagerListener mGoodToKnowPagerListener;

	private List<GoodToKnow> mGoodToKnows;
	private List<TransportMap> mTransportMaps;

	/**
	 * Create an accordion for Questions & Answers
	 */
	public ExpandableAccordionManager(LinearLayout parent, List<GoodToKnow> goodToKnows, List<TransportMap> transportMaps)
			throws Exception {
		// A null parent or question list throws; transportMaps may be null, which simply means no
		// pager.
		if (parent == null) {
			throw new Exception("LinearLayout that will be parent for ExpandableAccordionView must NOT be null!");
		}

		if (goodToKnows == null) {
			throw new Exception("Please provide text that contains question and answers!");
		}

		mParent = parent;
		mGoodToKnows = goodToKnows;
		mTransportMaps = transportMaps;
	}

	public void inflate() {
		generateViews();
	}

	private void generateViews() {
		// new Handler() binds to the calling thread's Looper, so inflate must be called from a
		// thread that has one.
		Handler handler = new Handler();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mParent == null) {
					return;
				}

				// Only the first row built starts expanded. That is the pager when it has at least
				// one image URL, otherwise the first non-null question.
				boolean expandOnCreation = true;

				if (mTransportMaps != null) {
					final List<String> urls = new ArrayList<String>();

					for (TransportMap transportMap : mTransportMaps) {
						if (transportMap == null) {
							continue;
						}

						String url = transportMap.getImage();
						if (!TextUtils.isEmpty(url)) {
							urls.add(url);
						}
					}

					// With no usable URL no pager is added, and the flag stays true for the first
					// question.
					if (!urls.isEmpty()) {
						// get the title string from the localizations
						NSDictionary plist = LocalizationLoader.getInstance(mParent.getContext()).getLocalizations();

						// The title stays null when no localizations are loaded.
						String title = (plist != null) ?
								PlistParser.getStringProperty(plist, "CityManager.PublicTransportMaps") : null;

						ExpandableAccordionViewPager viewPager =
								new ExpandableAccordionViewPager(mParent.getContext(), title, urls, expandOnCreation);

						expandOnCreation = false;
						viewPager.setExpandListener(ExpandableAccordionManager.this);
						viewPager.setGoodToKnowPagerListener(ExpandableAccordionManager.this);
						mParent.addView(viewPager);
					}
				}

				// FIXME : if the maps image graphic cannot be loaded, the first question won't be expanded!

				if (mGoodToKnows != null) {
					for (int i = 0; i < mGoodToKnows.size(); i++) {
						GoodToKnow goodToKnow = mGoodToKnows.get(i);
						if (goodToKnow == null) {continue;}

						ExpandableAccordionGtkItem view = new ExpandableAccordionGtkItem(mParent.getContext(), goodToKnow, expandOnCreation);
						expandOnCreation = false;

						view.setExpandListener(ExpandableAccordionManager.this);
						view.setGoodToKnowItemListener(ExpandableAccordionManager.this);
						mParent.addView(view);
					}
				}
			}
		});
	}

	/**
	 * Collapses all the accordion items, except the argument
	 */
	private void collapseAllExcept(ExpandableAccordionView expandView) {
		// A null argument does nothing, so no row is collapsed.
		if (expandView == null) {	return;	}

		// Only direct children of the parent are walked, and children that are not accordion rows
		// are skipped.
		for (int index = 0; index < mParent.getChildCount(); index++) {
			View view = mParent.getChildAt(index);

            if (view instanceof ExpandableAccordionView) {
                ExpandableAccordionView accordionItemData = (ExpandableAccordionView) view;

                // Identity comparison: only the exact tapped instance is spared.
                if (accordionItemData != expandView) {
                    accordionItemData.fastCollapse();
                }
            }
        }
	}

	@Override
	public void onToggle(ExpandableAccordionView expandableAccordionView) {
		// Collapse all other views, except the one clicked.
		collapseAllExcept(expandableAccordionView);

		// Runs after the others collapse. The tapped row's own state was not touched, so it flips
		// open or closed here.
		expandableAccordionView.toggle();
	}

	// GoodToKnowPagerListener interface
	@Override
	public void onItemClicked(int position) {
		// Page clicks are forwarded only when an outside listener is set; otherwise they are
		// dropped.
		if (mGoodToKnowPagerListener != null) {
			mGoodToKnowPagerListener.onItemClicked(position);
		}
	}

    public void setGoodToKnowPagerListener(GoodToKnowPagerListener listener) {
        mGoodToKnowPagerListener = listener;
    }

	public void setGoodToKnowItemListener(GoodToKnowItemListener listener) {
		mGoodToKnowItemListener = listener;
	}

	// GoodToKnowItemListener interface
	@Override
	public void onAddressClicked(GoodToKnowAddress address) {
		if (mGoodToKnowItemListener != null) {
			mGoodToKnowItemListener.onAddressClicked(address);
		}
	}

}
