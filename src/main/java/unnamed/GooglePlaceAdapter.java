/*
 * Binds Place items to list rows, filling a name and an address for each row. A place whose id
 * equals CREATE gets its own freshly inflated row with a fixed label instead. Other rows reuse a
 * convertView through its ViewHolder tag. animatedPositions records each position already
 * animated, so a position plays the entry animation only on its first binding until the list is
 * replaced through setAnimatedPositions.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

public class GooglePlaceAdapter extends ArrayAdapter<Place> implements Filterable
{
	private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();
	private LruCache<String, Bitmap> cache;
	private Context context;
	private int layoutResId;
	private static int CREATE = -2;
	
	public GooglePlaceAdapter(Context context, int textViewResourceId, ArrayList<Place> objects)
	{
		super(context, textViewResourceId, objects);

		this.context = context;
		layoutResId = textViewResourceId;
		cache = AppUtils.createBitmapCache(context);
	}
	
	public ArrayList<Integer> getAnimatedPositions(){
		return animatedPositions;
	}
	
	/**
	 * Keeps the caller's list object itself rather than its contents, so positions added during
	 * later getView calls also appear in that list.
	 */
	public void setAnimatedPositions(ArrayList<Integer> positions){
		this.animatedPositions = positions;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Place place = getItem(position);
		
		// The CREATE row is inflated anew on every call and never gets a ViewHolder tag.
		if(place.getPlaceId() == CREATE)
		{
			LayoutInflater li = LayoutInflater.from(context);
			convertView = li.inflate(R.layout.google_place_create_item, null);
			TextView text = (TextView)convertView.findViewById(R.id.tv_place_name);
			text.setText(R.string.label_create_place);
			return convertView;
		}
		
		ViewHolder holder;
		
		// The instanceof test rejects a recycled CREATE row, which has no ViewHolder tag, so a new
		// row is inflated rather than rebinding it.
		if (convertView != null && convertView.getTag() instanceof ViewHolder)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			LayoutInflater li = LayoutInflater.from(context);
			
			holder = new ViewHolder();
			
			convertView = li.inflate(layoutResId, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_place_name);;
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		}
		
		holder.name.setText(place.getName());
		holder.address.setText(place.getAddress());
		
        // The position is recorded before animating, so when position 3 is bound a second time
        // after scrolling back, it appears without animation.
        if(!animatedPositions.contains(position)){
        	animatedPositions.add(position);
        	Animation anim = (Animation)AnimationUtils.loadAnimation(context, R.anim.grid_animation);
        	convertView.startAnimation(anim);
        }
		
        return convertView;
	}
	
	class ViewHolder
	{
		TextView name;
		TextView address;
	}
	
}
