/*
 * Binds Photo items to grid cells whose height equals the grid column width, computed once in the
 * constructor. A photo whose local id equals CREATE gets a separately inflated cell, 10 dp taller,
 * with a fixed label. Other cells reuse convertView through a ViewHolder tag and load their image
 * through ImageUtils.displayPhotoScaled with the adapter's bitmap cache. The entry animation plays
 * once per position, tracked in animatedPositions.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Photo;

import java.util.ArrayList;

public class PhotoGridAdapter extends ArrayAdapter<Photo>
{
	private LruCache<String, Bitmap> cache;
	private Context context;
	private int layoutResId;
	private int imageHeight;
	private static int CREATE = -2;
	private ArrayList<Photo> photos;
	private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();
	
	public PhotoGridAdapter(Context context, int textViewResourceId, ArrayList<Photo> objects)
	{
		super(context, textViewResourceId, objects);

		this.context = context;
		photos = objects;
		layoutResId = textViewResourceId;
		cache = AppUtils.createBitmapCache(context);
		// The column width doubles as the image height, so each photo cell is as tall as a grid
		// column is wide.
		imageHeight = ImageUtils.getGridColumnWidth(this.context);
	}
	
	/**
	 * Item ids come from the photo's local id, so the CREATE item reports -2.
	 */
	@Override
	public long getItemId(int position)
	{
		return getItem(position).getLocalId();
	}
	
	public ArrayList<Integer> getAnimatedPositions(){
		return animatedPositions;
	}
	
	/**
	 * Copies the entries into the adapter's own list, so later changes to the caller's list do not
	 * reach the adapter, and the reverse.
	 */
	public void setAnimatedPositions(ArrayList<Integer> positions){
		animatedPositions.clear();
		animatedPositions.addAll(positions);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Photo photo = getItem(position);
		
		if(photo.getLocalId() == CREATE)
		{
			LayoutInflater li = LayoutInflater.from(context);
			convertView = li.inflate(R.layout.create_place_grid_item, null);
			
			// Inflating with a null parent leaves the view without layout params, so grid params
			// are supplied here; the height is the column width plus 10 dp.
			if(convertView.getLayoutParams() == null) convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight + AppUtils.dipToPixels(context, 10)));
			
			TextView tv = (TextView)convertView.findViewById(R.id.tv_text);
			tv.setText(R.string.bt_select_own_photo); 
			
			return convertView;
		}
		
		ViewHolder holder;
		
		if (convertView != null && convertView.getTag() instanceof ViewHolder)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			LayoutInflater li = LayoutInflater.from(context);
			
			holder = new ViewHolder();
			
			convertView = li.inflate(layoutResId, null);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_photo);;
			convertView.setTag(holder);
		}
		
		// The height is reassigned on every bind, so a recycled cell always matches the computed
		// column width.
		if(holder.image != null) holder.image.getLayoutParams().height = imageHeight;
		else if(convertView.getLayoutParams() == null) convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));
		
		boolean setAnimation = false;
		// The tag is read before displayPhotoScaled runs, so it reflects any earlier binding of
		// this image view. Only an image view with no tag yet makes the cell a candidate for the
		// entry animation.
		if(holder.image.getTag() == null)
			setAnimation = true;
		ImageUtils.displayPhotoScaled(context, cache, photo, holder.image, 2, R.drawable.loading_grid_image, R.drawable.img_item_empty, false, ScaleType.CENTER_CROP);
		
		if(setAnimation && !animatedPositions.contains(position)){
			animatedPositions.add(position);
			Animation anim = (Animation)AnimationUtils.loadAnimation(context, R.anim.grid_animation);
			convertView.startAnimation(anim);
		}
		
		return convertView;
	}
	
	class ViewHolder
	{
		ImageView image;
	}
}
