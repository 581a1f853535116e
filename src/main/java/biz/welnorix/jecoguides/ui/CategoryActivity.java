/*
 * Lists the root categories of one guide, loaded from the local data manager using the guide id,
 * preview flag and language passed in the intent extras. The list is rebuilt on every resume:
 * levels with parent 0 are sorted with LevelComparator. Tapping a category opens LevelActivity
 * with the same three extras plus the tapped level's id.
 */
package biz.welnorix.jecoguides.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.dto.CategoryDto;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Level;
import biz.welnorix.jecoguides.models.LevelComparator;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryActivity extends FragmentActivity {

	public static final String EXTRA_GUIDE_ID_INT = "Extra_Guide_id_int";
	public static final String EXTRA_GUIDE_IS_PREVIEW_BOOL = "Extra_Guide_is_preview_bool";
	public static final String EXTRA_GUIDE_LANGUAGE = "Extra_Guide_lang";

	protected static final String TAG = CategoryActivity.class.getSimpleName();

	/**
	 * Stays null when the intent has no extras; showItems then shows an empty list.
	 */
	private Guide guide = null;
	private boolean isPreview;
	private String language;
	private SimpleDtoAdapter.OnClickListener listener;

	private final SimpleDtoAdapter<Level, CategoryDto> adapter =
				new SimpleDtoAdapter<Level, CategoryDto>( this );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // check if the activity was initialized with a guide
        final Bundle extras = getIntent().getExtras();

        if ( extras != null ) {
        	// Bundle.getInt returns 0 when the key is missing.
        	final int guideId = extras.getInt(EXTRA_GUIDE_ID_INT);

        	isPreview = extras.getBoolean(EXTRA_GUIDE_IS_PREVIEW_BOOL);
        	language = extras.getString(EXTRA_GUIDE_LANGUAGE);

        	// Loaded once here; showItems and the click listener both reuse this guide.
        	guide = JecoApp.getDM( this ).loadGuide( guideId, language, isPreview );
        }

    	setContentView( R.layout.category_activity );

    	// The tapped level's id is passed as "Extra_IdParent"; guide, preview flag and language go
    	// under the same keys used here.
    	listener = new SimpleDtoAdapter.OnClickListener() {

	    	@Override
	    	public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View clickedView) {
    			Intent intent = new Intent( CategoryActivity.this, LevelActivity.class );
    			intent.putExtra( EXTRA_GUIDE_ID_INT, guide.getId() );
    			intent.putExtra( EXTRA_GUIDE_IS_PREVIEW_BOOL, isPreview );
    			intent.putExtra( EXTRA_GUIDE_LANGUAGE, language );
    			intent.putExtra( "Extra_IdParent", ((CategoryDto) dto).getItem().getId() );
    			startActivity( intent );
		    }
	    };

         ( (ListView) findViewById( R.id.category_list_listview ) ).setAdapter( adapter );
         ( (TextView) findViewById( R.id.actionbar_title_category_level_textview ) ).setText( R.string.categorie );
         // The action bar shows the category title in place of the logo.
         findViewById( R.id.actionbar_title_category_level_textview ).setVisibility( View.VISIBLE );
         findViewById( R.id.actionbar_logo_imageview ).setVisibility( View.GONE );
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up changes made while another activity was in front.
        showItems();
    }

    // Mostra i livelli radice della guida, ordinati
    private void showItems() {
    	if ( guide != null ) {
    		List<Level> levels = new ArrayList<Level>();
    		for ( Level level : guide.getLevels() ) {
    			// A parent id of 0 marks a root level, and only root levels are listed.
    			if ( level.getIdParent() == 0 )
    				levels.add( level );
    		}
    		Collections.sort( levels, new LevelComparator() );

    		// Cleared before refilling so that repeated resumes do not duplicate entries.
    		adapter.clear();
            for ( Level level : levels ) {
                CategoryDto dto = new CategoryDto( guide, level, listener );
                adapter.add( dto );
            }

    		adapter.notifyDataSetChanged();
    	}
    }
}
