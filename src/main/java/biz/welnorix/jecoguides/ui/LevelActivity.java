/*
 * Lists the levels of one guide that sit directly under a given parent level. onCreate loads the
 * guide through the DownloadManager using the id, language and preview flag from the intent, then
 * showItems filters the guide's levels by parent id, sorts them with LevelComparator and fills the
 * list adapter with LevelDto rows.
 */
package biz.welnorix.jecoguides.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.dto.LevelDto;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Level;
import biz.welnorix.jecoguides.models.LevelComparator;

import it.app3.android.ut.adapter.SimpleDtoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelActivity extends FragmentActivity {

    protected static final String TAG = LevelActivity.class.getSimpleName();
    
    /**
     * Parent level whose children are listed; if the extra is absent Bundle.getInt returns 0, so
     * levels whose parent id is 0 are shown.
     */
    public static final String EXTRA_ID_PARENT_INT = "Extra_IdParent";
    public static final String EXTRA_GUIDE_LANG_STRING = "Extra_Guide_lang";
    public static final String EXTRA_GUIDE_ID_INT = "Extra_Guide_id_int";
    public static final String EXTRA_GUIDE_IS_PREVIEW_BOOL = "Extra_Guide_is_preview_bool";
    public static final String EXTRA_HIDDEN_LEVELS_ARRAY = "Extra_Hidden_Levels_Array";
    
    private int idParent;
    private Guide guide;
    
    private SimpleDtoAdapter<Level, LevelDto> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to load, so the activity finishes without setting a
        // layout.
        if (extras != null) {
            int idGuide = extras.getInt(EXTRA_GUIDE_ID_INT);
            boolean preview = extras.getBoolean(EXTRA_GUIDE_IS_PREVIEW_BOOL);
            String lang = extras.getString(EXTRA_GUIDE_LANG_STRING);
            
            // The guide is loaded before the adapter is built because showItems reads its levels
            // straight away.
            guide = JecoApp.getDM(this).loadGuide(idGuide, lang, preview);
            
            idParent = extras.getInt(EXTRA_ID_PARENT_INT);

            setContentView(R.layout.level_activity);
            
            adapter = new SimpleDtoAdapter<Level, LevelDto>(this);
            
            ListView levelsListView = (ListView) findViewById(R.id.level_list_listview);
            levelsListView.setAdapter(adapter);
            
            showItems();
            
            ((TextView) findViewById(R.id.actionbar_title_category_level_textview)).setText(R.string.levels);
            findViewById(R.id.actionbar_title_category_level_textview).setVisibility(View.VISIBLE); 
            findViewById(R.id.actionbar_logo_imageview).setVisibility(View.GONE);
        } else {
            finish();
        }
    }
    
    private void showItems() {
        List<Level> filteredLevels = new ArrayList<Level>();
        for (Level level : guide.getLevels()) {
            if(level.getIdParent() == idParent) {
                filteredLevels.add(level);
            }
        }
        // Sorting comes after filtering, so only this parent's children are ordered by
        // LevelComparator.
        Collections.sort(filteredLevels, new LevelComparator());
        
        // Clearing first means a second call replaces the rows instead of appending them; each
        // LevelDto is given the guide along with its level.
        adapter.clear();
        for (Level level : filteredLevels) {
            LevelDto lDto = new LevelDto(level, guide);
            adapter.add(lDto);
        }
        
        adapter.notifyDataSetChanged();
    }
}
