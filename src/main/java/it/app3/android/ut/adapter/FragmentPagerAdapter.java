/*
 * Keeps fragments in insertion order, and the pager reads its count and pages straight from that
 * list. Because every page reports POSITION_NONE, each notifyDataSetChanged rebuilds all pages
 * from the current list.
 */
package it.app3.android.ut.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter over a list of fragments. It is a state adapter, so pages removed by clear() are
 * really destroyed and a new set of pages shows after setAdapter / notifyDataSetChanged.
 */
public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected final List<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void add(Fragment fragment) {
		fragments.add(fragment);
	}

	/**
	 * After clearing, the pager must be notified, or it still asks getItem for positions that no
	 * longer exist.
	 */
	public void clear() {
		fragments.clear();
	}

	@Override
	public Fragment getItem(int position) {
		// Throws IndexOutOfBoundsException for any position not below getCount.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// No existing page keeps its place, so after clear and add the pager drops the old
		// fragments instead of reusing them.
		return POSITION_NONE;
	}
}
