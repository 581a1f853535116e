/*
 * Holds a file with the name and MIME type used to upload it as a multipart part; BlowFishClient
 * streams the file's contents and uses the name as both the form field name and the filename. All
 * three fields can be changed through setters, and nothing here checks them for null.
 */
package it.app3.android.blowfish;

import java.io.File;

public final class FileParameter {
	
	private File mFile;
	
	private String mFileName;
	
	private String mMimeType;

	public File getFile() {
		return mFile;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getMimeType() {
		return mMimeType;
	}
	
	public void setFile(File file) {
		this.mFile = file;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	public FileParameter(File file, String fileName, String mimeType) {
		this.mFile = file;
		this.mFileName = fileName;
		this.mMimeType = mimeType;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FileParameter [mFile=");
		builder.append(mFile);
		builder.append(", mFileName=");
		builder.append(mFileName);
		builder.append(", mMimeType=");
		builder.append(mMimeType);
		builder.append("]");
		return builder.toString();
	}

}
