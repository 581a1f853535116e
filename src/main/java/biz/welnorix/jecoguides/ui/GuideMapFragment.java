/*
 * Shows the current guide's points as clustered markers on a map, tracks the user's position and
 * compass heading, and keeps a scale label and a GPS accuracy icon up to date. onViewCreated and
 * onResume find the map fragment, create the markers manager and its listeners, and then
 * showGuideOnMap builds a clustered set from the central point plus each point whose level is not
 * hidden, loading the icons on a worker thread. Location fixes reach onLocationChanged through the
 * LocationHelper listener, which is set only while the fragment is resumed. Zoom changes
 * re-cluster the markers and recompute the scale. Showing or hiding the fragment swaps the action
 * bar buttons and turns the orientation sensor on or off.
 */
package biz.welnorix.jecoguides.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.OrientationHelper;
import biz.welnorix.jecoguides.helpers.UnitsHelper;
import biz.welnorix.jecoguides.maps.JecoMap;
import biz.welnorix.jecoguides.maps.JecoPointClusteredMarkers;
import biz.welnorix.jecoguides.maps.JecoPointMarker;
import biz.welnorix.jecoguides.maps.MarkerDownloader;
import biz.welnorix.jecoguides.maps.UserMarker;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Level;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import it.app3.android.log.Log;
import it.app3.android.maps.AndroidMap;
import it.app3.android.maps.markers.MapMarker;
import it.app3.android.maps.markers.MarkersManager;
import it.app3.android.maps.utils.MathUtils;
import it.app3.android.ut.helper.UiThread;

import java.util.ArrayList;
import java.util.List;

public class GuideMapFragment extends Fragment {

    protected static final String TAG = GuideMapFragment.class.getSimpleName();

    protected ArrayList<JecoPointMarker> mGuideOverlays = new ArrayList<JecoPointMarker>();

    /**
     * Created in setUpMapIfNeeded over the GoogleMap and shared by the clustered set and the user
     * marker, so clearing it in showGuideOnMap removes both.
     */
    protected MarkersManager mMarkersManager;
    /**
     * Clustered set for the guide drawn last; showGuideOnMap replaces it, and the zoom listener
     * re-clusters whichever set is current.
     */
    protected JecoPointClusteredMarkers mMarkers;
    /**
     * Created lazily by setUpOrientationIfNeeded and null until then, which is why the hide and
     * pause paths check it.
     */
    protected OrientationHelper mOrientationHelper;
    /**
     * Null until the first non-null fix after the markers were last cleared.
     */
    protected UserMarker mUserMarker;
    /**
     * Created in onViewCreated and read for the map layout index and the distance unit.
     */
    protected JecoPreferences prefs;

    /**
     * Map fragment found by R.id.map_fragment; once it is set, it is looked up again only when
     * setUpMapIfNeeded is forced.
     */
    protected JecoMap mMap;
    private static View view;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The view is static and kept until onDestroyView. It must be detached from its old
        // parent before it can be returned and attached again.
        if(view != null){
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try{
            // If inflation throws InflateException, the previous static view is returned instead,
            // already detached above. If no view is kept, this returns null.
            view = inflater.inflate(R.layout.guide_map_fragment, null);
        }catch (InflateException e) { }
        return view;
    }

