// Stand-in for Google Maps Android API v2's SupportMapFragment (com.google.android.gms.maps, not on
// Maven Central): a support-v4 Fragment whose view is the plain view of a GoogleMap stand-in. As on
// the real one, getMap() is null until the fragment's view has been created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ignores savedInstanceState, which the real fragment uses to restore its map.
		mMap = new GoogleMap(inflater.getContext());
		return mMap.getView();
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
