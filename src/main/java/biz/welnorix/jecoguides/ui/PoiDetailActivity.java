/*
 * Shows one point of interest from a guide. onCreate reads a JecoPoint and a Snapshot from the
 * intent, fills the title, action bar and text, and adds a button for each non-JPEG extra whose
 * file JecoApp.getDM returns. JPEG extras go to an image gallery that onResume builds whenever it
 * is empty and onStop empties again, so decoded images are held only while the screen is visible.
 * Other buttons send the point back to the caller for a map, open SendMessageActivity, or post to
 * Facebook or Twitter through SocialHelper, whose activity results are forwarded from here.
 */
package biz.welnorix.jecoguides.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.ExtraHelper;
import biz.welnorix.jecoguides.models.Extra;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.social.SocialHelper;

import it.app3.android.maps.utils.MathUtils;

import java.io.File;

public class PoiDetailActivity extends FragmentActivity {
    protected static final String TAG = PoiDetailActivity.class.getSimpleName();
    public static final String EXTRA_SNAPSHOT = "Extra_Snapshot";
    public static final String EXTRA_POI = "Extra_Poi";

    /**
     * Result code returned by onFindOnMapClick; it equals RESULT_FIRST_USER, the first value
     * Android leaves for app-defined results, so it cannot collide with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_SHOW_POINT_ON_MAP = RESULT_FIRST_USER;

    private JecoPoint poi;
    private Snapshot snapshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are needed; if either is absent the layout is still set but left unfilled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.snapshot = (Snapshot)extras.get(EXTRA_SNAPSHOT);
            this.poi = (JecoPoint)extras.get(EXTRA_POI);
        }
        setContentView(R.layout.poi_detail_activity);
        if (this.poi != null && this.snapshot != null) {

            String title = this.poi.getTitle();
            // A snapshot without an organization yields an empty caption rather than null.
            String organizationName = this.snapshot.getOrganization() != null ? this.snapshot.getOrganization().getName() : "";
            ((TextView) findViewById(R.id.poi_detail_title_textview)).setText(title);
            ((TextView) findViewById(R.id.actionbar_title_textview)).setText(title);
            ((TextView) findViewById(R.id.actionbar_caption_textview)).setText(organizationName);
            // Switches the action bar from its logo to the title and caption just filled.
            findViewById(R.id.actionbar_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.actionbar_logo_imageview).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.poi_detail_summary_textview)).setText(this.poi.getSummary());
            ((TextView) findViewById(R.id.poi_detail_content_textview)).setText(this.poi.getContent());

            LinearLayout extrasLayout = (LinearLayout) findViewById(R.id.poi_detail_extras_layout);
            for (final Extra extra : this.poi.getExtras()) {
                // The compare ignores case, so "IMAGE/JPEG" also counts as an image and is left
                // for the gallery; every other type becomes a button here.
                if (!"image/jpeg".equalsIgnoreCase(extra.getType())) {
                    final File extraFile = JecoApp.getDM(this).getExtraFile(this.snapshot.getIdGuide(), this.snapshot.getLanguage(), extra, this.snapshot.isPreview());
                    // A null file from getExtraFile skips the extra, so only extras that resolve
                    // to a file get a button.
                    if (extraFile != null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated without a parent and added to extrasLayout below, so buttons
                        // appear in the order of getExtras.
                        View extraButton = inflater.inflate(R.layout.extra_button, null, false);
                        ((TextView) extraButton.findViewById(R.id.extra_name_textview)).setText(extra.getName());
                        ((ImageView) extraButton.findViewById(R.id.extra_imageview)).setImageResource(ExtraHelper.getResourceByExtra(extra));
                        extraButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click opens the extra with the file resolved when the button
                                // was built, not a fresh lookup.
                                ExtraHelper.showExtra(PoiDetailActivity.this, extraFile, extra, PoiDetailActivity.this.snapshot.getIdGuide(), PoiDetailActivity.this.snapshot.isPreview());
                            }
                        });
                        extrasLayout.addView(extraButton);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.poi_gallery_layout);
        // On the first resume the gallery is empty and gets filled; after onStop has emptied it,
        // the next resume fills it again. A pause without a stop keeps the existing images.
        if (galleryLayout.getChildCount() == 0) {
            loadImagesInGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.poi_gallery_layout);
        // Dropping the image views releases their bitmaps while the activity is hidden; the
        // progress bar is shown again so a reload starts from the loading state.
        galleryLayout.removeAllViews();
        findViewById(R.id.poi_gallery_progressbar).setVisibility(View.VISIBLE);
    }

    public void onFindOnMapClick(View view) {
        Intent intent = new Intent();
        // The point goes back to the caller in the result intent under EXTRA_POI, the same key
        // used to receive it.
        intent.putExtra(EXTRA_POI, this.poi);
        setResult(RESULT_SHOW_POINT_ON_MAP, intent);
        finish();
    }

    public void onFeedbackClick(View view) {
        if (snapshot != null) {
            Intent intent = new Intent(this, SendMessageActivity.class);
            // The guide id is passed under the literal key "Extra_IdGuide_Int"; without a snapshot
            // the click does nothing.
            intent.putExtra("Extra_IdGuide_Int", snapshot.getIdGuide());
            startActivity(intent);
        }
    }

    /**
     * Starts SendMessageActivity with no extras, unlike onFeedbackClick.
     */
    public void onSendReportClick(View view) {
        Intent intent = new Intent(this, SendMessageActivity.class);
        startActivity(intent);
    }

