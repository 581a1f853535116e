/*
 * Keeps an ordered list of DTOs and serves them to an Android list view as a BaseAdapter, handing
 * row creation and binding to each DTO. Row positions index straight into the list, and item ids
 * come from each DTO's getId. The list-changing methods do not notify observers themselves, so
 * callers must call notifyDataSetChanged after changing items, or postNotifyDataSetChanged from a
 * worker thread. Binding the last row fires the end-reached listener, and DTO rows report clicks
 * back through performClick to the single click listener.
 */
package it.app3.android.ut.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.app3.android.ut.helper.UiThread;

import java.util.ArrayList;

/**
 * Class used to bind data to an user interface
 * To use an SimpleDto-based Adapter, just create one element deriving from <code>AbstractDto</code>
 * and use <code>#fillView</code> to create an interface for that element. Not so difficult, is it?
 * The implementation if <code>#fillView</code> should be pretty much identical to the
 * <code>#getView()</code> implementation of a base Adapter.
 * 
 * @param <T> The logic representation of the item
 * @param <TDto> The dataset which will be bound to the Adapter, this will be returned by <code>getItem()</code>
 * 
 */
public class SimpleDtoAdapter<T extends AbstractModel, TDto extends AbstractDto<T>> extends BaseAdapter {
	
	/**
	 * The context
	 */
	protected final Context context;
	/**
	 * The list of Dtos linked to this adapter. These will be used to draw the user interface.
	 */
	protected final ArrayList<TDto> items;

	/**
	 * Edit mode, used for display logic
	 */
	protected boolean editMode;
	
	public boolean isEditMode() {
		return editMode;
	}
	public void setEditMode(boolean editMode) {
		if(this.editMode != editMode){
			this.editMode = editMode;
			// The set is invalidated rather than changed, so the view rebuilds its rows for the
			// new mode; setting the same value again does nothing.
			notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Constructor
	 * @param context 
	 */
	public SimpleDtoAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<TDto>();
	}	

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The DTO's int id is widened to long; a position outside 0..count-1 throws
		// IndexOutOfBoundsException.
		return items.get(position).getId();
	}

	/**
	 * Add an item to the user interface
	 * @param item 
	 */
	public void add(TDto item){
		items.add(item);
	}
	/**
	 * Insert an item to the user interface, at the given position
	 * @param item
	 * @param index
	 */
	public void insert(TDto item, int index){
		items.add(index, item);
	}
	
	/**
	 * Remove an item from the user interface
	 * @param item 
	 */
	public void remove(TDto item){
		// Uses equals on the DTO, so only the first matching element is removed.
		items.remove(item);
	}
	/**
	 * Remove all elements from the user interface
	 */
	public void clear(){
		items.clear();
	}
	
	/**
	 * Get the dataset with the given id
	 * @param id
	 * @return
	 */
	public TDto getItemById(int id) {
    	// Linear scan that returns the first DTO whose id matches. With duplicate ids the later
    	// ones are unreachable here, and a missing id returns null.
    	for(int i = 0; i < getCount(); i++){
    		if(items.get(i).getId() == id) {
    			return items.get(i);
    		}
    	}    	
		return null;
	}	
	/**
	 * Remove the dataset with the given id
	 * @param id
	 */
	public void removeItemById(int id) {
		TDto item = getItemById(id);
		if(item != null){
			items.remove(item);
		}
	}
	
	/**
	 * Get the list of Dtos linked to this view
	 * @return
	 */
	public ArrayList<TDto> getItems() {
		// Returns a new list, so callers can change it without touching the adapter's own list,
		// though the DTOs inside are shared.
		ArrayList<TDto> list = new ArrayList<TDto>();
    	for(int i = 0; i < items.size(); i++){
			list.add(items.get(i));
    	}
		return list;
	}	
	public ArrayList<T> getModels() {
		ArrayList<T> list = new ArrayList<T>();
    	for(int i = 0; i < items.size(); i++){
			list.add(items.get(i).getItem());
    	}
		return list;
	}	

	/**
	 * The casts let DTO callbacks take the adapter as SimpleDtoAdapter<T, AbstractDto<T>>;
	 * generics are erased, so they never fail at run time.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        TDto listItem = items.get(position);
        
		if (convertView == null) {
			convertView = listItem.createView(context, (SimpleDtoAdapter<T, AbstractDto<T>>) this);
		}
		else if(convertView.getTag() instanceof Integer){
			int tag = (Integer) convertView.getTag();
			if(tag != listItem.getViewTag()){
				convertView = listItem.createView(context, (SimpleDtoAdapter<T, AbstractDto<T>>) this);
			}
		}		
		listItem.fillView(context, convertView, (SimpleDtoAdapter<T, AbstractDto<T>>) this);
		
		// Fires every time the last row is bound, including rebinds and scrolling back to it, so
		// the listener can be called more than once for the same end.
		if(position == getCount()-1 && endReachedListener != null){
			endReachedListener.onEndReached();
		}
		
		return convertView;
	}	

	
	public interface OnEndReachedListener {
		public void onEndReached();
	}	
	protected OnEndReachedListener endReachedListener;
	/**
	 * Set a listener to be notified when the end of the list has been reached.
	 * Can be used to add infinite scroll feature (load more items at the end of
	 * the list).
	 * @param listener
	 */
	public void setOnEndReachedListener(OnEndReachedListener listener){
		this.endReachedListener = listener;
	}	

	/**
	 * Click event listener
	 */
	public interface OnClickListener {
		public void onClick(AbstractDto<?> dto, SimpleDtoAdapter<?, ?> adapter, View view);
	}
	protected OnClickListener clickListener;
	/**
	 * Set the click listener
	 * @param listener
	 */
	public void setOnClickListener(OnClickListener listener){
		this.clickListener = listener;
	}
	
	/**
	 * To be called by items which have click events
	 * @param dto
	 * @param view the clicked view
	 */
	public void performClick(AbstractDto<?> dto, View view){
		if(clickListener != null){
			clickListener.onClick(dto, this, view);
		}
	}	
	
	/**
	 * Notify the data set changed on UI thread
	 * @param act : current activity
	 */
	public void postNotifyDataSetChanged(Activity act){
		// Runs notifyDataSetChanged through UiThread with the given activity, for callers on a
		// worker thread.
		UiThread.run(act, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}	

}
