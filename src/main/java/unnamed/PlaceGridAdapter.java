/*
 * Binds Place items to grid cells in three forms chosen by place id: -1 gives a loading cell, -2 a
 * create cell, and any other id a full cell with photo, name, category, a visited marker and an
 * info button. Cell heights come from the grid column width, computed once, plus fixed dp offsets.
 * ViewHolder records whether it was built for a loading cell. A recycled view is rebound only when
 * that flag matches the current item. Each position plays the entry animation once, tracked in
 * animatedPositions.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.PlaceInfoActivity;
import com.torvera.entities.Place;

import java.util.ArrayList;

public class PlaceGridAdapter extends ArrayAdapter<Place> implements StoragePaths
{
	private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();
	private LruCache<String, Bitmap> cache;
	private Context context;
	private int placeLayoutResId;
	private int loadingLayoutResId;
	private int createLayoutResId;
	private int imageHeight;
	
	public PlaceGridAdapter(Context context, int placeLayOutId, int loadinglayOutId, int createLayoutId, ArrayList<Place> objects)
	{
		super(context, placeLayOutId, objects);
		
		this.context = context;
		this.placeLayoutResId = placeLayOutId;
		this.loadingLayoutResId = loadinglayOutId;
		this.createLayoutResId = createLayoutId;
		
		cache = AppUtils.createBitmapCache(context);
		imageHeight = ImageUtils.getGridColumnWidth(context);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Item ids come from the place id, so the loading and create items report -1 and -2.
		return getItem(position).getPlaceId();
	}
	
	public ArrayList<Integer> getAnimatedPositions(){
		return animatedPositions;
	}
	
	public void clearAnimatedPositions(){
		animatedPositions.clear();
	}
	
	public void setAnimatedPositions(ArrayList<Integer> positions){
		animatedPositions.clear();
		animatedPositions.addAll(positions);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Place place = getItem(position);
		boolean isLoading = false;
		
		if(place.getPlaceId() == -1)
			isLoading = true;
		
		if(place.getPlaceId() == -2){
			LayoutInflater li = LayoutInflater.from(context);
			// The create cell is inflated on every call and gets no ViewHolder tag. Its height is
			// the column width plus 80 dp, the same as a loading cell.
			convertView = li.inflate(createLayoutResId, null);
			if(convertView.getLayoutParams() == null) convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight + AppUtils.dipToPixels(context, 80)));
			return convertView;
		}
		
		ViewHolder holder;
		
		// Reuse needs a ViewHolder tag, a nonzero imageHeight and a matching loading flag. Loading
		// holders never set imageHeight, so it stays 0 and loading views are inflated afresh each
		// time.
		if (convertView != null && convertView.getTag() instanceof ViewHolder && ((ViewHolder)convertView.getTag()).imageHeight != 0 && isLoading == ((ViewHolder) convertView.getTag()).isLoading){
			holder = (ViewHolder) convertView.getTag();
		}else{
			LayoutInflater li = LayoutInflater.from(context);
			holder = new ViewHolder();
			
			if(isLoading)
				convertView = li.inflate(loadingLayoutResId, null);
			else{
				convertView = li.inflate(placeLayoutResId, null);
				holder.image = (ImageView) convertView.findViewById(R.id.bt_place);
				holder.name = (TextView) convertView.findViewById(R.id.tv_place_name);
				holder.category = (TextView) convertView.findViewById(R.id.tv_place_category);
				holder.infoButton = (ImageView) convertView.findViewById(R.id.bt_info_place);
				holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
				// Stores the position in the field named imageHeight; the reuse test above only
				// checks that it is nonzero.
				holder.imageHeight = position;
			}
			
			holder.isLoading = isLoading;
			convertView.setTag(holder);
		}
		
		// Place cells get the column width as their image height. Loading cells have no image, so
		// the whole cell gets the column width plus 80 dp, but only when it has no params yet.
		if(holder.image != null) holder.image.getLayoutParams().height = imageHeight;
		else if(convertView.getLayoutParams() == null) convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight + AppUtils.dipToPixels(context, 80)));
		
		// The marker is resized on every bind to full width and a height of the column width plus
		// 70 dp.
		if(holder.selectedIcon != null){
			android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight + AppUtils.dipToPixels(context, 70));
			holder.selectedIcon.setLayoutParams(lp);
		}
		
		boolean setAnimation = false;
		if(!isLoading){
			if(holder.image.getTag() == null)
				setAnimation = true;
			
			holder.name.setText(place.getName());
			// The category shows only when it exists and has a non-empty name. Otherwise its text
			// is cleared and it is set GONE, which also resets a recycled cell that showed another
			// place's category.
			if(place.getCategory() != null && place.getCategory().getName() != null && !place.getCategory().getName().equals("")){
				holder.category.setText(place.getCategory().getName());
				holder.category.setVisibility(View.VISIBLE);
			}else{
				holder.category.setText("");
				holder.category.setVisibility(View.GONE);
			}
			// Loads the place's main photo with the same loader call and drawables as the photo
			// grid.
			ImageUtils.displayPhotoScaled(context, cache, place.findMainPhoto(), holder.image, 2, R.drawable.loading_grid_image, R.drawable.img_item_empty, false, ScaleType.CENTER_CROP);
			
			// Visited places show the selected icon; others hide it.
			setSelectedVisibility(place.isVisited(), holder.selectedIcon);
			
			// A new listener is set on every bind, so the info button opens PlaceInfoActivity for
			// the place now in this cell, passed as the "place" extra. The final local lets the
			// anonymous class capture it.
			holder.infoButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, PlaceInfoActivity.class);
					intent.putExtra("place", place);
					context.startActivity(intent);
				}
			});
		}else{
			// Loading cells always ask for the entry animation, still limited by animatedPositions
			// to one play per position.
			setAnimation = true;
		}
		
        if(setAnimation && !animatedPositions.contains(position)){
        	animatedPositions.add(position);
        	Animation anim = (Animation)AnimationUtils.loadAnimation(context, R.anim.grid_animation);
        	convertView.startAnimation(anim);
        }
	
        return convertView;
	}
	
	/**
	 * selectedIcon must be non-null. GONE removes the icon from the layout rather than leaving an
	 * empty space.
	 */
	public void setSelectedVisibility(boolean selected, ImageView selectedIcon)
	{
		if(selected) selectedIcon.setVisibility(View.VISIBLE);
		else selectedIcon.setVisibility(View.GONE);
	}
	
	class ViewHolder
	{
		ImageView image;
		ImageView selectedIcon;
		ImageView infoButton;
		TextView name;
		TextView category;
		int imageHeight;
		boolean isLoading;
	}
}
