/*
 * Keeps per-tab request state next to the rows an adapter shows: the fixed list mode, whether a
 * first request was made, the filter and language it used, and the query string for the next page.
 * createRequest guards every first-page fetch: it returns null when nothing changed, and otherwise
 * records the new search, clears the page cursor and builds a SnapshotRequest for PAGE_SIZE rows.
 * Subclasses widen the change test by overriding isChanged.
 */
package biz.welnorix.jecoguides.adapters;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import biz.welnorix.jecoguides.models.Language;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.AbstractModel;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

/**
 * The rows of one store tab, with the tab's list mode, its last search and its next-page query
 * string.
 */
public class SnapshotDtoAdapter<T extends AbstractModel, TDto extends AbstractDto<T>> extends SimpleDtoAdapter<T, TDto> {

	protected static final int PAGE_SIZE = 25;

	protected final SnapshotRequest.Mode mode;
	protected String paginationQueryString;
	/**
	 * false until the first createRequest, so the first call always builds a request.
	 */
	protected boolean requested;
	protected String lastFilter;
	protected Language lastLanguage;

	public SnapshotDtoAdapter(Context context, SnapshotRequest.Mode mode) {
		super(context);
		this.mode = mode;
	}

	public SnapshotRequest.Mode getMode() {
		return mode;
	}

	/**
	 * null when there is no next page.
	 */
	public String getPaginationQueryString() {
		return paginationQueryString;
	}

	public void setPaginationQueryString(String paginationQueryString) {
		this.paginationQueryString = paginationQueryString;
	}

	public String getLastFilter() {
		return lastFilter;
	}

	/**
	 * A first-page request for this tab, or null when the filter and language are those of the
	 * last request and no new one is forced. An empty filter is sent as none.
	 */
	public SnapshotRequest createRequest(Location location, String address, String filter, Language language, boolean forceCreation) {
		// Turning "" into null first makes a cleared search box equal to no filter: last null and
		// now "" gives no new request.
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		if (!forceCreation && requested && !isChanged(location, filter, language)) {
			return null;
		}
		requested = true;
		lastFilter = filter;
		lastLanguage = language;
		// A new search starts from the first page, so the old next-page cursor no longer applies.
		paginationQueryString = null;
		return new SnapshotRequest(context, mode, location, PAGE_SIZE, address, filter, language);
	}

	protected boolean isChanged(Location location, String filter, Language language) {
		// Languages are compared by key, not by object identity, so an equal language from a fresh
		// list is no change; null on both sides counts as equal.
		String key = language == null ? null : language.getKey();
		String lastKey = lastLanguage == null ? null : lastLanguage.getKey();
		// The location is ignored here; only the proximity subclass looks at it.
		return !TextUtils.equals(filter, lastFilter) || !TextUtils.equals(key, lastKey);
	}

}
