/*
 * Renders one Comment as a list row showing its text, its rating stars and an author-and-date
 * line, over a background chosen by the row's position in the adapter. The row sets no click
 * handling.
 */
package biz.welnorix.jecoguides.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import biz.welnorix.jecoguides.R;
import biz.welnorix.jecoguides.models.Comment;

import it.app3.android.ut.adapter.AbstractDto;
import it.app3.android.ut.adapter.SimpleDtoAdapter;

public class CommentDto extends AbstractDto<Comment>{

	private static final long serialVersionUID = 3965317356421222231L;
	

	public CommentDto(Comment item) {
		super(item);
	}

	@Override
	public int getId() {
		return getItem().getId();
	}

	@Override
	public View createView(Context ctx, SimpleDtoAdapter<Comment, AbstractDto<Comment>> adapter) {
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		return inflater.inflate(R.layout.comment_dto, null);
	}

	@Override
	public void fillView(Context context, View view, SimpleDtoAdapter<Comment, AbstractDto<Comment>> adapter) {
		Comment comment = getItem();

		View backgroundView = view.findViewById(R.id.comment_base_layout);
		// This is the same positional rule as the other row types, but with the plain cell
		// drawables. A lone row gets the full cell, the row whose id equals the first item's id
		// gets top, the one equal to the last item's id gets bottom, and the others get middle.
		if (adapter.getCount() == 1) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_nor);
		} else if (adapter.getItemId(0) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_top_nor);
		} else if (adapter.getItemId(adapter.getCount() - 1) == getId()) {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_bottom_nor);
		} else {
			backgroundView.setBackgroundResource(R.drawable.tableviewcell_middle_nor);
		}

		((TextView) view.findViewById(R.id.comment_text_textview)).setText(comment.getText());
		((RatingBar) view.findViewById(R.id.comment_ratingbar)).setRating(comment.getRating());
		// The comment_author_and_date resource is a format pattern that takes the author name
		// first and the formatted date second.
		String author = String.format(context.getString(R.string.comment_author_and_date), comment.getAuthorName(), comment.getFormattedDate());
		((TextView) view.findViewById(R.id.comment_author_textview)).setText(author);
	}

}
