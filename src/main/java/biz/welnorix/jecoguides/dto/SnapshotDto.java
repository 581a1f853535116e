/*
 * Renders one Snapshot as a guide row in one of two modes fixed at construction. When userSnapshot
 * is true the row shows a version label and a download or update icon; otherwise it shows the
 * price or purchase state. In both modes it shows the organization, title, language flag, distance
 * from the last known location in the preferred unit, average rating and cover thumbnail. Download
 * state is queried through JecoApp.getDM(context), and taps go to the supplied listener.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.JecoPreferences;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.helpers.LocationHelper;
import biz.welnorix.jecoguides.helpers.UnitsHelper;
import biz.welnorix.jecoguides.models.Snapshot;

import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

import java.util.Locale;

public class SnapshotDto extends AbstractDto<Snapshot> {

	private static final long serialVersionUID = -2075005391623713006L;

	private final SimpleDtoAdapter.OnClickListener listener;
	private final JecoPreferences prefs;

	/**
	 * Switches the organization label, the price label's visibility and the status icon between
	 * the two row modes.
	 */
	private final boolean userSnapshot;

	public SnapshotDto(Context ctx, final Snapshot snapshot, final boolean userSnapshot, final SimpleDtoAdapter.OnClickListener listener) {
		super(snapshot);
		this.userSnapshot = userSnapshot;
		this.listener = listener;
		this.prefs = new JecoPreferences(ctx);
	}

	@Override
	public int getId() {
		return getItem().getId();
	}

	@Override
	public View createView(Context ctx, SimpleDtoAdapter<Snapshot, AbstractDto<Snapshot>> adapter) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.snapshot_dto, null);
	}

	@Override
	public void fillView(Context context, View view, final SimpleDtoAdapter<Snapshot, AbstractDto<Snapshot>> adapter) {

		Snapshot snapshot = getItem();
		// When there is no snapshot item the view is left as it was and gets no click handler.
		if (snapshot != null) {
			if (snapshot.getOrganization() != null) {
				if (userSnapshot) {
					// The label is the organization name followed, in brackets, by the version
					// string and the snapshot id. For example, name "Parks" with id 12 gives
					// "Parks (<version> 12)".
					String text = String.format(Locale.getDefault(), "%s (%s %d)", snapshot.getOrganization().getName(), context.getString(R.string.version), snapshot.getId());
					((TextView) view.findViewById(R.id.snapshot_organization_textview)).setText(text);
				} else {
					((TextView) view.findViewById(R.id.snapshot_organization_textview)).setText(snapshot.getOrganization().getName());
				}
			} else {
				((TextView) view.findViewById(R.id.snapshot_organization_textview)).setText("");
			}
			
			if(userSnapshot){
				view.findViewById(R.id.snapshot_price_textview).setVisibility(View.GONE);
			}else{
				TextView priceTextview = (TextView) view.findViewById(R.id.snapshot_price_textview);
				priceTextview.findViewById(R.id.snapshot_price_textview).setVisibility(View.VISIBLE);
				// The price label follows a priority order. Downloaded wins first, then purchased
				// (skipped for guests), then free or the price in euros with two decimals. The
				// label is empty when no price is known.
				if (JecoApp.getDM(context).isGuideDownloaded(snapshot)) {
					priceTextview.setText(context.getString(R.string.downloaded));
				} else if (!JecoApp.isGuest() && snapshot.isPurchased()) {
					priceTextview.setText(context.getString(R.string.purchased));
				} else {
					if (snapshot.getPrice() != null) {
						if(snapshot.getPrice().isFree()){
							priceTextview.setText(context.getString(R.string.gratis));
						}else{
							// String.format without a locale uses the default one, so the decimal
							// separator follows the device; 3.5 may show as "3,50 €".
							priceTextview.setText(String.format("%.2f \u20AC", snapshot.getPrice().getValue()));
						}
					} else {
						priceTextview.setText("");
					}
				}
			}

			final ImageView flagImage = (ImageView) view.findViewById(R.id.snapshot_language_flag);
			// The flag is requested by language code; language "en" loads "/Flag/en_2x.png".
			ImageHelper.using(JecoApp.getBFC()).load("/Flag/" + snapshot.getLanguage() + "_2x.png").with(JecoApp.getFlagNetConfig()).into(flagImage);

			((TextView) view.findViewById(R.id.snapshot_name_textview)).setText(snapshot.getTitle());

			int distance = snapshot.getDistanceCalculated(LocationHelper.get().getLastLocation());
			String distanceStr;
			if(prefs.getUnit() == 1){ // MILE
				// The integer distance is converted and truncated to whole units before it is
				// formatted.
				distance = (int) UnitsHelper.convertToMiles(distance);
				distanceStr = String.format(context.getString(R.string.distance), distance) + "mi";
			}else{
				distanceStr = String.format(context.getString(R.string.distance), distance) + "km";
			}
			((TextView) view.findViewById(R.id.snapshot_distance_textview)).setText(distanceStr);
			
			
			((RatingBar) view.findViewById(R.id.snapshot_rank_bar)).setRating((float) snapshot.getAverageRating());

			// The thumbnail path is built from the cover id: cover 42 gives "/42_thumb.jpg".
			final String imagePath = "/" + Integer.toString(snapshot.getCover()) + "_thumb.jpg";
			ImageHelper.using(JecoApp.getBFC())
			.load(imagePath)
			.maxSize(512*1024)
			.with(JecoApp.getImagesConfig())
			.placeholder(R.drawable.placeholder)
			.into((ImageView) view.findViewById(R.id.snapshot_thumb_imageview));


			// The status icon depends on download state. A guide that is not downloaded shows the
			// download icon, and one that is downloaded but outdated shows the update icon. A
			// downloaded, current guide hides the icon with INVISIBLE, so the row keeps its space.
			if (userSnapshot) {
				ImageView iconImageView = (ImageView) view.findViewById(R.id.snapshot_downloaded_item_imageview);
				if (JecoApp.getDM(context).isGuideDownloaded(snapshot)) {
					if (JecoApp.getDM(context).isSnapshotOutdated(snapshot)) {
						iconImageView.setVisibility(View.VISIBLE);
						iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_item_must_updated));
					} else {
						iconImageView.setVisibility(View.INVISIBLE);
					}
				} else {
					iconImageView.setVisibility(View.VISIBLE);
					iconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_item));
				}
			} else {
				view.findViewById(R.id.snapshot_downloaded_item_imageview).setVisibility(View.INVISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					listener.onClick(SnapshotDto.this, adapter, v);
				}
			});
		}
	}
}
