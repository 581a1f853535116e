/*
 * Renders one Level as a row with its name, a checkbox for whether the level is shown and its
 * marker image, over a background chosen by position in the adapter. Both the checkbox and the
 * title text change the level's hidden flag through LevelHelper, using the guide given at
 * construction. No row taps are forwarded to a listener.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Level;

import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.log.Log;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

public class LevelDto extends AbstractDto<Level> {

	private static final long serialVersionUID = 2032617520211750637L;
	private final static String TAG = LevelDto.class.getSimpleName();
 /**
  * Passed to LevelHelper.setLevelHidden together with the level whenever the user changes its
  * visibility.
  */
 Guide guide;

	public LevelDto(final Level item, final Guide guide) {
		super(item);
		this.guide = guide;
	}

	@Override
	public int getId() {
		return getItem().getId();
	}

	@Override
	public View createView(final Context ctx, final SimpleDtoAdapter<Level, AbstractDto<Level>> adapter) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.level_dto, null);
	}

	@Override
	public void fillView(Context context, View view, final SimpleDtoAdapter<Level, AbstractDto<Level>> adapter) {

		final Level level = getItem();

		View backgroundView = view.findViewById(R.id.leveldto_base_layout);
		// The background follows the same positional rule as the other row types. A lone row gets
		// the full cell, a row whose id equals the first item's id gets top, one equal to the last
		// item's id gets bottom, and the rest get middle.
		if (adapter.getCount() == 1) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_nor);
		} else if (adapter.getItemId(0) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_top_nor);
		} else if (adapter.getItemId(adapter.getCount() - 1) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_bottom_nor);
		} else {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_middle_nor);
		}

		TextView titleTextView = (TextView) view.findViewById(R.id.level_dto_title_textview);
		titleTextView.setText(level.getName());
		
		final CheckBox levelCheckBox = (CheckBox) view.findViewById(R.id.level_dto_checkbox);
		Log.d(TAG, "level " + level.getId() + " hidden: " + LevelHelper.isLevelHidden(level.getIdGuide(), level.getId()));
		// Checked means visible, so the stored hidden flag is inverted.
		levelCheckBox.setChecked(!LevelHelper.isLevelHidden(level.getIdGuide(), level.getId()));
		
		titleTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the title does not toggle the checkbox by itself. The box is flipped
				// here first and the stored flag then follows the new state, so a title tap acts
				// like a checkbox tap.
				levelCheckBox.setChecked(!levelCheckBox.isChecked());
				LevelHelper.setLevelHidden(guide, level, !levelCheckBox.isChecked());
			}
		});
		
		levelCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The CheckBox has already flipped when this runs, so the new state is inverted
				// and saved as hidden.
				LevelHelper.setLevelHidden(guide, level, !levelCheckBox.isChecked());
				Log.d(TAG, "level " + level.getId() + " hidden: " + LevelHelper.isLevelHidden(level.getIdGuide(), level.getId()));
			}
		});
		
		// setting image
		if(level.getMarkerPath() != null){
			ImageHelper.using(JecoApp.getBFC())
			.maxSize(512*1024)
			.load(level.getMarkerPath())
			.with(JecoApp.getMarkersConfig())
			.placeholder(R.drawable.placeholder)
			.into((ImageView) view.findViewById(R.id.level_dto_imageview));
		}else{
			((ImageView) view.findViewById(R.id.level_dto_imageview)).setImageDrawable(null);
		}
	}
}
