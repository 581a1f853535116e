/*
 * Stores one ResponseCacheEntry per file under the app's internal or external cache dir,
 * optionally inside a named subfolder. Each file holds the entry's date as 8 big-endian bytes
 * followed by the raw data, and write and read must keep that layout in step. Errors in write and
 * read are printed and reported as false or null rather than thrown.
 */
package it.app3.android.blowfish.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DiskCacheStore {
	
	public static final String CACHE_EXTENSION = ".cache";
	
	protected File mDirectory;
	
	private DiskCacheStore() {
	}
	
	public static DiskCacheStore newExternal(Context context, String baseFolderName) {
		DiskCacheStore diskCache = new DiskCacheStore();
		if (baseFolderName != null) {
			diskCache.mDirectory = new File(context.getExternalCacheDir(), baseFolderName);
		} else {
			diskCache.mDirectory = context.getExternalCacheDir();
		}
		return diskCache;
	}
	
	public static DiskCacheStore newInternal(Context context, String baseFolderName) {
		DiskCacheStore diskCache = new DiskCacheStore();
		if (baseFolderName != null) {
			diskCache.mDirectory = new File(context.getCacheDir(), baseFolderName);
		} else {
			diskCache.mDirectory = context.getCacheDir();
		}
		return diskCache;
	}
	
	protected boolean write(ResponseCacheEntry entry, String fileName) {
		boolean result = false;
		try {
			File file = new File(mDirectory, fileName + CACHE_EXTENSION);
			if (file.exists()) {
				file.delete();
			}
			// Creates the subfolder on first write, or again after clear has deleted it.
			file.getParentFile().mkdirs();
			Log.d("DISK", "file: " + file.getAbsolutePath());
			
			FileOutputStream fileOuputStream = new FileOutputStream(file); 
			// For example, 100 data bytes produce a 108-byte file.
			fileOuputStream.write( longToBytes(entry.mDate) );
			fileOuputStream.write(entry.mData);
			fileOuputStream.close();
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	protected ResponseCacheEntry read(String fileName) {
		ResponseCacheEntry entry = null;
		try {
			File file = new File(mDirectory, fileName + CACHE_EXTENSION);
			if (file.exists()) {
				FileInputStream fileInputStream = new FileInputStream(file);
				byte[] date = new byte[8]; // long
				// The data array is sized from the bytes still unread minus the 8 date bytes, so a
				// 108-byte file yields 100 data bytes.
				byte[] data = new byte[fileInputStream.available() - date.length];
				
				fileInputStream.read(date, 0, date.length);
				fileInputStream.read(data, 0, fileInputStream.available());
				
				fileInputStream.close();
				
				entry = new ResponseCacheEntry(data, bytesToLong(date));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entry;
	}
	
	public boolean remove(String fileName) {
		File file = new File(mDirectory, fileName + CACHE_EXTENSION);
		return file.delete();
	}

	public boolean clear() {
		return deleteDir(mDirectory);
	}

	/**
	 * Deletes depth first and stops at the first failure; the store's own directory is deleted
	 * too, and write recreates it through mkdirs.
	 */
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] file = dir.list();
			for (int i=0; i<file.length; i++) {
				boolean success = deleteDir(new File(dir, file[i]));
				if (!success) return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * ByteBuffer is big-endian by default, so the most significant byte comes first.
	 */
	protected byte[] longToBytes(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		buffer.putLong(value);
		return buffer.array();
	}
	
	/**
	 * Inverse of longToBytes: flip moves the position back to 0 after put, so getLong reads the
	 * same 8 bytes in the same order.
	 */
	protected long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
		buffer.put(bytes);
		((Buffer) buffer).flip();
		return buffer.getLong();
	}
}
