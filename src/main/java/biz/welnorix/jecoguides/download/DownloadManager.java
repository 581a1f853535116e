/*
 * Downloads guide packages as zip files with the blowfish request library, unpacks them under the
 * app's external files folder, and reads installed guides back from disk. Every path comes from
 * the static storageFolder set by the constructor: <storage>/guide/<idGuide>/<language>, with zips
 * staged in a temp subfolder and a pacchetto.json file marking a finished install. startDownload
 * chains download, extraction, zip deletion and guide loading, reporting each step to an
 * OnDownloadListener. getSnapshots walks the folder tree and gathers one Snapshot per distinct
 * snapshot id into mSnapshotList, which the remove methods reset to null so the next scan starts
 * fresh.
 */
package biz.welnorix.jecoguides.download;

import android.content.Context;
import android.os.Environment;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.helpers.ZipHelper;
import biz.welnorix.jecoguides.models.Extra;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;

import it.app3.android.blowfish.FileRequest;
import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.OnProgressListener;
import it.app3.android.blowfish.Queue;
import it.app3.android.blowfish.QueueListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.exception.ConsumeResponseError;
import it.app3.android.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
	protected static final String TAG = DownloadManager.class.getSimpleName();
	/**
	 * Static, so it is shared by all instances and overwritten by each constructor; until one runs
	 * it is null and every derived path starts with the text "null". It ends in a slash, so path
	 * methods append the guide id directly.
	 */
	protected static String storageFolder;

	/**
	 * Filled by addSnapshotToList during getSnapshots and kept between calls, so repeated scans
	 * add to the same list unless a remove method has set it back to null.
	 */
	protected List<Snapshot> mSnapshotList;

	public DownloadManager(Context context) throws Exception {

		// Only a mounted external storage passes; any other state throws, and no manager is
		// created.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		} else {

			throw new Exception("External storage not mounted");

		}

		storageFolder = context.getExternalFilesDir(null) + "/guide/";

	}

	/**
	 * Runs all downloads in one sync queue. Each finished zip is extracted straight away with
	 * ZipHelper.unZip, which sends no unzip or progress callbacks to the listener and leaves the
	 * zip in place. The listener only hears the queue's overall finish or error.
	 */
	public void startDownloads(List<Snapshot> snapshotList, final OnDownloadListener listener) {

		Queue queue = Queue.createSyncQueue();


		for(final Snapshot snapshot : snapshotList){

			// The zip always sits in the full guide folder, previews included: guide 7 in "it"
			// gives <storage>7/it/temp/7.zip.
			final String zipFilePath = getGuideZipFilePath(snapshot.getIdGuide(), snapshot.getLanguage().toString());


			final File zipFile = new File(zipFilePath);
			// Creates the temp folder first so the request has a place to write the zip.
			zipFile.getParentFile().mkdirs();

			// The request path is built from the snapshot id, not the guide id: snapshot 42
			// requests "/42".
			FileRequest fileRequest = new FileRequest("/" + Integer.toString(snapshot.getId()), zipFile,
					true, JecoApp.getZipConfig()) {

				// Left empty; the extraction is done in the finish listener.
				@Override
				public void onResponse(File response, boolean fromCache)
						throws ConsumeResponseError {

				}
			};


			fileRequest.setListenerSync(true);
			fileRequest.setMandatory(true);
			fileRequest.setOnFinishListener(new OnFinishListener<File>() {

				@Override
				public void onFinish(File response, boolean fromCache) {

					Log.d(TAG, "guide file downloaded successfully");

					String extractFolder;

					// Preview snapshots unpack into the preview folder, others into the full guide
					// folder.
					if(snapshot.isPreview()) {
						extractFolder = getGuidePreviewFolder(snapshot.getIdGuide(), snapshot.getLanguage()) ;
					}
					else{
						extractFolder = getGuideFolder(snapshot.getIdGuide(), snapshot.getLanguage()) ;
					}
					ZipHelper.unZip(new File(zipFilePath), extractFolder);

				}
			});
			fileRequest.setOnErrorListener(new OnErrorListener() {

				@Override
				public void onError(BlowFishError error) {

					Log.d(TAG, "guide file downloaded error");


				}
			});
			fileRequest.setOnProgressListener(new OnProgressListener() {

				@Override
				public void onProgress(int bytesDownloaded) {

					Log.d(TAG, "guide download " + bytesDownloaded);

				}
			});

			queue.addRequest(fileRequest);

		}

		// Set after every request is queued; onStop is not passed on to the listener.
		queue.setListener(new QueueListener() {
			@Override
			public void onStop() {

			}

			@Override
			public void onFinish() {

				listener.onDownloadSuccess();

			}

			@Override
			public void onError() {
				listener.onDownloadError();

			}
		});

		JecoApp.getBFC().start(queue);

	}

	/**
	 * Downloads one snapshot and reports progress as a percentage of snapshot.getDimension().
	 * After the download it hands the zip to unZip, which calls onUnzipStarted and then either
	 * onUnzipSuccess with the loaded guide or onUnzipError.
	 */
	public void startDownload(final Snapshot snapshot, final OnDownloadListener listener) {

		Log.d(TAG, "start download guide " + snapshot.getIdGuide());


		final String zipFilePath = getGuideZipFilePath(snapshot.getIdGuide(), snapshot.getLanguage().toString());


		File zipFile = new File(zipFilePath);
		zipFile.getParentFile().mkdirs();

		FileRequest fileRequest = new FileRequest("/" + Integer.toString(snapshot.getId()), zipFile,
				true, JecoApp.getZipConfig()) {

			@Override
			public void onResponse(File response, boolean fromCache)
					throws ConsumeResponseError {

			}
		};

		fileRequest.setOnFinishListener(new OnFinishListener<File>() {

			@Override
			public void onFinish(File response, boolean fromCache) {

				Log.d(TAG, "guide file downloaded successfully");

				String extractFolder;

				if(snapshot.isPreview()) {
					extractFolder = getGuidePreviewFolder(snapshot.getIdGuide(), snapshot.getLanguage()) ;
				}
				else{
					extractFolder = getGuideFolder(snapshot.getIdGuide(), snapshot.getLanguage()) ;
				}

				// Fires before extraction begins, so callers see onDownloadSuccess before any
				// unzip callback.
				listener.onDownloadSuccess();

				unZip(zipFilePath, extractFolder, snapshot, listener);

			}
		});
		fileRequest.setOnErrorListener(new OnErrorListener() {

			@Override
			public void onError(BlowFishError error) {

				Log.d(TAG, "guide file downloaded error");
				listener.onDownloadError();


			}
		});
		fileRequest.setOnProgressListener(new OnProgressListener() {

			@Override
			public void onProgress(int bytesDownloaded) {

				// With a dimension of 2,000,000 and 500,000 bytes received this gives 25.0.
				double perc = getDownloadPercentage(snapshot.getDimension(), bytesDownloaded);

				listener.onDownloadProgress(perc);
				Log.d(TAG, "guide download " + perc + "%");

			}
		});

		JecoApp.getBFC().start(fileRequest);

	}


	/**
	 * The zip is deleted whether extraction succeeds or fails, so a failed unzip needs a fresh
	 * download.
	 */
	public void unZip(final String filePath, String destinationFolder, final Snapshot snapshot, final OnDownloadListener listener) {

		Log.d(TAG, "start unzip file " + filePath);

		ZipHelper.extractFile(filePath, destinationFolder, new ZipHelper.ZipListener() {
			@Override
			public void unzipStarted() {

				listener.onUnzipStarted();

			}

			@Override
			public void unzipFinished(boolean success) {

				if(success) {
					Log.d(TAG, "unzip completed successfully");
					Log.d(TAG, "deleting zip file " + filePath);
					File file = new File(filePath);
					file.delete();

					// Can be null when pacchetto.json is absent or its JSON does not parse, and
					// that null goes to onUnzipSuccess.
					Guide guide = loadGuide(snapshot.getIdGuide(), snapshot.getLanguage(), snapshot.isPreview());
					listener.onUnzipSuccess(guide);
				}
				else{
					Log.d(TAG, "unzip error");
					Log.d(TAG, "deleting zip file " + filePath);
					File file = new File(filePath);
					file.delete();
					listener.onUnzipError();
				}

			}
		});

	}

	/**
	 * Same flow as the other unZip, but it sends nothing on start and loads no guide.
	 */
	public void unZip(final String filePath, String destinationFolder, final OnZipListener listener) {

		Log.d(TAG, "start unzip file " + filePath);

		ZipHelper.extractFile(filePath, destinationFolder, new ZipHelper.ZipListener() {
			@Override
			public void unzipStarted() {



			}

			@Override
			public void unzipFinished(boolean success) {

				if(success) {
					Log.d(TAG, "unzip completed successfully");
					Log.d(TAG, "deleting zip file " + filePath);
					File file = new File(filePath);
					file.delete();

					listener.onUnzipSuccess();
				}
				else{
					Log.d(TAG, "unzip error");
					Log.d(TAG, "deleting zip file " + filePath);
					File file = new File(filePath);
					file.delete();
					listener.onUnzipError();
				}

			}
		});

	}

	public boolean isGuideDownloaded(Snapshot snapshot){

		return isGuideDownloaded(snapshot.getIdGuide(), snapshot.getLanguage(), snapshot.isPreview());

	}

	/**
	 * A guide counts as installed only if its pacchetto.json exists, so a folder without it reads
	 * as not downloaded.
	 */
	public boolean isGuideDownloaded(int idGuide, String language, boolean preview){

		File file = new File(getGuideJsonFilePath(idGuide, language, preview));
		return file.exists();

	}

	protected double getDownloadPercentage(double dim, double downloaded){

		// Double arithmetic: a dimension of 0 gives Infinity, or NaN when nothing has been
		// downloaded yet, instead of throwing.
		return (100/dim) * downloaded;
	}

	protected String getGuidePreviewFolder(int idGuide, String language){

		// In stand-alone mode a preview shares the full folder; otherwise guide 7 in "en" gives
		// <storage>7/preview/en rather than <storage>7/en.
		return (JecoApp.isStandAlone() ? storageFolder + Integer.toString(idGuide) + "/" + language : storageFolder + Integer.toString(idGuide) + "/preview/" + language);

	}

	public String getGuideFolder(int idGuide, String language){

		return storageFolder + Integer.toString(idGuide) + "/" + language;

	}

	public String getGuideZipFilePath(int idZipGuide, String language){

		// Guide 7 in "it" gives <storage>7/it/temp/7.zip.
		return getGuideFolder(idZipGuide, language) + "/temp/" + Integer.toString(idZipGuide) + ".zip";

	}

	public String getGuideJsonFilePath(int idGuide, String language, boolean preview){

		return (!preview ? getGuideFolder(idGuide, language) + "/pacchetto.json"
				: getGuidePreviewFolder(idGuide, language) + "/pacchetto.json");

	}

	public File getThumbImageFile(int idGuide, String language){

		// The file name is the id followed by "thumb_.jpeg", for example "7thumb_.jpeg". The
		// method returns null when the file is missing.
		String path = getGuideFolder(idGuide, language) + "/" + Integer.toString(idGuide) + "thumb_.jpeg";

		File file = new File(path);
		return (file.exists() ? file : null);

	}

	public File getImageFile(int idGuide, String language){

		String path = getGuideFolder(idGuide, language) + "/" + Integer.toString(idGuide) + ".jpeg";

		File file = new File(path);
		return (file.exists() ? file : null);

	}

	/**
	 * An extra is stored as <id>.<ext> in the preview or full folder; the method returns null when
	 * the file is missing.
	 */
	public File getExtraFile(int idGuide, String language, Extra extra, boolean preview){

		String path;

		if(preview)
			path = getGuidePreviewFolder(idGuide, language) + "/" + extra.getId() + "." + extra.getExt();
		else
			path = getGuideFolder(idGuide, language) + "/" + extra.getId() + "." + extra.getExt();

		File file = new File(path);
		return (file.exists() ? file : null);

	}

	/**
	 * Returns the names of the subfolders of the storage root, which are guide ids as strings. It
	 * returns an empty list when the root does not exist.
	 */
	public List<String> getInstalledGuides(){

		List<String> folderList = new ArrayList<String>();

		File folder = new File(storageFolder);

		if (folder.isDirectory()) {

			File[] pathAll = folder.listFiles();

			for(File file : pathAll){

				if(file.isDirectory() && file.getName() != null && file.getName().length() > 0){

					folderList.add(file.getName());

				}
			}

		}

		return folderList;
	}

	public List<String> getGuideInstalledLanguages(int guideId){

		List<String> folderList = new ArrayList<String>();

		// An empty language resolves to the guide's root folder, whose subfolders are its
		// languages.
		String guideFolderPath  = getGuideFolder(guideId, "");

		File folder = new File(guideFolderPath);

		if (folder.isDirectory()) {

			File[] pathAll = folder.listFiles();

			for(File file : pathAll){

				// Outside stand-alone mode the preview folder sits here too; it is no language.
				if(file.isDirectory() && file.getName() != null && file.getName().length() > 0
						&& !file.equals(new File(getGuidePreviewFolder(guideId, "")))){

					folderList.add(file.getName());

				}
			}

		}

		return folderList;
	}


	public Guide loadGuide(Snapshot snapshot){

		return loadGuide(snapshot.getIdGuide(), snapshot.getLanguage(), snapshot.isPreview());

	}

	/**
	 * Parses the "Versione" object of pacchetto.json into a Guide. Returns null when the file is
	 * missing or the JSON is invalid.
	 */
	public Guide loadGuide(int idGuide, String language, boolean preview){

		Guide guide;

		File file = new File(getGuideJsonFilePath(idGuide, language, preview));

		if(!file.exists())
			return null;

		String jsonDescription;
		JSONObject jsonObject;

		try {
			jsonDescription = loadJSONFromFile(file);

			jsonObject = new JSONObject(jsonDescription);

			guide = new Guide();
			guide.fillFromJSON(jsonObject.getJSONObject("Versione"));

		} catch (JSONException e) {
			e.printStackTrace();
			guide = null;
		}

		return guide;

	}


	/**
	 * Adds up only the files directly beside pacchetto.json; the contents of subfolders are not
	 * counted. Returns 0 when the guide is not installed.
	 */
	public long calcDimension(int idGuide, String language, boolean preview){

		long length = 0;

		File file = new File(getGuideJsonFilePath(idGuide, language, preview));

		if(file.exists()){

			File folder = file.getParentFile();

			File [] fileList = folder.listFiles();
			for(File f:fileList){
				length +=f.length();
			}

		}

		return length;
	}

	/**
	 * Returns null if opening or reading the file throws an IOException.
	 */
	public String loadJSONFromFile(File file) {

		String json = null;
		try {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			StringBuilder buffer = new StringBuilder();
			int ch;
			// The file is UTF-8 text, read one char at a time.
			while ((ch = reader.read()) != -1)
				buffer.append((char) ch);
			reader.close();
			json = buffer.toString();

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}


	/**
	 * Deletes one language folder and clears the snapshot cache so the next getSnapshots rescans
	 * the disk.
	 */
	public boolean removeGuide(int idGuide, String language) {

		File file = new File(getGuideFolder(idGuide, language));

		mSnapshotList = null;

		return removeFolder(file);
	}

	/**
	 * An empty language targets the guide root, which removes every language and the preview
	 * folder.
	 */
	public boolean removeGuide(int idGuide) {

		return removeGuide(idGuide, "");
	}

	/**
	 * Deletes the storage root itself, so nothing remains until a download recreates it.
	 */
	public boolean removeAllGuides(){

		mSnapshotList = null;

		File file = new File(storageFolder);

		return removeFolder(file);

	}

	/**
	 * Deletes the folder with everything below it, subfolders emptied first. The first entry that
	 * cannot be deleted stops the removal with false, and entries already removed stay removed. A
	 * path that is not a directory also returns false.
	 */
	private boolean removeFolder(File file){

		if (file.isDirectory()) {
			String[] children = file.list();

			for (int i = 0; i < children.length; i++) {
				File child = new File(file, children[i]);
				boolean success = child.isDirectory() ? removeFolder(child) : child.delete();
				if (!success) {
					return false;
				}
			}
		}else{
			return false;
		}

		return file.delete();


	}


	/**
	 * True only when the guide is installed and parses, the preview flags match, and the installed
	 * snapshot id differs: installed 10 against offered 12 gives true.
	 */
	public boolean isSnapshotOutdated(Snapshot snapshot) {

		if(isGuideDownloaded(snapshot)){

			Guide guide= loadGuide(snapshot.getIdGuide(), snapshot.getLanguage(), snapshot.isPreview());

			if(guide != null && guide.getIdSnapshot() != snapshot.getId() && guide.isPreview() == snapshot.isPreview()){

				return true;
			}
			else{

				return false;

			}

		}else{

			return false;

		}

	}

	/**
	 * A null folder starts the scan at the storage root. The recursive calls discard their return
	 * value because they fill the shared field. Returns null if no pacchetto.json was ever found
	 * and the list was never created.
	 */
	public List<Snapshot> getSnapshots(File folder){


		if(folder == null)
			folder = new File(DownloadManager.storageFolder);

		File [] pathAll = folder.listFiles();

		if(pathAll !=null && pathAll.length > 0){

			for(File file : pathAll){

				if(file.isDirectory()){

					getSnapshots(file);

				}else {

					if(file.getName().equalsIgnoreCase("pacchetto.json")){

						addSnapshotToList(file);
					}
				}

			}
		}

		return mSnapshotList;
	}

	/**
	 * The list is created before parsing, so an unreadable file still leaves an empty list instead
	 * of null. Any exception is swallowed and that file is skipped.
	 */
	private void addSnapshotToList(File file){

		if(mSnapshotList == null)
			mSnapshotList = new ArrayList<Snapshot>();

		Guide guide;
		Snapshot snapshot = new Snapshot();

		boolean add = true;

		String jsonDescription;
		JSONObject jsonObject;

		try {

			jsonDescription = loadJSONFromFile(file);

			jsonObject = new JSONObject(jsonDescription);

			guide = new Guide();
			guide.fillFromJSON(jsonObject.getJSONObject("Versione"));


			// Skips a snapshot id that is already listed, so the same snapshot found in two
			// folders is recorded once.
			for(Snapshot snap : mSnapshotList){

				if(snap.getId() == guide.getIdSnapshot()){

					add = false;
				}
			}

			if(add) {
				snapshot.setId(guide.getIdSnapshot());
				snapshot.setIdGuide(guide.getId());
				snapshot.setIdCentralPoint(guide.getCentralPointId());
				snapshot.setCreationDate(guide.getCreationDate());
				snapshot.setTitle(guide.getTitle());
				snapshot.setSummary(guide.getSummary());
				snapshot.setContent(guide.getContents());
				snapshot.setCover(guide.getCover());
				snapshot.setNumberOfPoints(guide.getPointsNumber());
				snapshot.setChangeLog(guide.getChangelog());
				snapshot.setWebUrl(guide.getWebUrl());
				snapshot.setPreview(guide.isPreview());
				snapshot.setLanguage(guide.getLanguage());
				snapshot.setOrganization(guide.getOrganization());

				mSnapshotList.add(snapshot);
			}

		} catch (Exception e) {
		}



	}

	public String getStorageFolder(){
		return storageFolder;
	}

	/**
	 * For startDownload the order is onDownloadProgress updates, then onDownloadSuccess, then
	 * onUnzipStarted, then onUnzipSuccess or onUnzipError. A failed download sends only
	 * onDownloadError.
	 */
	public interface OnDownloadListener{

		public void onDownloadSuccess();
		public void onDownloadError();
		public void onUnzipStarted();
		public void onUnzipSuccess(Guide guide);
		public void onUnzipError();
		public void onDownloadProgress( double perc);

	}

	public interface OnZipListener{

		public void onUnzipSuccess();
		public void onUnzipError();

	}

}
