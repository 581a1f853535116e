/*
 * Persists, per guide, the set of levels the user has hidden, by reading the whole map from the
 * store, changing it and writing it back. Hiding or showing a level walks the guide's flat level
 * list and applies the same change to every descendant, matching children by idParent. Readers get
 * either a membership test or a SparseArray copy of the map.
 */
package biz.welnorix.jecoguides.helpers;

import android.util.SparseArray;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Level;

import it.app3.android.ut.store.AndroidStore.StoreType;

import java.util.HashMap;
import java.util.List;

/**
 * The levels (categories) the user has hidden, per guide, kept in the persistent store under
 * "hidden_levels_<guide id>" as a map from level id to level.
 */
public class LevelHelper {

	private static final String KEY_PREFIX = "hidden_levels_";

	@SuppressWarnings("unchecked")
	private static HashMap<Integer, Level> getHidden(int guideId) {
		HashMap<Integer, Level> hidden = (HashMap<Integer, Level>) JecoApp.getStore().getObject(KEY_PREFIX + guideId, StoreType.Persistent);
		// A guide with nothing hidden yet gets a new empty map, which is stored only once
		// setLevelHidden runs.
		return hidden != null ? hidden : new HashMap<Integer, Level>();
	}

	public static boolean isLevelHidden(int guideId, int levelId) {
		return getHidden(guideId).containsKey(levelId);
	}

	/**
	 * Hides or shows the level and, through guide.getLevels(), every level below it, then stores
	 * the set.
	 */
	public static synchronized void setLevelHidden(Guide guide, Level level, boolean hidden) {
		// Under the class lock, so the read, change and write of a guide's map cannot interleave
		// with another call to this method; isLevelHidden reads without the lock.
		HashMap<Integer, Level> hiddenLevels = getHidden(guide.getId());
		setHidden(hiddenLevels, guide.getLevels(), level, hidden);
		JecoApp.getStore().storeObject(KEY_PREFIX + guide.getId(), hiddenLevels, StoreType.Persistent);
	}

	private static void setHidden(HashMap<Integer, Level> hiddenLevels, List<Level> levels, Level level, boolean hidden) {
		if (hidden) {
			hiddenLevels.put(level.getId(), level);
		} else {
			hiddenLevels.remove(level.getId());
		}
		if (levels != null) {
			for (Level child : levels) {
				// The id check skips a level that names itself as its parent, which would
				// otherwise recurse without end. Example: hiding level 3, whose children are 7 and
				// 8, with 9 under 7, puts 3, 7, 8 and 9 in the map.
				if (child.getIdParent() == level.getId() && child.getId() != level.getId()) {
					setHidden(hiddenLevels, levels, child, hidden);
				}
			}
		}
	}

	/**
	 * Hidden levels of the guide keyed by level id; never null.
	 */
	public static SparseArray<Level> getHiddenLevels(int guideId) {
		SparseArray<Level> result = new SparseArray<Level>();
		for (Level level : getHidden(guideId).values()) {
			// Re-keyed by the level's own id, the same key setHidden used in the map.
			result.put(level.getId(), level);
		}
		return result;
	}

	/**
	 * The guide level the point belongs to, or null.
	 */
	public static Level getLevel(JecoPoint point, Guide guide) {
		if (guide.getLevels() != null) {
			for (Level level : guide.getLevels()) {
				// Linear search; the first level whose id matches the point's level id wins.
				if (level.getId() == point.getIdLevel()) {
					return level;
				}
			}
		}
		return null;
	}

}
