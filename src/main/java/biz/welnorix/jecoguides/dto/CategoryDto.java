/*
 * Renders one Level as a list row with a title, a visibility toggle and a background chosen by the
 * row's position in the adapter. The toggle reads and writes the level's hidden flag through
 * LevelHelper, using the guide given to the constructor. A tap anywhere else on the row goes to
 * the supplied click listener together with this object and its adapter.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.Level;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

public class CategoryDto extends AbstractDto<Level> {

	private static final long serialVersionUID = 2032617520211750637L;

	/**
	 * Receives row taps from the handler set in fillView, so it must be non-null by the time a row
	 * is clicked.
	 */
	private final SimpleDtoAdapter.OnClickListener listener;

	private final Guide guide;

	public CategoryDto(final Guide guide, final Level item, final SimpleDtoAdapter.OnClickListener listener) {
		super(item);

		this.guide = guide;
		this.listener = listener;
	}

	@Override
	public int getId() {
		return getItem().getId();
	}

	@Override
	public View createView(final Context ctx, final SimpleDtoAdapter<Level, AbstractDto<Level>> adapter) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.category_dto, null);
	}

	@Override
	public void fillView(Context context, View view, final SimpleDtoAdapter<Level, AbstractDto<Level>> adapter) {

		final Level level = getItem();

		View backgroundView = view.findViewById(R.id.category_base_layout);
		// The background takes one of four shapes by position. A sole row gets the single shape.
		// Otherwise the row whose id matches the adapter's first id gets top, the row matching the
		// last id gets bottom, and the rest get middle. With three rows of ids 4, 7 and 9, the row
		// with id 7 falls through to middle. Because the match is by id, two rows that share an id
		// would both be styled as the first.
		if (adapter.getCount() == 1) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_single);
		} else if (adapter.getItemId(0) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_top);
		} else if (adapter.getItemId(adapter.getCount() - 1) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_bottom);
		} else {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_middle);
		}

		((TextView) view.findViewById(R.id.category_title_textview)).setText(level.getName());

		final ToggleButton catToggleButton = (ToggleButton) view.findViewById(R.id.category_togglebutton);
		// Checked means visible, so the stored hidden flag is inverted.
		catToggleButton.setChecked(!LevelHelper.isLevelHidden(level.getIdGuide(), level.getId()));
		catToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The ToggleButton has already flipped its own checked state when this runs, so
				// the new state is inverted and saved as hidden.
				LevelHelper.setLevelHidden(guide, level, !catToggleButton.isChecked());
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				listener.onClick(CategoryDto.this, adapter, v);
			}
		});
	}

}
