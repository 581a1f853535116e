/*
 * Lists the current guide's points, minus those on hidden levels, sorted by JecoPointComparator
 * against the last known location. The list is rebuilt in onResume and each time the fragment is
 * shown, so level changes made elsewhere take effect. Tapping a row opens PoiDetailActivity for a
 * result. A RESULT_SHOW_POINT_ON_MAP reply passes the returned point to the activity, which zooms
 * the map to it.
 */
package biz.welnorix.jecoguides.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.dto.JecoPointDto;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.JecoPointComparator;
import biz.welnorix.jecoguides.models.Level;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.log.Log;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GuidePoiFragment extends Fragment {
    
    protected static final String TAG = GuidePoiFragment.class.getSimpleName();
    
    private SimpleDtoAdapter<JecoPoint,JecoPointDto> adapter;
    /**
     * Read once in onViewCreated; while it is still null, applyFilteredList does nothing.
     */
    private Guide guide; 
    private SimpleDtoAdapter.OnClickListener onClickPoiListener;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_poi_fragment, null);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	guide = ((GuideActivity)getActivity()).getGuide();
    	// Shared by every row; it starts the detail screen for a result so that onActivityResult
    	// receives the show-on-map reply.
    	onClickPoiListener = new SimpleDtoAdapter.OnClickListener() {
            @Override
            public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?,?> adapter, View clickedView) {
            	Intent intent = new Intent(getActivity(), PoiDetailActivity.class);
                intent.putExtra("Extra_Snapshot", ((GuideActivity)GuidePoiFragment.this.getActivity()).getSnapshot());
                JecoPointDto jecoPointDto = (JecoPointDto) dto;
                intent.putExtra("Extra_Poi", jecoPointDto.getItem());
                startActivityForResult(intent, 0);
            }
        };
        adapter = new SimpleDtoAdapter<JecoPoint,JecoPointDto>(getActivity());
        ((ListView) view.findViewById(R.id.poi_list_listview)).setAdapter(adapter);
    }
    
    /**
     * Sets up the same action bar as the map screen, except that the left button deselects the
     * list icon. It then refilters, so hidden levels picked in the layers manager apply at once.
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
                    getActivity().findViewById(R.id.icon_list_button).setSelected(false);
                }
            });
            actionBar.createRightButton(getString(R.string.livelli), new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((GuideActivity)getActivity()).showLayersManager();
                }
            });
            if(guide!=null){
                applyFilteredList();
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        applyFilteredList();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Data: " + data);
        // Acts only when the result code matches and the extras carry Extra_Poi; any other reply
        // is logged and ignored.
        if(resultCode==PoiDetailActivity.RESULT_SHOW_POINT_ON_MAP && data!=null){
            Bundle extras = data.getExtras();
            if(extras!=null && extras.containsKey("Extra_Poi")){
                JecoPoint poi = (JecoPoint) extras.get("Extra_Poi");
                ((GuideActivity)getActivity()).zoomToJecoPoint(poi);
            }
        }
    }

    /**
     * Hidden levels come keyed by level id, and a point is kept when its level id has no key,
     * meaning indexOfKey is negative. The kept points are sorted against the last known location,
     * then the adapter is cleared and refilled with one dto per point.
     */
    private void applyFilteredList() {
        if(guide!=null){
            List<JecoPoint> list = new ArrayList<JecoPoint>();
            SparseArray<Level> hiddenLevels = LevelHelper.getHiddenLevels(guide.getId());
            for(JecoPoint poi : guide.getPoints()){
                if(hiddenLevels.indexOfKey(poi.getIdLevel())<0) list.add(poi);
            }
            
            Collections.sort(list, new JecoPointComparator(LocationHelper.get().getLastLocation()));
            
            adapter.clear();
            for(JecoPoint poi : list){
            	JecoPointDto dto = new JecoPointDto(getActivity(),poi,guide,onClickPoiListener);
            	adapter.add(dto);
            }
            // The change notice is posted to the view's message queue, so the list redraws after
            // this call returns rather than during it.
            getView().post(new Runnable() {
                @Override
                public void run() {
                	adapter.notifyDataSetChanged();
                }
            });
        }
    }
    
}
