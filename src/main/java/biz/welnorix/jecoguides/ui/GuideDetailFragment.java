/*
 * Shows one guide's details inside GuideActivity: its rating, review count, organization name, web
 * address, size, creation date, extra buttons and image gallery. It also wires clickable views to
 * map zoom, reviews, mail, feedback, report, uninstall and Twitter or Facebook sharing.
 * onViewCreated takes the Snapshot from the activity, fills the views through refreshUi and
 * attaches the listeners, while the Guide itself is read again from the activity each time it is
 * needed. Whether the download manager from JecoApp.getDM reports the guide as downloaded decides
 * if extras, gallery images, map and uninstall are offered, and which right action-bar button
 * appears. The gallery is emptied in onStop and refilled in onResume when empty.
 */
package biz.welnorix.jecoguides.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.ExtraHelper;
import biz.welnorix.jecoguides.models.Extra;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.social.SocialHelper;
import biz.welnorix.jecoguides.social.SocialHelper.SocialListener;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import com.facebook.model.GraphUser;

import it.app3.android.facebook.FacebookManager;
import it.app3.android.facebook.FacebookManager.OnLoginListener;
import it.app3.android.facebook.FacebookManager.OnPostListener;
import it.app3.android.maps.utils.MathUtils;
import it.app3.android.ut.helper.UiThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Expects to be hosted by a GuideActivity: every lookup casts getActivity() to it, and views are
 * found through the activity rather than through the fragment's own view.
 */
public class GuideDetailFragment extends Fragment {

    protected static final String TAG = GuideDetailFragment.class.getSimpleName();
    /**
     * Set in onViewCreated from the activity and read by every action. Listeners are attached only
     * when it is non-null, but refreshUi, onHiddenChanged and loadImagesInGallery read it directly
     * and expect it to be set.
     */
    protected Snapshot snapshot;
    /**
     * Created in onViewCreated, so onActivityResult and postOnFacebook rely on that callback
     * having already run.
     */
    protected FacebookManager facebookManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the XML root are not resolved against
        // the container.
        return inflater.inflate(R.layout.guide_detail_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final GuideActivity act = (GuideActivity) getActivity();

        // With no snapshot, no views are filled and no click listener is attached; the stand-alone
        // hiding and the Facebook setup below still run.
        snapshot = act.getSnapshot();
        if (snapshot != null) {
            refreshUi();

            act.findViewById(R.id.detail_find_on_map_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    findOnMap();
                }
            });

