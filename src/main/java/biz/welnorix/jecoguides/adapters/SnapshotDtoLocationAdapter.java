/*
 * Adds position to the tab's change test: the list is fetched again when the user has moved at
 * least MIN_DISTANCE since the last request, as well as on a filter or language change. The last
 * location is recorded only when a request is actually created.
 */
package biz.welnorix.jecoguides.adapters;

import android.content.Context;
import android.location.Location;

import biz.welnorix.jecoguides.models.Language;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.AbstractModel;

/**
 * The proximity tab: a move of the user also counts as a changed search.
 */
public class SnapshotDtoLocationAdapter<T extends AbstractModel, TDto extends AbstractDto<T>> extends SnapshotDtoAdapter<T, TDto> {

	// metres the user must move before the list is fetched again
	protected static final float MIN_DISTANCE = 500;

	protected Location lastLocation;

	public SnapshotDtoLocationAdapter(Context context, SnapshotRequest.Mode mode) {
		super(context, mode);
	}

	@Override
	public SnapshotRequest createRequest(Location location, String address, String filter, Language language, boolean forceCreation) {
		SnapshotRequest request = super.createRequest(location, address, filter, language, forceCreation);
		if (request != null) {
			// Updated only on a real request, so small moves add up: two moves of 300 m each put
			// the user 600 m from the stored point and trigger a fetch.
			lastLocation = location;
		}
		return request;
	}

	@Override
	protected boolean isChanged(Location location, String filter, Language language) {
		boolean moved;
		if (location == null || lastLocation == null) {
			// With one side null, moved means they differ, so gaining or losing a fix counts as a
			// move and null to null does not.
			moved = location != lastLocation;
		} else {
			moved = location.distanceTo(lastLocation) >= MIN_DISTANCE;
		}
		return moved || super.isChanged(location, filter, language);
	}

}
