/*
 * Orders levels by ascending id for sorting; when either level is null, compare returns 1.
 */
package biz.welnorix.jecoguides.models;

import java.util.Comparator;

public class LevelComparator implements Comparator<Level> {
	@Override
	public int compare(Level level1, Level level2) {
		if (level1 != null && level2 != null) {
			Integer id1 = Integer.valueOf(level1.getId());
			Integer id2 = Integer.valueOf(level2.getId());
			return id1.compareTo(id2);
		}

		return 1;
	}
}
