/*
 * Shows the user's position and the snapshots around it on a map, which lives in a separate map
 * fragment looked up by id. onResume sets up the map and compass and registers a location
 * listener. Each fix moves the user marker. On the first fix, or when a reload is forced,
 * performLocationChanged clears the map, requests snapshots from the server, and handleResponse
 * turns them into clustered markers. Zoom changes re-cluster the markers and recompute the scale
 * label. The fields firstTime and dialogVisible are shared by these callbacks: the first gates
 * automatic reloads and the second stops alert dialogs from stacking.
 */
package biz.welnorix.jecoguides.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.NetworkHelper;
import biz.welnorix.jecoguides.helpers.OrientationHelper;
import biz.welnorix.jecoguides.helpers.UnitsHelper;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.maps.SnapshotClusteredMarkers;
import biz.welnorix.jecoguides.maps.SnapshotMarker;
import biz.welnorix.jecoguides.maps.UserMarker;
import biz.welnorix.jecoguides.models.Snapshot;
import biz.welnorix.jecoguides.net.api.SnapshotRequest;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.OnStopListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.log.Log;
import it.app3.android.maps.AndroidMap;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.utils.MathUtils;
import it.app3.android.ut.helper.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the guides around the user on a map
 */
public class AroundMeFragment extends Fragment {

    protected static final String TAG = AroundMeFragment.class.getSimpleName();

    protected JecoMap mMap;
    protected SnapshotClusteredMarkers mMarkers;
    protected OrientationHelper mOrientationHelper;

    /**
     * Shared by every instance of this fragment until onDestroyView. onCreateView hands back this
     * same view whenever inflation throws.
     */
    private static View view;
    /**
     * Passed to every SnapshotRequest that loadSnapshots builds, as the fixed value of 100 in the
     * request's argument list.
     */
    private final int NUM_GUIDES_FROM_SERVER = 100;
    /**
     * Null means the next updateUserMarker adds a new marker; non-null means it only moves the
     * existing one.
     */
    protected UserMarker mUserMarker;
    protected ArrayList<SnapshotMarker> mGuideOverlays = new ArrayList<SnapshotMarker>();

    /**
     * True while an alert from loadSnapshots is open, so repeated location updates do not stack
     * more alerts; reset when the user taps the dialog button.
     */
    protected boolean dialogVisible;
    /**
     * Location of the last full reload; onHiddenChanged compares it with the last available
     * location when the fragment is shown again.
     */
    protected Location mLastLocation = null;
    protected String filterText = "";

    /**
     * While true, any location update passed to performLocationChanged triggers a full reload;
     * cleared after the first successful reload or when the no-network alert is dismissed.
     */
    protected boolean firstTime = true;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // A view can have only one parent, so the shared view is detached from its old container
        // before it is handed back again.
        if ( view != null ) {
            ViewGroup parent = (ViewGroup) view.getParent();

            if ( parent != null )
                parent.removeView( view );
        }

        // If inflation throws, view keeps whatever it held before and that value is returned
        // unchanged.
        try {
            view = inflater.inflate( R.layout.aroundme_fragment, null );
        }
        catch( InflateException e ) {
            /* map is already there, just return view as it is */
        }

