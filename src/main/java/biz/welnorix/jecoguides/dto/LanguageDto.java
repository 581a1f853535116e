/*
 * Renders one Language as a chooser row showing the language's name and a flag image. The flag is
 * loaded through ImageHelper from the language's 2x icon path with the flag network configuration.
 * The row sets no background or click handling of its own.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.Language;

import it.app3.android.blowfish.image.ImageHelper;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

public class LanguageDto extends AbstractDto<Language> {

	private static final long serialVersionUID = -7320086981590264714L;

	public LanguageDto(Language item) {
		super(item);
	}

	@Override
	public int getId() {
		// Every language row reports id 0, so adapter lookups by id cannot tell languages apart.
		return 0;
	}

	@Override
	public View createView(Context context, final SimpleDtoAdapter<Language, AbstractDto<Language>> adapter) {

		LayoutInflater layoutInflater = LayoutInflater.from(context);

		return layoutInflater.inflate(R.layout.guide_language_chooser, null);
	}

	@Override
	public void fillView(Context context, final View view, final SimpleDtoAdapter<Language, AbstractDto<Language>> adapter) {

		Language language = getItem();

		ImageView flagImageView = (ImageView) view.findViewById(R.id.guide_language_chooser_imageview);
		TextView languageTextView = (TextView) view.findViewById(R.id.guide_language_chooser_textview);
		languageTextView.setText(language.getName());

		// The image listener's callbacks are empty, so load success and failure are both ignored;
		// the view simply shows the placeholder or the loaded flag.
		ImageHelper imgHelper = ImageHelper.using(JecoApp.getBFC())
				.listener(new ImageHelper.ImageListener() {

					public void onImageLoaded() {}

					public void onImageLoadError() {}
				});
		imgHelper.load(language.getIcon2xPath())
				.with(JecoApp.getFlagNetConfig())
				.placeholder(R.drawable.placeholder)
				.into(flagImageView);
	}

}
