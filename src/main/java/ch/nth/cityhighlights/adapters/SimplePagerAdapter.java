/*
 * Pages through a list of fragments held by the adapter, with optional titles paired to fragments
 * by the order they were added. The state-saving pager base class asks getItem for the fragment at
 * a position. notifySelectedOption passes a chosen option on to every page that accepts messages.
 */
package ch.nth.cityhighlights.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ch.nth.cityhighlights.fragments.base.BaseMessageFragment;

import java.util.ArrayList;
import java.util.List;

public class SimplePagerAdapter extends FragmentStatePagerAdapter {
	
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private List<String> mTitles = new ArrayList<String>();
	
	public SimplePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setFragments(List<Fragment> fragments) {
		// Keeps the caller's list itself and not a copy, so later add and clearItems calls also
		// change that list.
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// With no titles added, it falls back to the base class's default title.
		if (mTitles.size() > 0)
			return mTitles.get(position);
		else
			return super.getPageTitle(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	public void add(Fragment fragment) {
		mFragments.add(fragment);
	}
	
	public void add(Fragment fragment, String title) {
		mFragments.add(fragment);
		mTitles.add(title);
	}
	
	/**
	 * Titles are cleared here too, so any titles added later start from the first position.
	 */
	public void clearItems() {
		mFragments.clear();
		mTitles.clear();
	}
	
	/**
	 * Each BaseMessageFragment gets the option as text, so option 2 arrives as "2". Other
	 * fragments are skipped.
	 */
	public void notifySelectedOption(int option) {
		for (Fragment f : mFragments) {
			if (f instanceof BaseMessageFragment) {
				((BaseMessageFragment) f).onMessage(String.valueOf(option));
			}
		}
	}
}