        return view;
    }

    @Override
    public void onHiddenChanged( boolean hidden ) {
        super.onHiddenChanged( hidden );

        Log.d( TAG, "Fragment hidden: " + hidden );

        // When shown, the activity-wide action bar gets this screen's refresh button, the compass
        // resumes, and the map type is reapplied from preferences.
        if ( !hidden ) {
            ActionBar actionBar = (ActionBar) getActivity().findViewById( R.id.actionbar );
            actionBar.removeLeftButton();
            actionBar.removeRightButton();

            // Refresh restarts location updates, then forces a reload with the last fix if there
            // is one; the GPS error appears only when there is no fix and the helper is not
            // running.
            actionBar.createRightButton( R.drawable.ic_refresh, new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    LocationHelper.get().start( getActivity() );

                    if ( LocationHelper.get().getLastLocation() != null )
                        performLocationChanged( LocationHelper.get().getLastLocation(), true );
                    else if ( !LocationHelper.get().isRunning() )
                        DialogHelper.showDialog( getActivity(), getString( R.string.gps_error ), null );
                }
            } );

            if ( mOrientationHelper != null )
                mOrientationHelper.enable();

            // Passes forced=false, so performLocationChanged acts on it only while firstTime is
            // still true.
            if ( mLastLocation != null && !mLastLocation.equals( LocationHelper.get().getLastAvailableLocation() ) ) {
                performLocationChanged( LocationHelper.get().getLastAvailableLocation(), false );
            }

            setUpMapIfNeeded( false );
        } else {
            // Orientation sensing is switched off while hidden and switched back on when shown
            // again.
            if ( mOrientationHelper != null ) {
                mOrientationHelper.disable();
            }
        }
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        setUpMapIfNeeded( false );

        // The button's selected state is the on/off switch the orientation listener checks;
        // selecting it rotates to the current angle at once, and deselecting sets the rotation
        // back to 0 degrees.
        view.findViewById( R.id.compass_imagebutton ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                // Makes sure mOrientationHelper exists before getCurrentAngle is read below.
                setUpOrientationIfNeeded();

                v.setSelected( !v.isSelected() );

                if ( v.isSelected() ) {
                    mMap.rotate( mOrientationHelper.getCurrentAngle() );
                } else {
                    mMap.rotate( 0.0f );
                }
            }
        } );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup the map
        setUpMapIfNeeded( false );

        setUpOrientationIfNeeded();

        // An existing fix forces a full reload on every resume, not just the first.
        if ( LocationHelper.get().getLastLocation() != null )
            performLocationChanged( LocationHelper.get().getLastLocation(), true );

        // Every fix moves the user marker, but performLocationChanged only reloads while firstTime
        // is true.
        LocationHelper.get().setListener( new LocationHelper.JecoLocationListener() {

            @Override
            public void onLocationChanged( Location location ) {
                updateUserMarker( location );
                performLocationChanged( location, false );
            }
        } );
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume enables the compass and sets the listener again.
        if ( mOrientationHelper != null )
            mOrientationHelper.disable();

        // Clearing the listener stops fixes from reaching the fragment while it is paused.
        LocationHelper.get().setListener( null );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Creates the helper once but replaces its listener on each call; the helper is enabled only
     * while the fragment is visible.
     */
    protected void setUpOrientationIfNeeded() {
        if ( getActivity() != null ) {
            if ( mOrientationHelper == null )
                mOrientationHelper = new OrientationHelper( getActivity() );

            mOrientationHelper.setOrientationListener( new OrientationHelper.OrientationChangedListener() {

                @Override
                public void onOrientationChanged( float degrees ) {
                    if ( getActivity() != null ) {
                        if ( AroundMeFragment.this.mMap != null ) {
                            // Rotation follows the sensor only while the compass button is
                            // selected.
                            if ( AroundMeFragment.this.getView() != null && AroundMeFragment.this.getView().findViewById( R.id.compass_imagebutton ).isSelected() ) {
                                AroundMeFragment.this.mMap.rotate( degrees );
                            }
                        }
                    }
                }
            } );

            if ( !isHidden() )
                mOrientationHelper.enable();
        }
    }

    /**
     * With force false, the map lookup and listener setup run only once; performLocationChanged
     * passes true right after clearing the map so they run again. The map type is reapplied on
     * every call.
     */
    protected void setUpMapIfNeeded( boolean force ) {
        if ( getActivity() != null ) {
            if ( mMap == null || force ) {
                // Looked up in the activity's fragment manager under map_fragment, the same id
                // that onDestroyView removes.
                mMap = (JecoMap) getActivity().getSupportFragmentManager().findFragmentById( R.id.map_fragment );

                mMap.setOnZoomListener( new AndroidMap.OnZoomListener() {

                    @Override
                    public void onZoomChanged( float newZoom ) {
                        Log.d( TAG, "zoom changed " + newZoom );
                        // mMarkers stays null until the first server response arrives, so zooming
                        // before that only updates the scale.
                        if ( mMarkers != null )
                            mMarkers.clusterize( getActivity(), mMap.getMarkersManager() );

                        updateScale();
                    }
                } );

                mMap.setOnBalloonClickListener( new AndroidMap.OnBalloonClickListener() {

                    @Override
                    public void onBalloonClick( MapMarker marker ) {
                        // Only snapshot markers open a preview; taps on other balloons, such as
                        // the user marker's, are ignored. The snapshot is passed under the key
                        // "Extra_Snapshot".
                        if ( marker instanceof SnapshotMarker ) {
                            SnapshotMarker snapshotMarker = (SnapshotMarker) marker;

                            Intent intent = new Intent( AroundMeFragment.this.getActivity(), GuidePreviewActivity.class );
                            intent.putExtra( "Extra_Snapshot", snapshotMarker.getSnapshot() );
                            AroundMeFragment.this.startActivityForResult( intent, 0 );
                        }
                    }
                } );
            }

            if ( mMap != null ) {
                final JecoPreferences pref = new JecoPreferences( getActivity() );

                // 1 = satellite, 2 = hybrid, 3 = terrain, anything else = normal
                switch( pref.getMapLayout() ) {
                    case 1:
                        mMap.setSatelliteType();
                        break;
                    case 2:
                        mMap.setHybridType();
                        break;
                    case 3:
                        mMap.setTerrainType();
                        break;
                    default:
                        mMap.setNormalType();
                        break;
                }
            }
        }
    }

    /**
     * A missing connection only triggers an alert; the request below is still sent. The progress
     * dialog is closed by whichever listener fires: finish, error or stop.
     */
    protected void loadSnapshots( Location location ) {

        // check for Internet connection
        if ( NetworkHelper.networkIsUnreachable( getActivity() ) ) {

            if ( !dialogVisible ) {
                // Set before showing the dialog so that calls arriving while it is open skip it.
                dialogVisible = true;

                // open alert to suggest an Internet connection
                DialogHelper.showDialog( getActivity(), getString( R.string.non_sei_connesso ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialogVisible = false;
                        // Dismissing this alert also clears firstTime, so later fixes stop
                        // reloading automatically; only refresh or resume forces a reload then.
                        firstTime = false;
                    }
                } );
            }
        }

        final ProgressDialog dialog = ProgressDialog.show( getActivity(), "", getString( R.string.please_wait ) );

        // Uso con Blowfish Client
        final SnapshotRequest snapshotRequest = new SnapshotRequest( getActivity(), SnapshotRequest.Mode.LIST, location, NUM_GUIDES_FROM_SERVER, null, null, null );

        snapshotRequest.setOnFinishListener( new OnFinishListener<List<Snapshot>>() {

            @Override
            public void onFinish( final List<Snapshot> response, boolean fromCache ) {
                dialog.dismiss();
                // Each response replaces the whole marker set via handleResponse.
                handleResponse( response );
            }
        } );
        snapshotRequest.setOnErrorListener( new OnErrorListener() {

            @Override
            public void onError( BlowFishError error ) {
                dialog.dismiss();
                // Same guard as the no-network alert, so the two alerts never stack.
                if ( !dialogVisible ) {
                    dialogVisible = true;

                    DialogHelper.showDialog( getActivity(), getString( R.string.problemi_di_connessione ), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            dialogVisible = false;
                        }
                    } );
                }
            }
        } );
        snapshotRequest.setOnStopListener( new OnStopListener() {

            @Override
            public void onStop() {
                dialog.dismiss();
            }
        } );

        JecoApp.getBFC().start( snapshotRequest );
    }

    /**
     * If the map is not ready the response is dropped. Otherwise mMarkers is replaced by a new
     * set, so markers from earlier responses are discarded. With an empty list the new set stays
     * empty and no clustering is done.
     */
    public void handleResponse( List<Snapshot> snapList ) {
        Log.d( TAG, "loaded " + snapList.size() + " snapshots" );

        if ( mMap.getMap() != null ) {
            mMarkers = new SnapshotClusteredMarkers( mMap.getMap(), getResources() );

            if ( !snapList.isEmpty() ) {
                // Icons are numbered in response order from 1: the first snapshot gets icon 1, the
                // second icon 2, and so on.
                int counter = 1;
                for ( Snapshot snap : snapList ) {
                    mMarkers.addItem( new SnapshotMarker( getActivity(), snap, SnapshotMarker.getBitmapIconForIndex( getActivity(), counter++ ) ) );
                }

                mMarkers.init( getActivity() );
                mMarkers.clusterize( getActivity(), mMap.getMarkersManager() );
            }
        }
    }

    /**
     * Update scale overlay metric
     */

    @SuppressLint( "DefaultLocale" )
    public void updateScale() {
        if ( mMap != null ) {
            // Kilometres per pixel: roughly the Earth's 40000 km circumference divided by the
            // world width of 256·2^zoom pixels. At zoom 9 that is 40000 / 131072 ≈ 0.305 km.
            final double distancePerPixel = 40000d / ( 256 * Math.pow( 2d, mMap.getZoom() ) );
            final TextView textView = ( (TextView) getView().findViewById( R.id.scale_textview ) );
            // The label's width in dp is the length the scale covers; for example, 100 dp at zoom
            // 9 gives about 30.52 km.
            final double imageScaleDp = MathUtils.convertPixelsToDp( getActivity(), textView.getWidth() );
            double dist = distancePerPixel * imageScaleDp;

            final JecoPreferences pref = new JecoPreferences( getActivity() );
            String val;
            // unit 1 = miles
            if ( pref.getUnit() == 1 ) {
                // String.format uses the default locale, so the decimal separator may be a comma;
                // unit 1 converts the kilometres to miles first.
                val = String.format( "%.2f mi", UnitsHelper.convertToMiles( (float) dist ) );
            } else {
                val = String.format( "%.2f km", dist );
            }

            textView.setText( val );
        }
    }

    /**
     * Does nothing unless firstTime or forced is set, and nothing while hidden or before the map
     * is ready; in that case firstTime stays true, so a later fix retries. The steps run in order:
     * clear the map, set it up again with force, load snapshots, rebuild the user marker, update
     * the signal icon, zoom, and remember the location.
     */
    private void performLocationChanged( Location location, boolean forced ) {
        if ( firstTime || forced ) {
            if ( !isHidden() && mMap.getMap() != null ) {
                firstTime = false;

                // Clearing removes every marker, so mUserMarker is nulled below to make
                // updateUserMarker add a new one rather than move a removed one.
                mMap.getMap().clear();
                setUpMapIfNeeded( true );

                loadSnapshots( location );

                mUserMarker = null;
                updateUserMarker( location );
                updateSignalStrength( location );

                // Always zooms to level 9 on the new location, whatever zoom the user had set.
                mMap.zoomToLocation( location, 9 );

                mLastLocation = location;
            }
        }
    }

    /**
     * Does nothing until the map is ready; once ready, the first call adds the marker and later
     * calls move it.
     */
    public void updateUserMarker( Location location ) {
        if ( mMap != null && mMap.getMap() != null ) {
            if ( mUserMarker == null ) {
                mUserMarker = new UserMarker( getActivity(), location );
                mMap.getMarkersManager().addMarker( mUserMarker );
            } else {
                mUserMarker.updatePosition( location );
            }
        }
    }

    /**
     * In base alla precisione ritornata dal gps imposto l'icona della forza del segnale.
     */
    public void updateSignalStrength( Location location ) {
        // Accuracy is a radius in metres, so a lower value means a better fix. A value of 0 shows
        // the empty icon, 30 or more shows icon 1, 10 to under 30 shows icon 2, and below 10 shows
        // icon 3. For example, 15 m shows ic_gps_2.
        double accuracy = location.getAccuracy();
        Log.d( TAG, "accuracy " + accuracy );

        if ( accuracy == 0 )
            ( (ImageView) getActivity().findViewById( R.id.gps_imageview ) ).setImageResource( R.drawable.ic_gps_0 );
        else if ( accuracy >= 30 )
            ( (ImageView) getActivity().findViewById( R.id.gps_imageview ) ).setImageResource( R.drawable.ic_gps_1 );
        else if ( accuracy >= 10 )
            ( (ImageView) getActivity().findViewById( R.id.gps_imageview ) ).setImageResource( R.drawable.ic_gps_2 );
        else
            ( (ImageView) getActivity().findViewById( R.id.gps_imageview ) ).setImageResource( R.drawable.ic_gps_3 );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map fragment is removed so it does not outlive this view; any exception from the
        // commit, such as one thrown after the state has been saved, is ignored.
        Fragment mapFrag = getFragmentManager().findFragmentById( R.id.map_fragment );

        if ( mapFrag != null ) {
            try {
                getFragmentManager().beginTransaction().remove( mapFrag ).commit();
            } catch ( Exception ex ) {
            }
        }

        // The static view would keep this activity reachable after it is gone.
        view = null;
    }
}
