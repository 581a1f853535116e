/*
 * Routes the app at startup from a splash screen. Outside standalone mode it waits delayMs and
 * then opens the main screen when a password is stored, or the login screen otherwise. In
 * standalone mode the first start copies the bundled archives from the assets "guide" folder into
 * a temp folder, unzips them one at a time on a worker thread, records each version and opens the
 * guide. Later starts ask the server for versions, download newer or not-yet-installed languages,
 * and then open the guide. firstStartDialog is the progress dialog shared by both standalone
 * paths, and it is dismissed before leaving.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.models.Version;
import biz.welnorix.jecoguides.net.api.VersionUpdateRequest;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SplashActivity extends Activity {

    protected final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Created only in the non-standalone branch of onStart, so it stays null in standalone mode;
     * onPause checks for that.
     */
    private Handler mThreadHandler;
    private Runnable mStartMainActivityRunnable;
    /**
     * Set by copyFilesIntoSDMemory or checkForUpdates, and dismissed on their success and error
     * exits.
     */
    private Dialog firstStartDialog;

    /**
     * Delay in milliseconds before the non-standalone route is taken.
     */
    private final int delayMs = 1800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

        // Standalone builds hide the two branding views and show the cover drawable as the
        // background.
        if (JecoApp.isStandAlone()) {
            findViewById(R.id.jeco_logo).setVisibility(View.GONE);
            findViewById(R.id.jeco_firm).setVisibility(View.GONE);
            findViewById(R.id.bg_layout).setBackgroundResource(R.drawable.cover);
        }

        // Posted through mThreadHandler, so it runs on the main thread; finish() removes the
        // splash from the back stack whichever screen is chosen.
        mStartMainActivityRunnable = new Runnable() {
            @Override
            public void run() {
                if (JecoApp.getPassword() != null) {
                    // Clears any other queued posting of this runnable before leaving.
                    mThreadHandler.removeCallbacks(mStartMainActivityRunnable);
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
                finish();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending route so a splash left before the delay does not open the next
        // screen; a later onStart posts it afresh.
        if (mThreadHandler != null)
            mThreadHandler.removeCallbacks(mStartMainActivityRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (JecoApp.isStandAlone()) {

            // The extracted flag is set by unzipAllGuides only after every archive has unzipped,
            // so an interrupted first start copies and extracts again.
            if(JecoApp.areAssetsExtracted()){
                checkForUpdates();
            }else{
                copyFilesIntoSDMemory();
            }


        } else {
            try {
                // Built in onStart on the main thread, so the delayed runnable runs there.
                mThreadHandler = new Handler();
                mThreadHandler.postDelayed(mStartMainActivityRunnable, delayMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * copia il file che trova assets in SD
     */

    public void copyFilesIntoSDMemory(){


        // Shown on the main thread before the worker starts; unzipAllGuides and the catch below
        // dismiss it.
        firstStartDialog = DialogHelper.showProgressDialog(SplashActivity.this, getString(R.string.first_start_wait));

        // Copying and unzipping run off the main thread because unzipAllGuides blocks on a latch
        // for each archive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AssetManager assetManager = SplashActivity.this.getAssets();

                    String[] files = null;
                    try {
                        files = assetManager.list("guide");
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to get asset file list.", e);
                        finish();
                        return;
                    }

                    // Each asset becomes a file of the same name in the temp folder; a file that
                    // fails to copy is logged and the loop goes on with the next one.
                    for (String filename : files) {
                        Log.d(TAG, "copying asset file " + filename);
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = assetManager.open("guide/"+filename);

                            File outFile = new File(getZipTempFolder(), filename);
                            if(!outFile.exists()){
                                outFile.getParentFile().mkdirs();
                            }

                            out = new FileOutputStream(outFile);

                            copyFile(in, out);
                            // Nulling the streams after closing keeps the finally block from
                            // closing them a second time.
                            in.close();
                            in = null;
                            out.flush();
                            out.close();
                            out = null;
                            Log.d(TAG, "asset file copied successfully");
                        } catch(IOException e) {
                            Log.e(TAG, "Failed to copy asset file: " + filename, e);
                        } finally {
                            try {
                                if (in != null)
                                    in.close();
                                if (out != null)
                                    out.close();
                            } catch (IOException e) { }
                        }
                    }

                    // terminate file copy
                    unzipAllGuides();


                } catch (Exception e) {
                    e.printStackTrace();
                    firstStartDialog.dismiss();
                    finish();
                }
            }
        }).start();

    }

    /**
     * Copies in 1 KB chunks until read returns -1; it leaves both streams open for the caller to
     * close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Runs on the copy thread. For each file in the temp folder it derives language and version
     * from the name, records the version, clears the destination, then unzips and waits for the
     * result before moving on.
     */
    public void unzipAllGuides(){

        try {

            File zipFolder = new File(getZipTempFolder());
            // If the folder is missing, list returns null, and the length access throws into the
            // catch below, which closes the splash.
            String[] fileList = zipFolder.list();

            Log.d(TAG, "unzipping "+fileList.length+" files");

            for(int i=0; i<fileList.length; i++){

                Log.d(TAG, "unzipping file "+fileList[i]);
                // One latch per archive, so the next archive starts only after the previous one
                // reports its outcome.
                final CountDownLatch latch = new CountDownLatch(1);
                // One-element array so the anonymous listener can report failure to this loop.
                final boolean[] failed = new boolean[1];


                //get version and language for this guide
                String versionString = getFileDestinationVersion(fileList[i]);
                String languageString = getFileDestinationLanguage(fileList[i]);

                // The version is recorded before its archive is unzipped; a non-numeric version
                // makes parseInt throw into the outer catch.
                JecoApp.addVersion(new Version(Integer.parseInt(versionString),JecoApp.getGuideId(), languageString));

                // The destination folder depends on the guide id and the language, so archives for
                // different languages land apart.
                String destinationPath = JecoApp.getDM(this).getGuideFolder(JecoApp.getGuideId(), languageString);

                final File file = new File(destinationPath);
                file.getParentFile().mkdirs();

                if (file.exists()) {
                    file.delete();
                }

                File zipFile = new File(getZipTempFolder(), fileList[i]);


                String zipFilePath = zipFile.getAbsolutePath();

                // Both callbacks count the latch down, so await below returns whether the unzip
                // succeeded or failed.
                JecoApp.getDM(this).unZip(zipFilePath, destinationPath, new DownloadManager.OnZipListener() {
                    @Override
                    public void onUnzipSuccess() {
                        Log.d(TAG, "latch countdown");
                        latch.countDown();
                    }

                    @Override
                    public void onUnzipError() {
                        firstStartDialog.dismiss();
                        DialogHelper.showDialog(SplashActivity.this, "There was an error while loading local files", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivity.this.finish();
                            }
                        });
                        failed[0] = true;
                        latch.countDown();
                    }
                });

                // wait for this archive to be extracted before the next one
                latch.await();
                // After a failure the error dialog closes the splash; the next start extracts
                // every archive again.
                if (failed[0])
                    return;

            }

            // Reached only when every archive reported success.
            firstStartDialog.dismiss();

            // Makes later onStart calls take the update-check path instead of extracting again.
            JecoApp.setAssetsExtracted(true);


            goToStandAloneGuide();

        } catch (Exception e) {
            e.printStackTrace();
            firstStartDialog.dismiss();
            finish();
        }


    }

    /**
     * Dismisses the dialog defensively, ignoring errors, because several callers have already
     * dismissed it; the guide id travels as an int extra.
     */
    public void goToStandAloneGuide(){

        if(firstStartDialog!=null) {
            try {
                firstStartDialog.dismiss();
            } catch (Exception e) { }
        }

        Intent guideActivityIntent = new Intent(SplashActivity.this, GuideActivity.class);
        guideActivityIntent.putExtra("ExtraStandaloneGuideIdInt", JecoApp.getGuideId());
        startActivity(guideActivityIntent);
        finish();
    }


    /**
     * The first two characters are the language code; names shorter than two characters make
     * substring throw.
     */
    public String getFileDestinationLanguage(String fileName){
        return fileName.substring(0,2);
    }


    /**
     * Takes the characters from index 2 up to the first dot, e.g. "de7.zip" gives "7"; a name with
     * no dot makes indexOf return -1 and substring throw.
     */
    public String getFileDestinationVersion(String fileName){
        return fileName.substring(2, fileName.indexOf("."));
    }

    /**
     * The temp folder path is the download manager's storage folder with "temp/" appended.
     */
    public String getZipTempFolder(){
        return JecoApp.getDM(this).getStorageFolder()+"temp/";
    }

    /**
     * Shows the progress dialog through UiThread.run, then starts a version request for this
     * guide. On success it joins newer versions of installed languages with versions of languages
     * not yet installed, and passes them to downloadGuides. On error it opens the guide with what
     * is already installed.
     */
    protected void checkForUpdates() {

        UiThread.run(this, new Runnable() {
            @Override
            public void run() {
                firstStartDialog = DialogHelper.showProgressDialog(SplashActivity.this, getString(R.string.first_start_wait));
            }
        });

        VersionUpdateRequest request = new VersionUpdateRequest(JecoApp.getGuideId());
        request.setOnFinishListener(new OnFinishListener<List<Version>>() {
            @Override
            public void onFinish(List<Version> serverVersions, boolean isFromCache) {

                // Installed en 3 against server en 5 and de 2 gives [en 5] here, and de 2 is
                // appended from checkVersionToDownload.
                List<Version> versionsToUpdate = checkVersionToUpdate(serverVersions);

                versionsToUpdate.addAll(checkVersionToDownload(serverVersions));

                downloadGuides(versionsToUpdate);
            }
        });
        request.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError blowFishError) {

                firstStartDialog.dismiss();

                goToStandAloneGuide();
            }
        });
        JecoApp.getBFC().start(request);

    }

    /**
     * For each installed version it takes the first server version of the same language with a
     * higher id; break keeps it to one pick per installed version.
     */
    protected List<Version> checkVersionToUpdate(List<Version> serverVersions){
        //check version to update
        List<Version> versionsToUpdate = new ArrayList<>();
        List<Version> currentVersions = JecoApp.retrieveVersions();
        for(Version currentVersion : currentVersions){
            for (Version serverVersion : serverVersions) {
                if(
                        currentVersion.getLanguage().equals(serverVersion.getLanguage()) &&
                        currentVersion.getId() < serverVersion.getId()) {
                    //add to list of download
                    versionsToUpdate.add(serverVersion);
                    break;
                }

            }
        }

        return versionsToUpdate;
    }

    /**
     * Picks every server version whose language matches no installed version, regardless of id.
     */
    protected List<Version> checkVersionToDownload(List<Version> serverVersions){
        //check versions not yet downloaded
        List<Version> versionsToDownload = new ArrayList<>();
        List<Version> currentVersions = JecoApp.retrieveVersions();

        for(Version serverVersion : serverVersions){
            boolean languageInstalled=false;

            for(Version currentVersion : currentVersions){

                if(currentVersion.getLanguage().equals(serverVersion.getLanguage())){
                    languageInstalled=true;
                }
            }

            if(!languageInstalled){
                versionsToDownload.add(serverVersion);
            }

        }
        return versionsToDownload;
    }

    /**
     * Builds one Snapshot per version, carrying its id, language, dimension and the current guide
     * id, and hands them to the download manager. Versions are recorded only on download success.
     * Every success or error exit opens the guide.
     */
    protected void downloadGuides(final List<Version> versions) {

        try {
            Log.d(TAG, "version to download: " + versions.toString());

            final List<Snapshot> snapshots = new ArrayList<>();
            for (Version version : versions) {
                Log.d(TAG, "downloading "+version.getId());
                Snapshot snapshot = new Snapshot();
                snapshot.setId(version.getId());
                snapshot.setLanguage(version.getLanguage());
                snapshot.setIdGuide(JecoApp.getGuideId());
                snapshot.setDimension(version.getDimension());
                snapshots.add(snapshot);
            }

            JecoApp.getDM(this).startDownloads(snapshots, new DownloadManager.OnDownloadListener() {
                @Override
                public void onUnzipSuccess(Guide guide) {
                    Log.d(TAG, "guide " + guide.getId() + " downloaded");
                }

                @Override
                public void onUnzipStarted() {

                }

                @Override
                public void onUnzipError() {
                    firstStartDialog.dismiss();
                    goToStandAloneGuide();
                }

                @Override
                public void onDownloadSuccess() {
                    Log.d(TAG, "download completed");
                    // Recording here makes the next checkForUpdates compare against the downloaded
                    // ids.
                    for(Version version : versions){
                        JecoApp.addVersion(version);
                    }

                    goToStandAloneGuide();
                }

                @Override
                public void onDownloadProgress(double progress) {

                }

                @Override
                public void onDownloadError() {
                    firstStartDialog.dismiss();
                    goToStandAloneGuide();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            firstStartDialog.dismiss();
            goToStandAloneGuide();
        }
    }
}
