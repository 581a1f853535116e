/*
 * Keeps tab fragments in one container and switches among them by hiding and showing, so hidden
 * fragments keep their views and receive onHiddenChanged. Subclasses set the container id, add
 * fragments in order, then select by index with setCurrent.
 */
package biz.welnorix.jecoguides.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import it.app3.android.log.Log;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentActivity extends FragmentActivity {
	protected static final String TAG = TabFragmentActivity.class.getSimpleName();
	protected List<Fragment> fragmentList;
	/**
	 * Must be set through setFragmentContainer before addFragment is called.
	 */
	protected int containerId;

	protected int currentFragmentIndex;

	public TabFragmentActivity() {
		super();
		fragmentList = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void setFragmentContainer(int containerId) {
		this.containerId = containerId;
	}

	protected void addFragment(Fragment f) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().add(containerId, f).commit();
		fragmentList.add(f);

	}

	/**
	 * An invalid index is caught and logged, and the list is left unchanged.
	 */
	protected void removeFragment(int index) {
		try {
			Fragment f = fragmentList.get(index);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().remove(f).commit();
			fragmentList.remove(index);
		}
		catch (Exception e) {
			Log.e(TAG, "cannot remove fragment with index " + index);
		}
	}

	protected void removeFragment(Fragment f) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().remove(f).commit();
		fragmentList.remove(f);
	}

	protected void setCurrent(int index) {
		currentFragmentIndex = index;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Hides every fragment, then shows the one at index; an out-of-range index throws from get
		// before the commit.
		for (Fragment f : fragmentList) {
			ft.hide(f);
		}
		ft.show(fragmentList.get(index));
		// commit the transaction, allowing state loss
		ft.commitAllowingStateLoss();
	}

	protected int getCurrent() {
		return currentFragmentIndex;
	}

	protected Fragment getFragment(int index) {
		return fragmentList.get(index);
	}

}
