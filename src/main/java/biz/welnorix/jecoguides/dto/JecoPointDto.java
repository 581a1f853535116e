/*
 * Renders one JecoPoint as a row of a list grouped by point type, where consecutive points of the
 * same type form a section with a title header and a footer. fillView asks isHeader and isFooter,
 * which compare this row's type with its neighbours in the adapter. From their answers it chooses
 * the background shape and which of the header and footer labels to show. It then fills the title,
 * a distance or route-count line and a marker image. The distance uses the last location known to
 * LocationHelper and the unit preference read at construction, and taps on the row background go
 * to the supplied listener.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LevelHelper;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.UnitsHelper;
import biz.welnorix.jecoguides.models.Guide;
import biz.welnorix.jecoguides.models.JecoPoint;
import biz.welnorix.jecoguides.models.Level;

import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

import java.util.Locale;

public class JecoPointDto extends AbstractDto<JecoPoint> {

	private static final long serialVersionUID = 3155296711032283784L;
	protected final static String TAG = JecoPointDto.class.getSimpleName();

	private final SimpleDtoAdapter.OnClickListener listener;

	/**
	 * Created once per row in the constructor; only the distance unit is read from it.
	 */
	private final JecoPreferences prefs;

	/**
	 * Used to look up the point's level when the point has no marker of its own.
	 */
	private final Guide guide;

	public JecoPointDto(Context ctx, final JecoPoint item, final Guide guide, final SimpleDtoAdapter.OnClickListener listener) {
		super(item);

		prefs = new JecoPreferences(ctx);
		
		this.listener = listener;
		this.guide = guide;
	}

	@Override
	public int getId() {
		return getItem().getId();
	}

	@Override
	public View createView(Context ctx, SimpleDtoAdapter<JecoPoint, AbstractDto<JecoPoint>> adapter) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.poi_dto, null);
	}

	@Override
	public void fillView(Context context, View view, final SimpleDtoAdapter<JecoPoint, AbstractDto<JecoPoint>> adapter) {

		final JecoPoint poi = getItem();

		String distStr = "";
		Location currentPosition = LocationHelper.get().getLastLocation();

		View backgroundView = view.findViewById(R.id.poidto_base_layout);
		TextView header = (TextView) view.findViewById(R.id.poidto_header_textview);
		TextView footer = (TextView) view.findViewById(R.id.poidto_footer_textview);
		// Both labels start hidden so that only rows at the edges of a section show them, whatever
		// the view displayed before.
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
		// Section edges decide the shape. For types [POINT, POINT, ROUTE], row 0 is only a header
		// (top shape with title) and row 1 is only a footer (bottom shape). Row 2 is both, so it
		// gets the single shape with both header and footer showing.
		if (isHeader(adapter)) {
			if (isFooter(adapter)) {
				backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_single);
				footer.setVisibility(View.VISIBLE);
			} else {
				backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_top);
			}
			header.setText(getSectionTitle(context, poi.getType()));
			header.setVisibility(View.VISIBLE);
		} else if (isFooter(adapter)) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_bottom);
			footer.setVisibility(View.VISIBLE);
		} else {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_button_middle);
		}

		//setting title
		((TextView) view.findViewById(R.id.poidto_title_textview)).setText(poi.getTitle());
		
		// setting distance if it's a poi or n. route points
		if(poi.getType() == JecoPoint.TYPE_POINT){
			// With no known position the distance text stays empty.
			if (currentPosition != null) {
				Float dist = currentPosition.distanceTo(poi.getLocation());
					if(prefs.getUnit() == 1){ // MILES
						// The converted value is truncated to a whole number before being divided
						// by 1000, whereas the km branch divides the raw float.
						dist = (float) (int) UnitsHelper.convertToMiles(dist);
						distStr = String.format(Locale.getDefault(),context.getString(R.string.distance_float),
								dist/1000) + "mi";
					}else{
						// Location.distanceTo returns metres, so 2500 m passes 2.5 to the
						// distance_float pattern before "km" is appended.
						distStr = String.format(Locale.getDefault(), context.getString(R.string.distance_float), dist/1000) + "km";
					}
			}
		}else{
			// Every type other than a point shows the number of its route points instead of a
			// distance.
			distStr = String.format(Locale.getDefault(), context.getString(R.string.number_of_route_points), poi.getRoutes().size());
		}
		((TextView) view.findViewById(R.id.poidto_other_data_textview)).setText(distStr);

		backgroundView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				listener.onClick(JecoPointDto.this, adapter, v);
			}
		});
		
		// setting image
		if(poi.getMarkerPath() != null){
			ImageHelper.using(JecoApp.getBFC())
			.maxSize(512*1024)
			.load(poi.getMarkerPath())
			.with(JecoApp.getMarkersConfig())
			.placeholder(R.drawable.placeholder)
			.into((ImageView) view.findViewById(R.id.poidto_imageview));
		}else{
			// Without its own marker the point falls back to its level's marker. If no level is
			// found, the image view is cleared.
			final Level level = LevelHelper.getLevel(poi, guide);
			if(level != null){
				ImageHelper.using(JecoApp.getBFC())
				.maxSize(512*1024)
				.load(level.getMarkerPath())
				.with(JecoApp.getMarkersConfig())
				.placeholder(R.drawable.placeholder)
				.into((ImageView) view.findViewById(R.id.poidto_imageview));
			}else{
				((ImageView) view.findViewById(R.id.poidto_imageview)).setImageDrawable(null);
			}
		}

	}

	/**
	 * Returns true when this row starts a run of one type: it is the first row, or the row before
	 * it is missing or of a different type. The position comes from indexOf on the adapter's item
	 * list, so this object must be in that list.
	 */
	private boolean isHeader(SimpleDtoAdapter<JecoPoint, AbstractDto<JecoPoint>> adapter) {
		boolean ret = false;

		int pos = adapter.getItems().indexOf(this);
		if (pos == 0) { // first is always a header
			ret = true;
		} else {
			JecoPointDto prevPoi = (JecoPointDto) adapter.getItem(pos - 1);
			if (prevPoi == null || prevPoi.getItem().getType() != getItem().getType()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Mirrors isHeader: returns true for the last row, or when the next row is missing or of
	 * another type.
	 */
	private boolean isFooter(SimpleDtoAdapter<JecoPoint, AbstractDto<JecoPoint>> adapter) {
		boolean ret = false;

		int pos = adapter.getItems().indexOf(this);
		if (pos == adapter.getCount() - 1) { //last is always a footer
			ret = true;
		} else {
			JecoPointDto nextPoi = (JecoPointDto) adapter.getItem(pos + 1);
			if (nextPoi == null || nextPoi.getItem().getType() != getItem().getType()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Maps a point type to its section title string; any other type yields an empty title.
	 */
	private String getSectionTitle(Context ctx, int type) {
		String title = "";

		switch (type) {
			case JecoPoint.TYPE_POINT:
				title = ctx.getString(R.string.punti_di_interesse);
				break;
			case JecoPoint.TYPE_ROUTE:
				title = ctx.getString(R.string.tracciati);
				break;
			case JecoPoint.TYPE_AREA:
				title = ctx.getString(R.string.aree);
				break;
		}

		return title;
	}

}
