/*
 * Shows the details of one guide passed in as a Snapshot extra and lets the user get it: free
 * guides are registered with the server and downloaded, paid ones go through in-app billing first.
 * onCreate builds an IabHelper with a key read from a raw resource, starts its setup and fills the
 * views, while onResume and onStop build and tear down the photo gallery each time the screen is
 * shown. A price tap leads to a confirmation dialog and then either to buyGuide directly or to
 * launchPurchaseFlow, whose outcome returns through onActivityResult into
 * mPurchaseFinishedListener and then buyGuide. buyGuide sends a transaction request and, once it
 * succeeds, downloadGuide hands the snapshot to the DownloadManager.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.billing.IabHelper;
import biz.welnorix.jecoguides.billing.IabResult;
import biz.welnorix.jecoguides.billing.Purchase;
import biz.welnorix.jecoguides.download.DownloadManager;
import biz.welnorix.jecoguides.models.Extra;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SetTransactionRequest;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.log.Log;
import it.app3.android.maps.utils.MathUtils;
import it.app3.android.ut.crypt.VSCrypto;
import it.app3.android.ut.helper.DeviceInfo;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GuidePreviewActivity extends FragmentActivity {

    protected static final String TAG = GuidePreviewActivity.class
            .getSimpleName();

    /**
     * Intent extra key for the guide to show; onCreate reads it with Bundle.get and casts it, so
     * the value must be a Snapshot or the cast throws.
     */
    public static final String EXTRA_SNAPSHOT = "Extra_Snapshot";

    /**
     * Result codes for the caller; RESULT_GO_LOGIN is set when a guest confirms the login dialog
     * before a paid purchase, otherwise the activity finishes with RESULT_CANCELED.
     */
    public static final int RESULT_GO_MY_GUIDES = 1;
    public static final int RESULT_GO_LOGIN = 2;

    /**
     * Guide shown on this screen; it stays null when the extra is missing, in which case onCreate
     * skips billing and all view setup.
     */
    private Snapshot snapshot;

    // BILLING //
    private IabHelper billingHelper;
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult only hands results carrying this
     * code to the billing helper.
     */
    private static final int RC_REQUEST = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            snapshot = (Snapshot) extras.get(EXTRA_SNAPSHOT);
        }

        setContentView(R.layout.guide_preview_activity);

        // Everything below needs the snapshot; without it the layout stays empty and only the
        // default result is set.
        if (snapshot != null) {
            Log.d(TAG, "Creating IAB helper.");
            // The helper is created once in onCreate and kept for launchPurchaseFlow and
            // handleActivityResult; its key comes from getBillingKey, which yields an empty string
            // if the resource cannot be read or decrypted.
            billingHelper = new IabHelper(this, getBillingKey());

            // Blocks the screen until billing setup reports back; the listener dismisses it
            // whether setup succeeded or not.
            final ProgressDialog dialog = ProgressDialog.show(this, "",
                    getString(R.string.please_wait));

            Log.d(TAG, "Starting setup.");
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(final IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    // Dialog and view work is run through UiThread.run so it happens on the UI
                    // thread, whatever thread delivers the setup result.
                    UiThread.run(GuidePreviewActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                    Log.d(TAG, "Setup result " + result.getMessage());
                    // When billing is unavailable the price button is disabled, which blocks free
                    // and paid requests alike, and the user is told why.
                    if (!result.isSuccess()) {
                        UiThread.run(GuidePreviewActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.preview_price_button)
                                        .setEnabled(false);
                                DialogHelper.showDialog(
                                        GuidePreviewActivity.this,
                                        getString(R.string.billing_not_available),
                                        null);
                            }
                        });
                    }
                }
            });

            Button priceButton = (Button) findViewById(R.id.preview_price_button);

            ImageView cover = (ImageView) findViewById(R.id.preview_thumb_imageview);
            // The thumbnail name is the snapshot's cover value with "_thumb.jpg" appended, e.g.
            // cover 17 gives "17_thumb.jpg".
            String coverPath = snapshot.getCover() + "_thumb.jpg";
            // Loaded through the shared BFC client with a size cap of 3 * 1024 * 1024 = 3145728
            // and a placeholder shown until the image arrives.
            ImageHelper.using(JecoApp.getBFC()).load(coverPath)
                    .maxSize(3 * 1024 * 1024)
                    .placeholder(R.drawable.placeholder)
                    .with(JecoApp.getImagesConfig()).into(cover);

            // The organization is optional; an empty name is shown when it is absent, and the same
            // name fills both the organization and the author fields.
            String organizationName = "";
            if (snapshot.getOrganization() != null) {
                organizationName = snapshot.getOrganization().getName();
            }
            ((TextView) findViewById(R.id.preview_organization_textview))
                    .setText(organizationName);
            ((TextView) findViewById(R.id.preview_author_textview))
                    .setText(organizationName);

            // Not purchased and with a known price: the button shows the price or the free label;
            // otherwise it reflects whether the guide is already on the device.
            if (!snapshot.isPurchased() && snapshot.getPrice() != null) {
                if (snapshot.getPrice().isFree()) {
                    priceButton.setText(getString(R.string.gratuita));
                } else {
                    // Formatted with the default locale, so a value of 4.5 shows as "4.50 €" in an
                    // English locale and "4,50 €" in an Italian one.
                    priceButton.setText(String.format("%.2f €", snapshot
                            .getPrice().getValue()));
                }
            } else {
                try {
                    // A guide already on the device gets a disabled purchased label; one not yet
                    // downloaded shows the free label or the recover label depending on its price.
                    if (JecoApp.getDM(this).isGuideDownloaded(snapshot)) {
                        priceButton.setText(getString(R.string.acquistata));
                        priceButton.setEnabled(false);
                    } else {
                        priceButton.setText(getString(R.string.gratuita));
                        if (snapshot.getPrice().isFree()) {
                            priceButton.setText(getString(R.string.gratuita));
                        } else {
                            priceButton.setText(getString(R.string.recupera));
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the download lookup or the price check, such as a null
                    // price in this branch, hides the button entirely.
                    priceButton.setVisibility(View.GONE);
                }
            }
            ((TextView) findViewById(R.id.preview_title_textview))
                    .setText(snapshot.getTitle());

            ((TextView) findViewById(R.id.preview_summary_textview))
                    .setText(snapshot.getSummary());

            ((TextView) findViewById(R.id.preview_content_textview))
                    .setText(snapshot.getContent());

            ((RatingBar) findViewById(R.id.preview_header_rankbar))
                    .setRating((float) snapshot.getAverageRating());

            ((RatingBar) findViewById(R.id.preview_reviews_rankbar))
                    .setRating((float) snapshot.getAverageRating());

            String numReviews = "";
            // Exactly one comment uses the singular string; every other count, including 0, goes
            // through the num_reviews format, e.g. 3 fills that format with 3.
            if (snapshot.getNumberOfComments() == 1) {
                numReviews = getString(R.string.one_review);
            } else {
                numReviews = String.format(
                        getString(R.string.num_reviews),
                        snapshot.getNumberOfComments());
            }

            ((TextView) findViewById(R.id.preview_header_num_reviews_textview))
                    .setText(numReviews);
            ((TextView) findViewById(R.id.preview_num_reviews_textview))
                    .setText(numReviews);

            ((TextView) findViewById(R.id.preview_web_textview))
                    .setText(snapshot.getWebUrl());

            ((TextView) findViewById(R.id.preview_size_textview))
                    .setText(snapshot.getDimensionFormatted());

            // The pattern is paired with the device locale, so the month abbreviation follows its
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy",
                    Locale.getDefault());
            ((TextView) findViewById(R.id.preview_date_textview)).setText(sdf
                    .format(snapshot.getCreationDate()));
        }

        // Default result for the caller; only the guest login path replaces it with
        // RESULT_GO_LOGIN before finishing.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Reads the raw billing resource, decrypts it with VSCrypto and decodes the bytes as UTF-8 to
     * get the base64 public key for IabHelper; on any failure it prints the stack trace and
     * returns the empty string it started with.
     */
    protected String getBillingKey() {
        String base64EncodedPublicKey = "";

        InputStream is = getResources().openRawResource(R.raw.jeco_bil);
        try {
            // The buffer is sized from available() and filled by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(buffer);
            bos.close();
            is.close();

            VSCrypto vsc = new VSCrypto();
            byte[] bufferDecrypted = vsc.decrypt(buffer);

            base64EncodedPublicKey = new String(bufferDecrypted, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64EncodedPublicKey;
    }

    @Override
    protected void onResume() {
        // Rebuilds the gallery each time the activity comes to the foreground; onStop removes
        // these views, so images are not added twice.
        super.onResume();

        // Wrapped in a catch-all, so a null snapshot or a failed view lookup only prints a stack
        // trace and the screen stays without a gallery.
        try {
            LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.preview_gallery_layout);
            for (Extra ex : snapshot.getExtras()) {
                // Only visible JPEG extras become gallery images, and the one whose id equals the
                // cover is skipped since it already appears as the header thumbnail.
                if (ex.isVisible() && "image/jpeg".equals(ex.getType())
                        && ex.getId() != snapshot.getCover()) {
                    ImageView iv = new ImageView(this);

                    // The file name is the extra's id and extension, e.g. id 58 with extension
                    // "jpg" gives "58.jpg".
                    String photoPath = Integer.toString(ex.getId()) + "."
                            + ex.getExt();
                    ImageHelper.using(JecoApp.getBFC()).load(photoPath)
                            .with(JecoApp.getImagesConfig())
                            .listener(new ImageHelper.ImageListener() {
                                // The progress bar is hidden as soon as any one image finishes
                                // loading; load errors leave it visible.
                                @Override
                                public void onImageLoaded() {
                                    findViewById(
                                            R.id.preview_gallery_progressbar)
                                            .setVisibility(View.GONE);
                                }

                                @Override
                                public void onImageLoadError() {
                                }
                            }).into(iv);

                    // request new size
                    iv.setMaxHeight(MathUtils
                            .convertDpToPixels(this, 250));

                    // Each image is added after its maximum height is set to 250 dp in pixels,
                    // e.g. 500 px on a screen with density 2.0.
                    galleryLayout.addView(iv);
                }
            }
            // With no qualifying extra a fixed no-image picture fills the gallery, and the
            // progress bar is hidden here because no load listener will fire.
            if (galleryLayout.getChildCount() == 0) {
                ImageView iv = new ImageView(this);
                iv.setImageResource(R.drawable.no_image_gallery);
                
                // request new size
                iv.setMaxHeight(MathUtils
                        .convertDpToPixels(this, 250));
                
                galleryLayout.addView(iv);
                findViewById(R.id.preview_gallery_progressbar).setVisibility(
                        View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Clears the gallery and shows the progress bar again, so the next onResume starts from
        // the same state as the first.
        super.onStop();

        // clean the gallery
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.preview_gallery_layout);
        galleryLayout.removeAllViews();

        // restart the progress bar for the next time
        findViewById(R.id.preview_gallery_progressbar).setVisibility(
                View.VISIBLE);
    }

    /**
     * Opens CommentActivity for this guide, passing its id and language under literal extra keys.
     */
    public void onReviewsButtonClick(View button) {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("Extra_IdGuide_Int",
                snapshot.getIdGuide());
        intent.putExtra("Extra_Guide_lang", snapshot.getLanguage());
        startActivity(intent);
    }

    /**
     * Shares the guide title by email; the message/rfc822 type targets mail clients and the
     * chooser lets the user pick one.
     */
    public void onMailButtonClick(View button) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.dai_un_occhiata_a_questa_guida_jeco));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                snapshot.getTitle());

        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.select_mail_client)));
    }

    /**
     * Free guides need only a confirmation before buyGuide; paid ones require a non-guest user and
     * then start the billing purchase flow.
     */
    public void onPriceButtonClick(final View button) {
        if (snapshot.getPrice().isFree()) {
            DialogHelper.showDialog(GuidePreviewActivity.this,
                    getString(R.string.download_question),
                    getString(R.string.ok), getString(R.string.annulla),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Free guide: the transaction is recorded with a converted price
                                // of 0.0.
                                buyGuide(0.0);
                            }
                        }
                    });
        } else {
            if (JecoApp.isGuest()) {
                DialogHelper.showDialog(GuidePreviewActivity.this,
                        getString(R.string.guest_error_message),
                        getString(R.string.login), getString(R.string.annulla),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // go to login screen
                                    setResult(RESULT_GO_LOGIN);
                                    finish();
                                }
                            }
                        });
            } else {
                DialogHelper.showDialog(GuidePreviewActivity.this,
                        getString(R.string.buy_question),
                        getString(R.string.ok), getString(R.string.annulla),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    try {
                                        // The product id is the fixed prefix plus the guide id,
                                        // e.g. guide 42 gives "biz.welnorix.jecoguides.p42"; the
                                        // result comes back through onActivityResult with
                                        // RC_REQUEST and then mPurchaseFinishedListener, and any
                                        // exception from the launch is swallowed so the dialog
                                        // just closes.
                                        billingHelper
                                                .launchPurchaseFlow(
                                                        GuidePreviewActivity.this,
                                                        "biz.welnorix.jecoguides.p" + snapshot.getIdGuide(),
                                                        RC_REQUEST,
                                                        mPurchaseFinishedListener);
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
        // Only billing results are handled here: the helper gets the first look, and super runs
        // only when the helper does not consume the result.
        if (requestCode == RC_REQUEST) {
            if (!(billingHelper.handleActivityResult(requestCode, resultCode,
                    data))) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Maps the billing outcome to an action: an already-owned item and a fresh purchase both lead
     * to buyGuide, so the server records the transaction and the download starts; a cancel does
     * nothing and any other failure shows the contact message.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                    + purchase);

            if (purchase != null) {
                Log.d(TAG, "SKU: " + purchase.getSku());
            }

            // 7: item already owned, 1: user canceled
            if (result.getResponse() == 7) {
                Log.d(TAG, "Already purchased.");
                // An item the store already reports as owned is still recorded on the server and
                // downloaded.
                buyGuide(0.0);
            } else if (result.getResponse() == 1) {
                Log.d(TAG, "Purchase canceled by user");
            } else if (result.isFailure()) {
                // Reached for every failing response except 7 and 1, which are tested first so
                // they do not end up here.
                DialogHelper
                        .showDialog(
                                GuidePreviewActivity.this,
                                getString(R.string.problemi_nella_procedura_di_acquisto_contattare_jeco_srl_acquistijecoguidecom),
                                null);
            } else {
                Log.d(TAG, "Purchase successful.");
                buyGuide(0.0);
            }
        }
    };

    /**
     * Records the acquisition on the server, then downloads; every caller in this class passes 0.0
     * as convertedPrice, the price id comes from the snapshot, and the client string has the form
     * "Android <model>, <os version>".
     */
    public void buyGuide(double convertedPrice) {
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                getString(R.string.please_wait));

        String client = "Android " + DeviceInfo.getModel() + ", "
                + DeviceInfo.getOsVersion();

        SetTransactionRequest request = new SetTransactionRequest(
                snapshot.getIdGuide(), snapshot.getPrice().getId(), client,
                new Date(), convertedPrice);
        request.setParseBodyOnError(true);
        request.setOnFinishListener(new OnFinishListener<Integer>() {
            @Override
            public void onFinish(Integer result, boolean cached) {
                // Only a successful server response starts the download; an error shows the
                // purchase-problem message and leaves the guide undownloaded.
                dialog.dismiss();
                downloadGuide();
            }
        });
        request.setOnErrorListener(new OnErrorListener() {
            @Override
            public void onError(BlowFishError error) {
                dialog.dismiss();
                DialogHelper
                        .showDialog(
                                GuidePreviewActivity.this,
                                getString(R.string.problemi_nella_procedura_di_acquisto_contattare_jeco_srl_acquistijecoguidecom),
                                null);
            }
        });
        // The request runs through the shared BFC client, and one of the listeners above fires
        // when it completes.
        JecoApp.getBFC().start(request);
    }

    /**
     * Starts the download through the DownloadManager, with a percentage dialog for the transfer
     * and a separate loading dialog while the archive is unpacked; exceptions from getting the
     * manager or starting the download are only printed.
     */
    public void downloadGuide() {
        try {
            final DownloadManager dm = JecoApp.getDM(this);

            final ProgressDialog percentDialog = DialogHelper.showPercentDialog(
                    GuidePreviewActivity.this, "download", "Annulla",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            dm.startDownload(snapshot, new DownloadManager.OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    // The percent dialog closes on success or error alike; the unzip callbacks
                    // manage their own dialog.
                    percentDialog.dismiss();
                }

                @Override
                public void onDownloadProgress(double percentage) {
                    // Progress is truncated to an int, e.g. 57.9 becomes 57.
                    percentDialog.setProgress((int) percentage);
                }

                @Override
                public void onDownloadError() {
                    percentDialog.dismiss();
                }

                // Shared by the unzip callbacks: onUnzipStarted assigns it, and onUnzipError or
                // onUnzipSuccess dismisses it, all run through UiThread.run.
                Dialog dialog;

                @Override
                public void onUnzipStarted() {
                    UiThread.run(GuidePreviewActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            dialog = DialogHelper.showProgressDialog(
                                    GuidePreviewActivity.this,
                                    getString(R.string.caricamento));
                        }
                    });
                }

                @Override
                public void onUnzipError() {
                    UiThread.run(GuidePreviewActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                }

                @Override
                public void onUnzipSuccess(Guide guide) {
                    UiThread.run(GuidePreviewActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_CANCELED, whatever purchase or download was started
        // here.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
