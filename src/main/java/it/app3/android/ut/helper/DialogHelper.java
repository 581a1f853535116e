/*
 * Builds and immediately shows alert, progress and list dialogs, and returns the dialog so the
 * caller can dismiss or update it. The alert and list variants first ask cannotShow and return
 * null instead of showing on a missing or finishing activity, so their callers must handle null.
 * The two progress variants have no such check and always build a dialog. Button clicks and list
 * taps go straight to the caller's listener.
 */
package it.app3.android.ut.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.app3.android.ut.R;
import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.AbstractModel;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

/**
 * Ready-made dialogs, shown at once. Call on the UI thread.
 */
public class DialogHelper {

	/**
	 * T ties the callback to the adapter's model type, so the cast made in showListDialog hands
	 * back the matching dto type.
	 */
	public interface OnListItemSelectedlistener<T extends AbstractModel> {
		public void onSelected(AbstractDto<T> dto);
	}

	/**
	 * A late callback may pass a detached fragment's null activity or a finishing one.
	 */
	private static boolean cannotShow(Context ctx) {
		// Only an Activity can be finishing; any other non-null context, such as an application
		// context, passes this check.
		return ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing());
	}

	/**
	 * Message with one OK button; not cancelable, so the listener (may be null) always runs.
	 */
	public static AlertDialog showDialog(Context ctx, String message, DialogInterface.OnClickListener listener) {
		if (cannotShow(ctx)) {
			return null;
		}
		return new AlertDialog.Builder(ctx).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ok, listener).show();
	}

	/**
	 * Message with a positive and a negative button, both calling the listener with their
	 * DialogInterface.BUTTON_* as which; not cancelable.
	 */
	public static AlertDialog showDialog(Context ctx, String message, String positiveLabel, String negativeLabel,
			DialogInterface.OnClickListener listener) {
		if (cannotShow(ctx)) {
			return null;
		}
		// One listener serves both buttons, so it tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		return new AlertDialog.Builder(ctx).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveLabel, listener).setNegativeButton(negativeLabel, listener).show();
	}

	/**
	 * Indeterminate, not cancelable: the caller dismisses it.
	 */
	public static ProgressDialog showProgressDialog(Context ctx, String message) {
		// The two booleans ask for an indeterminate spinner that cannot be cancelled. There is no
		// cannotShow guard here, so a null context is not turned into a null return.
		return ProgressDialog.show(ctx, "", message, true, false);
	}

	/**
	 * Horizontal bar from 0 to 100 (setProgress), not cancelable, with a negative button calling the
	 * listener.
	 */
	public static ProgressDialog showPercentDialog(Context ctx, String title, String cancelLabel,
			DialogInterface.OnClickListener listener) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// With a maximum of 100 the caller passes percentages to setProgress, so 37 fills 37
		// percent of the bar.
		dialog.setMax(100);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		// The listener receives BUTTON_NEGATIVE as which, and the framework closes the dialog
		// after the click.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, listener);
		// Style, maximum and button are all set before show, because showing builds the dialog's
		// layout from them.
		dialog.show();
		return dialog;
	}

	/**
	 * The adapter's rows in a list (layout dialog_listview); a tap closes the dialog and hands the
	 * row's dto to the listener.
	 */
	public static <T extends AbstractModel> AlertDialog showListDialog(Context ctx, String title,
			final SimpleDtoAdapter<T, ? extends AbstractDto<T>> adapter, final OnListItemSelectedlistener<T> listener) {
		if (cannotShow(ctx)) {
			return null;
		}
		// There is no parent yet, since the dialog is created afterwards; setView attaches the
		// view.
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_listview, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// The dialog is made with create rather than show, so the reference exists before the
		// click listener captures it.
		final AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setView(view).create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The list closes first, so a listener that opens another dialog or screen starts
				// with it already gone.
				dialog.dismiss();
				// The unchecked cast rests on the adapter's dto type extending AbstractDto<T>;
				// getItem returns the row object at that position.
				listener.onSelected((AbstractDto<T>) adapter.getItem(position));
			}
		});
		dialog.show();
		return dialog;
	}
}