    /**
     * On show, replaces both action bar buttons: the left one returns the activity to detail mode
     * and deselects the map icon, the right one opens the layers manager. It then restarts the
     * compass and redraws the user marker and GPS icon from the last known fix. On hide, it only
     * stops the orientation sensor.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            ActionBar actionBar = (ActionBar)getActivity().findViewById(R.id.actionbar);
            actionBar.removeLeftButton();
            actionBar.removeRightButton();
            actionBar.createLeftButton(getString(R.string.prima_pagina), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((GuideActivity)getActivity()).setCurrent(GuideActivity.MODE_DETAIL);
                    getActivity().findViewById(R.id.icon_map_button).setSelected(false);
                }
            });
            actionBar.createRightButton(getString(R.string.livelli), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((GuideActivity)getActivity()).showLayersManager();
                }
            });
            if(mOrientationHelper!=null) mOrientationHelper.enable();
            if(LocationHelper.get().getLastLocation()!=null){
                updateUserMarker(LocationHelper.get().getLastLocation());
                onLocationChanged(LocationHelper.get().getLastLocation());
            }
        } else {
            if(mOrientationHelper!=null) mOrientationHelper.disable();
        }
    }

    /**
     * Runs after onCreateView, so prefs exists before setupMapLayout reads it and before either
     * button can be pressed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        prefs = new JecoPreferences(getActivity());
        setUpMapIfNeeded(false);
        view.findViewById(R.id.compass_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes sure mOrientationHelper is non-null before getCurrentAngle is read below.
                setUpOrientationIfNeeded();
                // The selected state is also the flag that the orientation listener checks before
                // it rotates the map.
                v.setSelected(!v.isSelected());
                if(v.isSelected()){
                    mMap.rotate(mOrientationHelper.getCurrentAngle());
                } else {
                    mMap.rotate(0);
                }
            }
        });
        view.findViewById(R.id.mapview_imagebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the stored layout index 0→1→2→3→0; for example 3 becomes 0.
                // setupMapLayout turns the index into a map type.
                int mapLayout = prefs.getMapLayout();
                if(mapLayout<3){
                    mapLayout++;
                } else {
                    mapLayout = 0;
                }
                prefs.setMapLayout(mapLayout);
                setupMapLayout();
            }
        });

        showGuideOnMap(((GuideActivity)getActivity()).getGuide());
    }

    /**
     * Redraws the last known fix at once instead of waiting for a new one, then registers a
     * listener that forwards later fixes; onPause clears it by passing null.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded(false);
        setUpOrientationIfNeeded();
        if(LocationHelper.get().getLastLocation()!=null){
            updateUserMarker(LocationHelper.get().getLastLocation());
            onLocationChanged(LocationHelper.get().getLastLocation());
        }
        LocationHelper.get().setListener(new LocationHelper.JecoLocationListener(){
            @Override
            public void onLocationChanged(Location location) {
                GuideMapFragment.this.onLocationChanged(location);
            }
        });
    };

    @Override
    public void onPause() {
        super.onPause();
        // onResume enables the sensor and sets the listener again.
        if(mOrientationHelper!=null) mOrientationHelper.disable();
        LocationHelper.get().setListener(null);
    }

    /**
     * Creates the helper only once but sets a new listener on every call. The listener rotates the
     * map only while the view exists and the compass button is selected. The sensor is enabled
     * only while the fragment is visible, matching onHiddenChanged.
     */
    protected void setUpOrientationIfNeeded(){
        if(mOrientationHelper==null){
            mOrientationHelper = new OrientationHelper(getActivity());
        }
        mOrientationHelper.setOrientationListener(new OrientationHelper.OrientationChangedListener(){
            @Override
            public void onOrientationChanged(float degrees) {
                if(getView()!=null && getView().findViewById(R.id.compass_imagebutton).isSelected()) mMap.rotate(degrees);
            }
        });
        if(!isHidden()) mOrientationHelper.enable();
    }

