/*
 * Wraps one domain model object so a SimpleDtoAdapter can render it. The adapter asks the DTO to
 * createView when no reusable row fits, and then always calls fillView to bind the model's data
 * onto that row. getViewTag lets rows of different layouts share one list, because the adapter
 * compares it with an Integer tag on a recycled view. The static helpers look up a child by id and
 * do nothing when the child is absent, so one fillView can serve layouts that lack some fields.
 */
package it.app3.android.ut.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

/**
 * This class is used to simplify the linkage between a domain model, 
 * a UI component and a SimpleDtoAdapter
 * 
 */
public abstract class AbstractDto<T extends AbstractModel> implements
		Serializable {

	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = -8778252302183746360L;

	/**
	 * The associated domain model
	 */
	protected T item;
	
	/**
	 * The associated domain model
	 */
	public T getItem(){
		// May return null, since neither the constructor nor setItem checks the argument.
		return item;
	}
	public void setItem(T item) {
		this.item = item;
	}
	
	/**
	 * Constructor
	 * @param item the domain model to associate with this DTO
	 */
	public AbstractDto(T item) {
		this.item = item;
	}
	
	/**
	 * Get the tag to be used in ListView.setTag() - don't forget to implement it!
	 * @return
	 */
	public int getViewTag(){
		// The adapter recreates a recycled view only when that view's Integer tag differs from
		// this value. Returning the same 0 from every DTO type means all recycled rows count as
		// compatible. Subclasses with their own layouts should return distinct values and set the
		// same value as the tag of the views they create.
		return 0;
	}

	/**
	 * Get the id of the dataset
	 * @return
	 */
	public abstract int getId();

	/**
	 * Used in {@link SimpleDtoAdapter#getView(int, android.view.View, android.view.ViewGroup)} -
	 * fill the view with the data contained in this AbstractDto, just like you would
	 * do with an Adapter.
	 * @param context the current context
	 * @param view where to draw the data, should be instantiated beforehand
	 * @param adapter the adapter the view belongs to
	 */
	public abstract void fillView(Context context, View view, SimpleDtoAdapter<T, AbstractDto<T>> adapter);
	
	/**
	 * Used in {@link SimpleDtoAdapter#getView(int, android.view.View, android.view.ViewGroup)} -
	 * create a Layout which will be used to draw the dataset on.
	 * @param context the current context
	 * @param adapter the adapter for which the view has to be created
	 * @return the created view
	 */
	public abstract View createView(Context context, SimpleDtoAdapter<T, AbstractDto<T>> adapter);
	

	// Helper functions, used in here and by the models
	/**
	 * Helper method, sets the string "text" to the TextView with id "resourceId"
	 * @param parent the view containing the TextView
	 * @param resourceId the id of the TextView
	 * @param text the text string to set
	 */
	static protected void fillField(View parent, int resourceId, String text) {
		// The cast assumes the id names a TextView; a missing id yields null and is skipped.
		TextView v = (TextView) parent.findViewById(resourceId);
		if (v != null)
			v.setText(text);
	}
	/**
	 * Helper method, sets the image "imageResourceId" to the ImageView with id "resourceId"
	 * @param parent the view containing the ImageView
	 * @param resourceId the id of the ImageView
	 * @param imageResourceId the resource id of the image do display
	 */
	static protected void fillImage(View parent, int resourceId, int imageResourceId){
		ImageView v = (ImageView) parent.findViewById(resourceId);
		if (v != null)
			v.setImageResource(imageResourceId);
	}
	/**
	 * Helper method to set the visibility of a view which is contained into another one
	 * @param parent the parent view
	 * @param resourceId the id of the view which's visibility has to be set
	 * @param visibility the android:visibility value
	 */
	static protected void setVisibility(View parent, int resourceId, int visibility){
		View v = parent.findViewById(resourceId);
		if(v != null)
			v.setVisibility(visibility);
	}
}
