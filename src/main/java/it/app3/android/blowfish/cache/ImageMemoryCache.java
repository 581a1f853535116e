/*
 * Keeps up to 30 bitmaps in a static map, so every instance shares one pool. When a put pushes the
 * size past the limit, the earliest inserted key is evicted.
 */
package it.app3.android.blowfish.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageMemoryCache {
	
	protected static final int MAX_IMAGES = 30;
	// insertion-ordered, so the first key is the oldest entry
	protected static Map<String, Bitmap> data = new LinkedHashMap<String, Bitmap>();
	
	public boolean put(Bitmap entry, String key) {
		boolean result = false;
		try {
			// Removing the key first moves a re-put key to the end of the insertion order, so it
			// counts as the newest.
			if (data.containsKey(key)) {
				data.remove(key);
			}
			data.put(key, entry);
			if (data.size() > MAX_IMAGES) {
				Log.d("IMAGE", "max size");
				data.remove(data.keySet().iterator().next());
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Bitmap get(String key) {
		try {
			if (data.containsKey(key)) {
				return data.get(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean remove(String key) {
		boolean result = false;
		if (data.containsKey(key)) {
			data.remove(key);
			result = true;
		}
		return result;
	}
	
}