    public void OnFacebookButtonClick(View view) {
        // Each listener outcome maps to one toast: success, a general error, or the post having
        // been sent already.
        SocialHelper.postGuideOnFacebook(this, snapshot, new SocialHelper.SocialListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.messaggio_postato_su_facebook), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.cannot_post_message), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAlreadySentError() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.post_already_sent), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void OnTwitterButtonClick(View view) {
        String organizationName = snapshot.getOrganization() != null ? snapshot.getOrganization().getName() : "";
        // The twitter_poi_message format receives, in order, the point's title, the guide's title
        // and the organization name, which is empty when the snapshot has none.
        String msg = String.format(getString(R.string.twitter_poi_message), poi.getTitle(), snapshot.getTitle(), organizationName);
        SocialHelper.postOnTwitter(this, msg, new SocialHelper.SocialListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.tweet_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.cannot_send_tweet), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAlreadySentError() {
                Toast.makeText(PoiDetailActivity.this, getString(R.string.tweet_already_sent), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to SocialHelper whatever its request code, so results of flows
        // it starts from this activity reach it.
        SocialHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes each JPEG extra with BitmapFactory on the calling thread and adds it as an
     * ImageView; when none is added a placeholder drawable is shown instead, so the gallery is
     * never empty after a load.
     */
    public void loadImagesInGallery() {
        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.poi_gallery_layout);
        for (Extra ex : this.poi.getExtras()) {

            if ("image/jpeg".equalsIgnoreCase(ex.getType())) {
                File extraFile = JecoApp.getDM(this).getExtraFile(this.snapshot.getIdGuide(), this.snapshot.getLanguage(), ex, this.snapshot.isPreview());
                if (extraFile != null) {
                    ImageView image = new ImageView(this);
                    image.setImageBitmap(BitmapFactory.decodeFile(extraFile.getAbsolutePath()));
                    // A maximum height of 250 dp converted to pixels, combined with
                    // adjustViewBounds, caps each image's height while keeping its aspect ratio.
                    image.setMaxHeight(MathUtils.convertDpToPixels(this, 250));
                    image.setAdjustViewBounds(true);
                    galleryLayout.addView(image);
                }
            }
        }
        // The progress bar hides once all images are in, whether or not any were found.
        findViewById(R.id.poi_gallery_progressbar).setVisibility(View.GONE);
        if (galleryLayout.getChildCount() == 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.no_image_gallery);
            image.setMaxHeight(MathUtils.convertDpToPixels(this, 250));
            image.setAdjustViewBounds(true);
            galleryLayout.addView(image);
            findViewById(R.id.poi_gallery_progressbar).setVisibility(View.GONE);
        }
    }
}
