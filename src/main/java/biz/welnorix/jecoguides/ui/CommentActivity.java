/*
 * Shows a guide's comments fetched from the server one page at a time. getCommentsFromServer loads
 * the first page by guide id. The footer's onMoreCommentsClick loads the next page using the query
 * string saved from the previous response, and new comments are appended to the adapter. A
 * new-comment button, shown only for downloaded guides, opens RateActivity, and a RESULT_OK return
 * clears the list and reloads it from the start.
 */
package biz.welnorix.jecoguides.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import biz.welnorix.jecoguides.JecoApp;
import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.dto.CommentDto;
import biz.welnorix.jecoguides.models.Comment;
import biz.welnorix.jecoguides.net.api.CommentRequest;
import biz.welnorix.jecoguides.ui.widgets.ActionBar;

import it.app3.android.blowfish.OnErrorListener;
import it.app3.android.blowfish.OnFinishListener;
import it.app3.android.blowfish.exception.BlowFishError;
import it.app3.android.log.Log;
import it.app3.android.ut.adapter.SimpleDtoAdapter;
import it.app3.android.ut.helper.DialogHelper;
import it.app3.android.ut.helper.UiThread;

import java.util.List;

public class CommentActivity extends Activity {

	protected static final String TAG = CommentActivity.class.getSimpleName();

	public static final String EXTRA_GUIDE_LANGUAGE = "Extra_Guide_lang";
	public static final String EXTRA_IDGUIDE_INT = "Extra_IdGuide_Int";
	private int idGuide;
	private String language;

	private SimpleDtoAdapter<Comment, CommentDto> adapter;
	/**
	 * Updated only when a response has pagination; when a response has none the old value stays
	 * and the footer is hidden instead.
	 */
	private String paginationQueryString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.comment_activity );

		final Bundle extras = getIntent().getExtras();

		if ( extras != null ) {
			// Without a guide id the activity closes before any list or request is set up. With no
			// extras at all, idGuide stays 0 and the request is still sent.
			if ( !extras.containsKey( EXTRA_IDGUIDE_INT ) ) {
				finish();
				return;
			}

			idGuide = extras.getInt( EXTRA_IDGUIDE_INT );
			language = extras.getString( EXTRA_GUIDE_LANGUAGE );

			// The new-comment button is added only when isGuideDownloaded reports this guide and
			// language as downloaded.
			if (JecoApp.getDM( this ).isGuideDownloaded( idGuide, language, false ) ) {
				ActionBar actionBar = (ActionBar) findViewById( R.id.actionbar );

				actionBar.createRightButton( getString( R.string.nuovo_commento ), new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						Intent intent = new Intent( CommentActivity.this, RateActivity.class );
						// RateActivity receives only the guide id; its result is handled in
						// onActivityResult.
						intent.putExtra( EXTRA_IDGUIDE_INT, idGuide );

						startActivityForResult( intent, 0 );
					}
				} );
			}
		}

		ListView list = ( (ListView) findViewById( R.id.comment_listview ) );
		adapter = new SimpleDtoAdapter<Comment, CommentDto>( this );

		LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The footer is added before setAdapter, because older Android releases accept footers
		// only before an adapter is set.
		View footer = inflater.inflate( R.layout.more_comments, null, false );
		list.addFooterView( footer );

		list.setAdapter( adapter );

		getCommentsFromServer();
	}

	private void getCommentsFromServer() {
		final ProgressDialog dialog = ProgressDialog.show( CommentActivity.this, "", getString( R.string.please_wait ) );

		final CommentRequest commentRequest = new CommentRequest( idGuide );

		commentRequest.setOnFinishListener( new OnFinishListener<List<Comment>>() {

			@Override
			public void onFinish( List<Comment> list, boolean fromCache ) {
				dialog.dismiss();

				// Results are appended, which is why onActivityResult clears the adapter before
				// reloading.
				for ( Comment comment : list ) {
					adapter.add( new CommentDto( comment ) );
				}

				// SHOW LOAD MORE BUTTON ONLY IF THE REQUEST HAS PAGINATION
				showFooter( commentRequest.hasPagination() );

				if ( commentRequest.hasPagination() ) {
					paginationQueryString = commentRequest.getPagination().getPaginationQueryString();
				}

				// The empty message depends only on this first-page response.
				showEmptyMessage( list.size() == 0 );

				// Here the refresh is posted through UiThread.run, while the page-loading path
				// calls notifyDataSetChanged directly.
				UiThread.run( CommentActivity.this, new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				} );
			}

		} );
		commentRequest.setOnErrorListener( new OnErrorListener() {

			@Override
			public void onError( BlowFishError error ) {
				dialog.dismiss();

				DialogHelper.showDialog( CommentActivity.this, getString( R.string.problemi_di_connessione ), null );
			}

		} );
		JecoApp.getBFC().start( commentRequest );
	}

	private void showFooter( boolean show ) {
		View footer = findViewById( R.id.more_comments );

		if ( show ) {
			Log.d( TAG, "Footer visible" );
			footer.setVisibility( View.VISIBLE );
		} else {
			Log.d( TAG, "Footer NOT visible" );
			footer.setVisibility( View.GONE );
		}
	}

	private void showEmptyMessage( boolean show ) {
		View emptyMessage = findViewById( R.id.comment_none_layout );
		View commentList = findViewById( R.id.comment_listview );

		if ( show ) {
			emptyMessage.setVisibility( View.VISIBLE );
			commentList.setVisibility( View.GONE );
		} else {
			emptyMessage.setVisibility( View.GONE );
			commentList.setVisibility( View.VISIBLE );
		}
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Any RESULT_OK return reloads the list from the first page; requestCode is not checked.
        if ( resultCode == RESULT_OK ) {
        	adapter.clear();
        	getCommentsFromServer();
        }
    }

	public void onMoreCommentsClick( View view ) {
		// Does nothing when no pagination string has been saved yet or it is empty.
		if ( paginationQueryString == null || paginationQueryString.equals( "" ) ) {
			return;
		}

		final ProgressDialog dialog = ProgressDialog.show( CommentActivity.this, "", getString( R.string.please_wait ) );

		// This request is built from the saved query string rather than from the guide id.
		final CommentRequest commentRequest = new CommentRequest( paginationQueryString );

		commentRequest.setOnFinishListener( new OnFinishListener<List<Comment>>() {

			@Override
			public void onFinish( final List<Comment> response, boolean fromCache ) {
				dialog.dismiss();

				// The new page is appended after the comments already shown.
				for ( Comment comment : response ) {
					adapter.add( new CommentDto( comment ) );
				}

				// SHOW LOAD MORE BUTTON ONLY IF THE REQUEST HAS PAGINATION
				showFooter( commentRequest.hasPagination() );

				if ( commentRequest.hasPagination() ) {
					paginationQueryString = commentRequest.getPagination().getPaginationQueryString();
				}

				adapter.notifyDataSetChanged();
			}

		} );
		commentRequest.setOnErrorListener( new OnErrorListener() {

			@Override
			public void onError( BlowFishError error ) {
				dialog.dismiss();

				DialogHelper.showDialog( CommentActivity.this, getString( R.string.problemi_di_connessione ), null );
			}

		} );
		JecoApp.getBFC().start( commentRequest );
	}
}