            act.findViewById(R.id.detail_num_reviews_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showReviews();
                }
            });

            act.findViewById(R.id.detail_send_mail_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendMail();
                }
            });

            act.findViewById(R.id.detail_feedback_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendFeedback();
                }
            });

            act.findViewById(R.id.detail_report_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendReport();
                }
            });

            // Uninstall is delegated to the host activity, which is looked up again at click time.
            act.findViewById(R.id.detail_uninstall_guide_textview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((GuideActivity) getActivity()).uninstallGuide();
                }
            });

            act.findViewById(R.id.detail_facebook_imageview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    postOnFacebook();
                }
            });

            act.findViewById(R.id.detail_twitter_imageview).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tweet text is the twitter_message format string with the snapshot title
                    // as its argument; the three callbacks only show a toast for success, a
                    // general failure, or a tweet that was already sent.
                    SocialHelper.postOnTwitter(getActivity(), String.format(getString(R.string.twitter_message), snapshot.getTitle()), new SocialListener() {

                        @Override
                        public void onSuccess() {
                            Toast.makeText(getActivity(), getString(R.string.tweet_sent), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(getActivity(), getString(R.string.cannot_send_tweet), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAlreadySentError() {
                            Toast.makeText(getActivity(), getString(R.string.tweet_already_sent), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        // Stand-alone mode hides the reviews area and the uninstall action; refreshUi later sets
        // the uninstall view's visibility from the download state without checking this mode.
        if(JecoApp.isStandAlone()) {
            FrameLayout reviewLayout = (FrameLayout) act.findViewById(R.id.guide_details_reviews_layout);
            reviewLayout.setVisibility(View.GONE);
            TextView uninstall = (TextView) act.findViewById(R.id.detail_uninstall_guide_textview);
            uninstall.setVisibility(View.GONE);
        }

        // A new manager is built on every view creation, and the publish_actions permission is
        // requested so that the login in postOnFacebook can be used for posting.
        facebookManager = new FacebookManager(getActivity());
        facebookManager.addPermission("publish_actions");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Facebook manager so that a login started by loginForPublish
        // can complete and call back.
        facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it reads the Guide on the calling
     * thread and runs all view updates through UiThread.run. A null guide still shows the snapshot
     * fields and takes the not-downloaded branch below.
     */
    public void refreshUi() {
        if (getActivity() != null) {
            final GuideActivity act = (GuideActivity) getActivity();
            final Guide guide = act.getGuide();
            UiThread.run(getActivity(), new Runnable() {

                @Override
                public void run() {
                    ((android.widget.RatingBar) act.findViewById(R.id.detail_reviews_rankbar)).setRating((float) snapshot.getAverageRating());

                    String numComments;
                    // Exactly one review uses the singular string; zero or two and more use the
                    // num_reviews format, so 3 formats that string with 3.
                    if (snapshot.getNumberOfComments() == 1) {
                        numComments = getString(R.string.one_review);
                    } else {
                        numComments = String.format(getString(R.string.num_reviews), snapshot.getNumberOfComments());
                    }
                    ((TextView) act.findViewById(R.id.detail_num_reviews_textview)).setText(numComments);

                    // Falls back to an empty string rather than null when there is no
                    // organization, so the author view is cleared.
                    String name = "";
                    if (snapshot.getOrganization() != null) {
                        name = snapshot.getOrganization().getName();
                    }
                    ((TextView) act.findViewById(R.id.detail_author_textview)).setText(name);
                    ((TextView) act.findViewById(R.id.detail_web_textview)).setText(snapshot.getWebUrl());
                    ((TextView) act.findViewById(R.id.detail_size_textview)).setText(snapshot.getDimensionFormatted());
                    // Day, short month name and four-digit year in the device locale; the date
                    // view keeps its old text when the guide or its creation date is null.
                    SimpleDateFormat spdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

                    Log.d(TAG, "guida: " + guide);

                    if (guide != null && guide.getCreationDate() != null) {
                        ((TextView) act.findViewById(R.id.detail_date_textview)).setText(spdf.format(guide.getCreationDate()));
                    }

                    final LinearLayout extrasLayout = (LinearLayout) act.findViewById(R.id.detail_extras_layout);

                    // Extras, gallery, map and uninstall are offered only when a guide object
                    // exists and the snapshot's guide is downloaded. getCentralPoint() is then
                    // dereferenced, so a downloaded guide needs a central point.
                    if (guide != null && JecoApp.getDM(getActivity()).isGuideDownloaded(snapshot)) {
                        for (Extra extra : guide.getCentralPoint().getExtras()) {
                            // JPEG extras are left to loadImagesInGallery, which shows them as
                            // images; every other type becomes a button.
                            if (!extra.getType().equalsIgnoreCase("image/jpeg")) {
                                final File extraFile = JecoApp.getDM(getActivity()).getExtraFile(snapshot.getIdGuide(), snapshot.getLanguage(), extra, snapshot.isPreview());
                                // An extra whose file the download manager does not return gets no
                                // button.
                                if (extraFile != null) {
                                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View extraButton = inflater.inflate(R.layout.extra_button, null, false);
                                    ((TextView) extraButton.findViewById(R.id.extra_name_textview)).setText(extra.getName());
                                    ((ImageView) extraButton.findViewById(R.id.extra_imageview)).setImageResource(ExtraHelper.getResourceByExtra(extra));

                                    // The listener captures this loop pass's extraFile and extra,
                                    // so each button opens its own extra with the guide id and
                                    // preview flag.
                                    extraButton.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            ExtraHelper.showExtra(getActivity(), extraFile, extra, guide.getId(), snapshot.isPreview());
                                        }
                                    });
                                    // Buttons are appended to whatever the layout already holds;
                                    // only the not-downloaded branch removes them.
                                    extrasLayout.addView(extraButton);
                                }
                            }
                        }

                        act.findViewById(R.id.detail_find_on_map_textview).setVisibility(View.VISIBLE);
                        act.findViewById(R.id.detail_uninstall_guide_textview).setVisibility(View.VISIBLE);

                        // Rebuilds the gallery from the guide's images whenever a downloaded
                        // guide's details are refreshed.
                        loadImagesInGallery();

                    } else {
                        // With no guide or no download, extra buttons are cleared and the map and
                        // uninstall actions are hidden.
                        extrasLayout.removeAllViews();

                        act.findViewById(R.id.detail_find_on_map_textview).setVisibility(View.GONE);
                        act.findViewById(R.id.detail_uninstall_guide_textview).setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the gallery has no children, for example after onStop emptied it.
        LinearLayout galleryLayout = (LinearLayout) getActivity().findViewById(R.id.detail_gallery_layout);
        if (galleryLayout.getChildCount() == 0) {
            loadImagesInGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the gallery image views while stopped and shows the progress bar again, so the
        // next onResume finds zero children and reloads.
        LinearLayout galleryLayout = (LinearLayout) getActivity().findViewById(R.id.detail_gallery_layout);
        galleryLayout.removeAllViews();
        getActivity().findViewById(R.id.detail_gallery_progressbar).setVisibility(View.VISIBLE);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs each time the fragment is shown again. The action bar is shared with the activity,
        // so both side buttons are removed and rebuilt for this screen.
        if (!hidden) {
            ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.actionbar);
            actionBar.removeLeftButton();
            actionBar.removeRightButton();
            // A settings button on the left appears only in stand-alone mode.
            if(JecoApp.isStandAlone()) {
                actionBar.createLeftButton(R.drawable.ic_settings, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GuideActivity act = (GuideActivity) getActivity();
                        act.startSettingsActivity();
                    }
                });
            }

            // A downloaded guide gets a right button opening the layers manager; otherwise the
            // button starts the download through the activity.
            if (JecoApp.getDM(getActivity()).isGuideDownloaded(snapshot)) {

                actionBar.createRightButton(getString(R.string.livelli), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((GuideActivity) getActivity()).showLayersManager();
                    }
                });
            } else {
                actionBar.createRightButton(getString(R.string.recupera), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((GuideActivity) getActivity()).downloadGuide();
                    }
                });
            }

        }
    }

    /**
     * Zooms only when the activity has a guide with a central point; otherwise the click does
     * nothing.
     */
    private void findOnMap() {
        Guide guide = ((GuideActivity) getActivity()).getGuide();
        if (guide != null && guide.getCentralPoint() != null) {
            ((GuideActivity) getActivity()).zoomToJecoPoint(guide.getCentralPoint());
        }
    }

    /**
     * Opens CommentActivity with the snapshot's guide id and language under these two string keys.
     */
    private void showReviews() {
        Intent commentActivity = new Intent(getActivity(), CommentActivity.class);
        commentActivity.putExtra("Extra_IdGuide_Int", snapshot.getIdGuide());
        commentActivity.putExtra("Extra_Guide_lang", snapshot.getLanguage());
        startActivity(commentActivity);
    }

    private void sendMail() {

        // ACTION_SEND with the message/rfc822 type, shown through a chooser; the body holds only
        // the snapshot title.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.dai_un_occhiata_a_questa_guida_jeco));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, snapshot.getTitle());
        startActivity(Intent.createChooser(intent, getString(R.string.select_mail_client)));
    }

    /**
     * Feedback and report open the same SendMessageActivity; feedback adds the guide id, while
     * report passes no extras.
     */
    private void sendFeedback() {
        Intent sendMessageActivity = new Intent(getActivity(), SendMessageActivity.class);
        sendMessageActivity.putExtra("Extra_IdGuide_Int", snapshot.getIdGuide());
        startActivity(sendMessageActivity);
    }

    private void sendReport() {
        Intent sendMessageActivity = new Intent(getActivity(), SendMessageActivity.class);
        startActivity(sendMessageActivity);
    }

    private void postOnFacebook() {
        // When not logged in, it logs in with the publish permission, then posts on success or
        // when the manager reports an existing session. A failed login shows the same toast as a
        // failed post.
        if (!facebookManager.isLogged()) {
            facebookManager.loginForPublish(getActivity(), new OnLoginListener() {

                @Override
                public void onLoginSuccess(GraphUser user, String sessionId) {
                    post();
                }

                @Override
                public void onLoginError() {
                    Toast.makeText(getActivity(), getString(R.string.cannot_post_message), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAlreadyLogged(GraphUser user, String sessionId) {
                    post();
                }
            });
        } else {
            post();
        }
    }

    /**
     * Shows every visible image/jpeg extra of the guide's central point except the cover, each one
     * decoded into an ImageView. If nothing is left in the layout at the end, a placeholder image
     * is shown instead.
     */
    public void loadImagesInGallery() {
        LinearLayout galleryLayout = (LinearLayout) getActivity().findViewById(R.id.detail_gallery_layout);
        // The "no image" placeholder is removed before the first real image is added
        boolean clearNoImageThumb = true;

        GuideActivity act = (GuideActivity) getActivity();
        Guide guide = act.getGuide();
        if (guide != null && JecoApp.getDM(getActivity()).isGuideDownloaded(snapshot)) {
            for (Extra ex : guide.getCentralPoint().getExtras()) {

                if (ex.isVisible() && "image/jpeg".equalsIgnoreCase(ex.getType())) {
                    // The extra whose id equals the snapshot's cover is kept out of the gallery.
                    if (ex.getId() != snapshot.getCover()) {
                        // The layout is cleared even if the file below turns out null. Old images
                        // or a placeholder are dropped, and the final child-count check re-adds
                        // the placeholder when nothing loads.
                        if (clearNoImageThumb) {
                            clearNoImageThumb = false;
                            galleryLayout.removeAllViews();
                        }

                        File extraFile = JecoApp.getDM(getActivity()).getExtraFile(snapshot.getIdGuide(), snapshot.getLanguage(), ex, snapshot.isPreview());
                        if (extraFile != null) {
                            ImageView image = new ImageView(getActivity());
                            // Decodes the whole file synchronously; the 250 dp max height takes
                            // effect together with adjustViewBounds, keeping the aspect ratio.
                            image.setImageBitmap(BitmapFactory.decodeFile(extraFile.getAbsolutePath()));
                            image.setMaxHeight(MathUtils.convertDpToPixels(getActivity(), 250));
                            image.setAdjustViewBounds(true);
                            galleryLayout.addView(image);
                        }
                    }
                }
            }
            // Hidden once a downloaded guide's extras have been scanned, even if no image was
            // added.
            getActivity().findViewById(R.id.detail_gallery_progressbar).setVisibility(View.GONE);
        }

        // Zero children here means no download, no eligible image, or no image file found; a
        // placeholder with the same 250 dp limit fills the gallery, and the progress bar is
        // hidden.
        if (galleryLayout.getChildCount() == 0) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(R.drawable.no_image_gallery);
            image.setMaxHeight(MathUtils.convertDpToPixels(getActivity(), 250));
            image.setAdjustViewBounds(true);
            galleryLayout.addView(image);
            getActivity().findViewById(R.id.detail_gallery_progressbar).setVisibility(View.GONE);

        }
    }

    private void post() {
        // Builds the post from the snapshot: the organization name or an empty string, the title
        // upper-cased in the default locale, the summary, and an image URL made by appending the
        // cover id to a fixed download address.
        String name = snapshot.getOrganization() != null ? snapshot.getOrganization().getName() : "";
        String caption = snapshot.getTitle().toUpperCase(Locale.getDefault());
        String description = snapshot.getSummary();
        String imgUrl = "https://downloads.example/Server/Download.php?ID=" + snapshot.getCover();
        String link = getString(R.string.facebook_link);
        // The outcome is reported only by a toast; nothing is retried.
        facebookManager.post(name, caption, description, link, imgUrl, new OnPostListener() {

            @Override
            public void onPostSuccess() {
                Toast.makeText(getActivity(), getString(R.string.messaggio_postato_su_facebook), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPostError() {
                Toast.makeText(getActivity(), getString(R.string.cannot_post_message), Toast.LENGTH_SHORT).show();
            }
        });

    }
}