    /**
     * Once mMap is set, later calls with false return at once. The markers manager, the listeners
     * and the layout are therefore set up only on a call where getMap() is non-null.
     */
    protected void setUpMapIfNeeded(boolean forceRefresh) {
        if (mMap == null || forceRefresh) {
            mMap = (JecoMap) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_fragment);
            if (mMap.getMap() != null) {
                mMarkersManager = new MarkersManager(mMap.getMap());
                mMap.setMarkersManager(mMarkersManager);
                // Each zoom change re-clusters the current set against the shared manager and
                // recomputes the scale label for the new zoom.
                mMap.setOnZoomListener(new AndroidMap.OnZoomListener() {
                    @Override
                    public void onZoomChanged(float zoom) {
                        Log.d(TAG, "zoom changed " + zoom);
                        if(mMarkers!=null){
                            mMarkers.clusterize(getActivity(), mMap.getMarkersManager());
                        }
                        updateScale();
                    }
                });
                // Only JecoPointMarker balloons open the detail screen, so the user marker is
                // ignored; the activity's snapshot and the point go along as extras.
                mMap.setOnBalloonClickListener(new AndroidMap.OnBalloonClickListener() {
                    @Override
                    public void onBalloonClick(MapMarker marker) {
                        if (marker instanceof JecoPointMarker) {
                            JecoPointMarker guideMarker = (JecoPointMarker) marker;
                            Intent intent = new Intent(getActivity(), PoiDetailActivity.class);
                            intent.putExtra("Extra_Snapshot", ((GuideActivity)GuideMapFragment.this.getActivity()).getSnapshot());
                            intent.putExtra("Extra_Poi", guideMarker.getJecoPoint());
                            startActivity(intent);
                        }
                    }
                });
                setupMapLayout();
            }
        }    
    }

    /**
     * Index 1 gives satellite, 2 hybrid, 3 terrain, and any other value, including 0, gives the
     * normal map.
     */
    protected void setupMapLayout() {
        if(mMap!=null && mMap.getMap()!=null){
            switch (prefs.getMapLayout()) {
                case 1:
                    mMap.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    mMap.getMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 3:
                    mMap.getMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;

                default:
                    mMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
            }
        }
    }

    /**
     * Does nothing when the map is not ready or the guide is null. Otherwise it drops every
     * marker, starts a new set with the central point in the center drawable, keeps only points on
     * visible levels, and moves the camera to the central point without a balloon.
     */
    protected void showGuideOnMap(Guide guide) {
        if (mMap.getMap() != null && guide != null) {
            Log.d(TAG, "hidden list " + LevelHelper.getHiddenLevels(guide.getId()).size());
            mMarkersManager.clear();
            // The user marker went with the others: the next fix adds it again.
            mUserMarker = null;

            // Replacing mMarkers here stops a load still running for the previous guide from
            // drawing its set, through the identity check in loadMarkers.
            mMarkers = new JecoPointClusteredMarkers(mMap.getMap(), getResources());

            mMarkers.addItem(new JecoPointMarker(getActivity(), guide.getCentralPoint(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.poi_center_marker)));

            List<JecoPoint> pointsToAdd = new ArrayList<JecoPoint>();

            for (JecoPoint point : guide.getPoints()) {
                Log.d(TAG, "point " + point.getId());
                if (!LevelHelper.isLevelHidden(guide.getId(), point.getIdLevel())) {
                    pointsToAdd.add(point);
                }
            }

            // No load or progress dialog runs when every point is hidden: the central point is
            // clustered alone.
            if(!pointsToAdd.isEmpty()) loadMarkers(pointsToAdd, guide);
            else {
                mMarkers.init(getActivity());
                mMarkers.clusterize(getActivity(), mMarkersManager);
            }

            if (guide.getCentralPoint() != null) {
                jumpToJecoPoint(guide.getCentralPoint(), false);
            }
        }    
    }

    /**
     * Shows a progress dialog and then builds one marker per point off the UI thread. The icon
     * comes from the point's own URL, otherwise from its level's URL, otherwise from
     * poi_default_marker. For example, a point with no URL and no level found gets the default
     * drawable.
     */
    protected void loadMarkers(final List<JecoPoint> points, final Guide guide){
        UiThread.run(getActivity(), new Runnable(){
            @Override
            public void run() {
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
                // Created inside the UiThread runnable, so posts to it run on that same thread.
                final Handler handler = new Handler();
                // Marker icons are fetched on this worker thread and the clustered set is filled
                // here. It is initialised on the UI thread, where the zoom listener clusterizes it.
                // The worker keeps the activity and the set it was started for: the fragment may
                // leave its activity, and showGuideOnMap may replace mMarkers, before it ends.
                final Context context = getActivity();
                final JecoPointClusteredMarkers clustered = mMarkers;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Markers are collected locally and added to the set in one pass only
                        // after every icon has been fetched.
                        List<JecoPointMarker> markers = new ArrayList<JecoPointMarker>();
                        for (JecoPoint point : points) {
                            MarkerDownloader markerDownloader = new MarkerDownloader(context);

                            Bitmap markerIcon = null; 
                            if(point.getMarkerUrl()!=null){
                                String markerUrl = point.getMarkerUrl();
                                markerIcon = markerDownloader.getMarkerIcon(markerUrl);
                            } else {
                                Level level = LevelHelper.getLevel(point, guide);
                                if(level!=null){
                                    String markerUrl = level.getMarkerUrl();
                                    markerIcon = markerDownloader.getMarkerIcon(markerUrl);
                                }
                            }
                            
                            if(markerIcon==null){
                                markers.add(new JecoPointMarker(context, point,
                                        BitmapFactory.decodeResource(context.getResources(), R.drawable.poi_default_marker)));
                            } else {
                                markers.add(new JecoPointMarker(context, point, markerIcon));
                            }
                            
                            Log.d(TAG, "point: " + point);
                        }
                        for (JecoPointMarker marker : markers) {
                            clustered.addItem(marker);
                        }
                        // Drawing and dismissing the dialog go back to the handler's thread,
                        // because the map and the dialog are touched there.
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                // A set that a later showGuideOnMap has replaced is not drawn.
                                if (clustered == mMarkers) {
                                    mMarkers.init(context);
                                    mMarkers.clusterize(context, mMarkersManager);
                                }
                                // Dismissed even when the set was replaced, so the dialog never
                                // outlives its load.
                                dialog.dismiss();
                            }
                        });
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Linear search of every drawn marker, comparing ids with ==; returns the first match or null.
     */
    protected MapMarker findJecoMarker(JecoPoint point){
        for(MapMarker marker : mMarkersManager.getMapMarkers()){
            if(marker.getId()==point.getId()) return marker;
        }
        return null;
    }
    /**
     * Zooms to the point at its stored zoom plus three. The balloon opens only when a drawn marker
     * with the point's id exists and allows a balloon.
     */
    public void jumpToJecoPoint(JecoPoint point, boolean showBubble) {
        if (point != null) {
            mMap.zoomToLatLng(new LatLng(point.getLatitude(), point.getLongitude()), convertZoom(point.getZoom()));
            if(showBubble) {
                MapMarker jecoMarker = findJecoMarker(point);
                if(jecoMarker!=null && jecoMarker.showBalloon()) jecoMarker.getMarker().showInfoWindow();
            }
        }
    }

    /**
     * Shifts the point's stored zoom into the map's zoom range; for example 12 becomes 15.
     */
    private int convertZoom(int zoom) {
        return zoom + 3;
    }

    /**
     * Recenters without changing the zoom and without animation.
     */
    protected void jumpTo(Location location) {
        LatLng p = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.getMap().moveCamera(CameraUpdateFactory.newLatLng(p));
    }

    /**
     * Kilometres per pixel at zoom z are 40000 / (256 · 2^z). At zoom 10 that gives 40000 / 262144
     * ≈ 0.1526, so a label 100 dp wide reads "15.26 km". Unit 1 converts the figure to miles.
     * Before layout the label width is 0, which gives "0.00".
     */
    @SuppressLint("DefaultLocale")
    public void updateScale() {
        double EARTH_PERIMETER = 40000;
        double TILE_SIZE_PIXEL = 256;
        double zoom = mMap.getMap().getCameraPosition().zoom;
        double kmpp= EARTH_PERIMETER/(TILE_SIZE_PIXEL * Math.pow(2, zoom));

        TextView scaleTextView = (TextView) getView().findViewById(R.id.scale_textview);

        double labelWidthPx = scaleTextView.getWidth();

        double labelWidthDp = MathUtils.convertPixelsToDp(getActivity(), (int)labelWidthPx);
        String formatted;
        if(prefs.getUnit()==1) formatted = String.format("%.2f mi", UnitsHelper.convertToMiles((float)(labelWidthDp*kmpp)));
        else formatted = String.format("%.2f km", labelWidthDp*kmpp);
        scaleTextView.setText(formatted); 
    }


    /**
     * Fixes are ignored while the fragment is hidden or the map is not ready.
     */
    public void onLocationChanged(Location location) {
        if(!isHidden() && mMap.getMap()!=null){
            updateUserMarker(location);
            updateSignalStrength(location);
        }
    }
    /**
     * The first fix creates the marker and adds it to the manager; later fixes only move it. A
     * null location is ignored.
     */
    public void updateUserMarker(Location location) {
        if(location!=null){
            if(mUserMarker==null){
                mUserMarker = new UserMarker(getActivity(), location);
                mMarkersManager.addMarker(mUserMarker);
            } else {
                mUserMarker.updatePosition(location);
            }
        }
    }
    /**
     * Accuracy is in metres, and Location reports 0 when it has none. 0 gives ic_gps_0, 30 or more
     * gives ic_gps_1, 10 up to 30 gives ic_gps_2, and under 10 gives ic_gps_3; for example 25 m
     * shows ic_gps_2.
     */
    public void updateSignalStrength(Location location) {
        double accuracy = location.getAccuracy();
        Log.d(TAG, "accuracy "+accuracy);
        if(accuracy==0.0) ((ImageView)getView().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_0);
        else if(accuracy>=30.0) ((ImageView)getView().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_1);
        else if(accuracy>=10.0) ((ImageView)getView().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_2);
        else ((ImageView)getView().findViewById(R.id.gps_imageview)).setImageResource(R.drawable.ic_gps_3);
    }

    /**
     * Rebuilds every marker from the activity's current guide and reads the hidden levels again.
     */
    public void updateMap() {
        showGuideOnMap(((GuideActivity)getActivity()).getGuide());
    }

    /**
     * Removes the nested map fragment so it is not left behind with the torn-down view. Any
     * exception from the commit is dropped so the teardown goes on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Fragment f = getFragmentManager().findFragmentById(R.id.map_fragment);
        if (f != null) {
            try{
                getFragmentManager().beginTransaction().remove(f).commit();
            } catch(Exception e){
            }
        }
        // The static view would keep this activity reachable after it is gone.
        view = null;
    }
}
