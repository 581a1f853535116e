/*
 * Maps an attached file to a button icon by MIME type, and opens a downloaded file in whichever
 * installed app handles that type, with an error dialog when none does.
 */
package biz.welnorix.jecoguides.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.Extra;

import it.app3.android.ut.helper.DialogHelper;

import java.io.File;

public class ExtraHelper {

	/**
	 * Icon of an extra button by MIME type: pdf, audio, or the placeholder for anything else.
	 */
	public static int getResourceByExtra(Extra extra) {
		String type = extra.getType();
		if (type.equals("application/pdf")) {
			return R.drawable.ic_extra_pdf;
		} else if (type.startsWith("audio/")) {
			return R.drawable.ic_extra_audio;
		}
		return R.drawable.placeholder;
	}

	/**
	 * Opens the downloaded file in a viewer app chosen by its MIME type. guideId and preview are
	 * not needed, since the caller passes the file itself.
	 */
	public static void showExtra(Activity act, File file, Extra extra, int guideId, boolean preview) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), extra.getType());
			act.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// The dialog shows the PDF error string whatever the file type.
			DialogHelper.showDialog(act, act.getString(R.string.pdf_error), null);
		}
	}

}
