/*
 * Binds Place items to list rows showing a photo, name, distance from the current location, grade
 * and a recommendation label. A place with id -1 gets a freshly inflated loading row. Other rows
 * reuse convertView through a ViewHolder tag. Taps on a row's center area go to the listener
 * passed to the constructor, with the place stored as that view's tag. selectedPositions records
 * the positions already animated, and the animated-position methods expose it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Place;

import java.util.ArrayList;

public class PlaceListAdapter	 extends ArrayAdapter<Place>
{
	/**
	 * Holds the positions whose entry animation has already played; clearAnimatedPositions,
	 * getAnimatedPositions and setAnimatedPositions read and replace it.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private LruCache<String, Bitmap> cache;
	private Context context;
	private OnClickListener clickListener;
	private int layoutResId;
	private Location location;
	
	public PlaceListAdapter(Context ctx, int textViewResourceId, ArrayList<Place> objects, OnClickListener listener)
	{
		super(ctx, textViewResourceId, objects);

		context = ctx;
		layoutResId = textViewResourceId;
		cache = AppUtils.createBitmapCache(ctx);
		this.clickListener = listener;
	}
	
	/**
	 * Only stores the location. Rows show the new distance when they are next bound, for example
	 * after notifyDataSetChanged.
	 */
	public void setLocation(Location loc){
		location = loc;
	}
	
	public void clearAnimatedPositions(){
		selectedPositions.clear();
	}
	
	public ArrayList<Integer> getAnimatedPositions(){
		return selectedPositions;
	}
	
	public void setAnimatedPositions(ArrayList<Integer> positions){
		// Keeps the caller's list object itself, so positions added later also go into that list.
		this.selectedPositions = positions;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Place place = getItem(position);
		if(place.getPlaceId() == -1)
		{
			LayoutInflater li = LayoutInflater.from(context);
			convertView = li.inflate(R.layout.loading_item, null);
			return convertView;
		}
		
		ViewHolder holder;
		
		// A loading row has no ViewHolder tag, so when one is recycled it fails the instanceof
		// test and a new row is inflated.
		if (convertView != null && convertView.getTag() instanceof ViewHolder)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			LayoutInflater li = LayoutInflater.from(context);
			
			holder = new ViewHolder();
			
			convertView = li.inflate(layoutResId, null);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_place);;
			holder.name = (TextView) convertView.findViewById(R.id.tv_place_name);
			holder.distance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.dash = (TextView) convertView.findViewById(R.id.tv_dash);
			holder.recommendation = (TextView) convertView.findViewById(R.id.tv_recommendation);
			holder.nextGrade = (TextView)convertView.findViewById(R.id.tv_next_grade);
			holder.grade = (TextView)convertView.findViewById(R.id.tv_grade);
			holder.centerLayout = (RelativeLayout)convertView.findViewById(R.id.rl_center_place);
			convertView.setTag(holder);
		}
		
		boolean setAnimation = false;
		// The tag is read before displayPhoto runs, so it reflects any earlier binding of this
		// image view.
		if(holder.image.getTag() == null)
			setAnimation = true;
		
		holder.name.setText(place.getName());
		ImageUtils.displayPhoto(context, cache, place.findMainPhoto(), holder.image, 0, R.drawable.loading_grid_image, R.drawable.img_item_empty, false);
		if(location != null){
			// Copying the current location and overwriting only latitude and longitude gives a
			// second Location for distanceTo, which returns meters. For example, a place about 1.2
			// km away yields roughly 1200 before formatDistance.
			Location placeLoc = new Location(location);
			placeLoc.setLatitude(place.getLatitude());
			placeLoc.setLongitude(place.getLongitude());
			float distance = location.distanceTo(placeLoc);
			holder.distance.setText(LocationUtils.formatDistance(distance));
		}else
			holder.distance.setText(context.getString(R.string.calculating_distance));
		holder.nextGrade.setVisibility(View.GONE);
		// The grade is shown as its raw number converted to text.
		holder.grade.setText(place.getGrade()+"");
		// The dash and recommendation are made visible first because a recycled row may have
		// hidden them. Popularity above 0 wins over grade. With popularity 2 and grade 9.5 the row
		// shows the wanted-go label. With popularity 0 and grade 9 it shows the popular label.
		// With popularity 0 and grade 8.5 both views are hidden.
		holder.dash.setVisibility(View.VISIBLE);
		holder.recommendation.setVisibility(View.VISIBLE);
		if(place.getPopularity() > 0 ) holder.recommendation.setText(R.string.recomm_wanted_go);
		else if(place.getGrade() >= 9) holder.recommendation.setText(R.string.recomm_popular);
		else {
			holder.recommendation.setVisibility(View.GONE);
			holder.dash.setVisibility(View.GONE);
		}
		
		// The center layout carries the place as its tag, so the one shared clickListener can tell
		// which place was tapped without a listener per row.
		holder.centerLayout.setFocusable(false);
		holder.centerLayout.setTag(place);
		holder.centerLayout.setOnClickListener(clickListener);
				
        if(setAnimation && !selectedPositions.contains(position)){
        	selectedPositions.add(position);
        	Animation anim = (Animation)AnimationUtils.loadAnimation(context, R.anim.grid_animation);
        	convertView.startAnimation(anim);
        }
		
        return convertView;
	}
	
	class ViewHolder
	{
		ImageView image;
		TextView name;
		TextView grade;
		TextView recommendation;
		TextView distance;
		TextView dash;
		TextView nextGrade;
		RelativeLayout centerLayout;
	}
}
