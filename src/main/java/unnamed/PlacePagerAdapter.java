/*
 * Supplies ViewPager pages in one of two modes set by the constructor: the photos of one place, or
 * one page per wishlist showing its cover photo. Each page is a fragment that carries its photo
 * and data in its arguments bundle and starts an ImageLoadTask in onCreateView. The task reads the
 * photo from a file under the app storage path, or downloads it and saves it there when no bitmap
 * can be decoded, then shows the bitmap or a placeholder. Both modes report at least one page, so
 * an empty photo or wishlist list still gives a single placeholder page.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.GalleryActivity;
import com.torvera.activities.WishlistActivity;
import com.torvera.entities.Photo;
import com.torvera.entities.Place;
import com.torvera.entities.Wishlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Adapter used to show photo gallery
 * 
 */
public class PlacePagerAdapter extends FragmentPagerAdapter
{
	/**
	 * When non-null, the adapter is in wishlist mode and place is not read; when null, place must
	 * be set.
	 */
	private ArrayList<Wishlist> wishlists = null;
	private Place place = null;
	private boolean fromGallery = false;
	
	/**
	 * Constructor used to instantiate a new object and set its data
	 * 
	 * @param fm - fragmentManager
	 * @param place - place whose photos are shown in ViewPager
	 */
	public PlacePagerAdapter(FragmentManager fm, Place place)
	{
		super(fm);
		this.place = place;
	}
	
	public PlacePagerAdapter(FragmentManager fm, Place place, boolean fromGallery)
	{
		super(fm);
		this.place = place;
		this.fromGallery = fromGallery;
	}
	
	public PlacePagerAdapter(FragmentManager fm, ArrayList<Wishlist> wishlists)
	{
		super(fm);
		this.wishlists = wishlists;
	}
	
	/**
	 * Replaces the place's photo list. getCount and getItem read the list on demand, so the pager
	 * reflects the change only after notifyDataSetChanged.
	 */
	public void updatePhotos(ArrayList<Photo> photos)
	{
		place.setPhotos(photos);
	}
	
	@Override
	public Fragment getItem(int position)
	{
		if(wishlists == null){
			Photo photo = null;
			// With no photos, page 0 gets a null photo instead of reading the empty list. For
			// example, 0 photos gives getCount 1 and a single page whose task shows the
			// placeholder.
			if(position != 0 || place.getPhotos().size() != 0)
				photo = (Photo) place.getPhotos().get(position);
			// Only the first page, and only outside the gallery, gets hasData true, so the name
			// and grade overlay appears on page 0 alone.
			return PlacePhotoFragment.newInstance(photo, (position == 0 && !fromGallery), fromGallery, place);
		}
		Photo photo = null;
		// Empty wishlists are handled the same way: page 0 gets null for both photo and wishlist,
		// since the check 0 < 0 fails.
		if(position != 0 || wishlists.size() != 0)
			photo = wishlists.get(position).getCoverPhoto();
		Wishlist wishlist = null;
		if(position < wishlists.size()){
			wishlist = wishlists.get(position);
		}
		return WishlistPageFragment.newInstance(photo, wishlist);
	}
	
	@Override
	public int getCount()
	{
		if(wishlists == null){
			// Reporting 1 for an empty list keeps one placeholder page instead of an empty pager.
			return place.getPhotos().size() == 0 ? 1 : place.getPhotos().size();
		}
		return wishlists.size() == 0 ? 1 : wishlists.size();
	}
	
	public static class WishlistPageFragment extends ErrorCheckingFragment
	{
		
		/**
		 * Both values go into the arguments bundle, which the framework keeps when it recreates
		 * the fragment, so onCreateView reads them from there rather than from fields.
		 */
		public static WishlistPageFragment newInstance(Photo photo, Wishlist wishlist)
		{
			WishlistPageFragment f = new WishlistPageFragment();
			Bundle args = new Bundle();
			args.putParcelable("photo", photo);
			args.putParcelable("wishlist", wishlist);
			f.setArguments(args);
			return f;
		}
		
		public Wishlist getWishlist()
		{
			return (Wishlist) getArguments().getParcelable("wishlist");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			FrameLayout frame = (FrameLayout)inflater.inflate(R.layout.image_with_loading, null);
			
			Photo photo = (Photo)getArguments().getParcelable("photo");
			final Wishlist wishlist = getWishlist();
			
			ImageView iv = (ImageView)frame.findViewById(R.id.iv_image);
			View button = frame.findViewById(R.id.bt_image);
			ProgressBar progress = (ProgressBar)frame.findViewById(R.id.progress);
			iv.setScaleType(ScaleType.CENTER_CROP);
			button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The empty placeholder page has no wishlist, so tapping it does nothing.
					if(wishlist != null){
						Intent intent = new Intent(getActivity(), WishlistActivity.class);
						intent.putExtra("wishlist", wishlist);
						startActivity(intent);
					}
				}
			});
			
			// The task holds only weak references to these views and the application context, so a
			// destroyed page is not kept alive while its image loads.
			ImageLoadTask imageTask = new ImageLoadTask(getActivity(), iv, progress, R.drawable.img_item_empty);
			Photo[] array = new Photo[1];
			array[0] = photo;
			imageTask.execute(array);
			
			
			RelativeLayout shadow = (RelativeLayout)inflater.inflate(R.layout.shadow_wishlist_discover, null);
			
			if(wishlist != null){
				TextView wishlistNameTV = (TextView)shadow.findViewById(R.id.tv_wishlist_name);
				wishlistNameTV.setText(wishlist.getTitle());
				ImageView ownerIV = (ImageView)shadow.findViewById(R.id.iv_owner);
				// A null owner and an owner id of -1 are both treated as having no owner; either
				// way the owner name and picture are hidden.
				if(wishlist.getOwner() != null && wishlist.getOwner().getId() != -1){
					TextView ownerTV = (TextView)shadow.findViewById(R.id.tv_owner);
					ownerTV.setText(wishlist.getOwner().getFullName());
					ImageUtils.displayPhotoFromPath(getActivity(), null, wishlist.getOwner().getPhoto(), ownerIV, 4, R.drawable.loading_user_image, R.drawable.img_user_empty, true);	
				}else{
					shadow.findViewById(R.id.tv_owner).setVisibility(View.GONE);
					ownerIV.setVisibility(View.GONE);
				}
			}
			
			// The overlay is inserted at child index 2, so the frame must already hold two
			// children. The overlay draws above them and below any later children.
			frame.addView(shadow, 2);
			return frame;
		}
	}
	
	/**
	 * Fragment that holds ImageView on which photo is set
	 * 
	 * 
	 */
	public static class PlacePhotoFragment extends ErrorCheckingFragment
	{
		/**
		 * Method which prepares Fragment. It instantiates objects and set arguments
		 * 
		 * @param photo - photo which ImageView in this Fragment holds
		 * @return Fragment object instance
		 */
		public static PlacePhotoFragment newInstance(Photo photo, boolean hasData, boolean fromGallery, Place place)
		{
			PlacePhotoFragment f = new PlacePhotoFragment();
			Bundle args = new Bundle();
			args.putParcelable("photo", photo);
			args.putBoolean("hasData", hasData);
			args.putBoolean("isFromGallery", fromGallery);
			args.putParcelable("place", place);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			FrameLayout frame = (FrameLayout)inflater.inflate(R.layout.image_with_loading, null);
			
			Photo photo = (Photo)getArguments().getParcelable("photo");
			
			Place place = (Place) getArguments().getParcelable("place");
			
			ImageView iv = (ImageView)frame.findViewById(R.id.iv_image);
			View button = frame.findViewById(R.id.bt_image);
			ProgressBar progress = (ProgressBar)frame.findViewById(R.id.progress);
			
			// Gallery pages fit the whole photo and hide the tap target. Other pages crop to fill,
			// and a tap opens GalleryActivity with the same place.
			if(getArguments().getBoolean("isFromGallery")){
				button.setVisibility(View.GONE);
				iv.setScaleType(ScaleType.FIT_CENTER);
			}else{
				button.setVisibility(View.VISIBLE);
				iv.setScaleType(ScaleType.CENTER_CROP);
				button.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getActivity(), GalleryActivity.class);
						intent.putExtra("place", (Parcelable) getArguments().getParcelable("place"));
						startActivity(intent);
					}
				});
			}
			
			int placeholder = R.drawable.img_item_empty;
			// City-level places use a city placeholder when the photo is missing or cannot be
			// loaded.
			if(place!=null && place.getLevel() != null && place.getLevel().equals("city")) placeholder = R.drawable.img_city_empty;
			ImageLoadTask imageTask = new ImageLoadTask(getActivity(), iv, progress, placeholder);
			Photo[] array = new Photo[1];
			array[0] = photo;
			imageTask.execute(array);
			
			
			
		
			if(getArguments().getBoolean("hasData") && place != null){
			//Create shadow and put data on it
				FrameLayout shadow;
				// "poi" places get the place overlay layout. Every other level, including a null
				// level, gets the city layout.
				if("poi".equals(place.getLevel())) shadow = (FrameLayout)inflater.inflate(R.layout.shadow_info_image_place, null);
				else shadow = (FrameLayout)inflater.inflate(R.layout.shadow_info_image_city, null);
				
				LinearLayout grade_layout = (LinearLayout)shadow.findViewById(R.id.ll_grade);
				TextView tv_grade = (TextView)shadow.findViewById(R.id.tv_grade);
								
				String levelSelected = place.getName();
				//PLACE NAME
				TextView cityTV = (TextView)shadow.findViewById(R.id.tv_city_name);
				cityTV.setText(levelSelected);
				
				cityTV = (TextView) shadow.findViewById(R.id.tv_city_name);
				cityTV.setSelected(true);
				//BELONGS TO
				TextView belongsTV = (TextView)shadow.findViewById(R.id.tv_city_belongs);
				// After the belongs-to text comes the grade. Grade 0 hides the grade block with
				// INVISIBLE, which keeps its space. Whole grades drop the fraction, so 8.0 shows
				// "8", while 8.5 shows "8.5".
				belongsTV.setText(place.getBelongsTo());
				//GRADE
				if(place.getGrade() == 0) grade_layout.setVisibility(View.INVISIBLE);
				else if(place.getGrade()%1==0) tv_grade.setText((int)place.getGrade()+"");
				else tv_grade.setText(place.getGrade()+"");
				
				frame.addView(shadow, 2);
			}
			return frame;
		}
	}
	
	
	
	/**
	 * Loads one photo per run off the main thread and posts the result through publishProgress, so
	 * onProgressUpdate can show it on the UI thread.
	 */
	public static class ImageLoadTask extends AsyncTask<Photo, Bitmap, Void>
	{
		WeakReference<Context> contextRef;
		WeakReference<ImageView> imageViewRef;
		WeakReference<ProgressBar> progressRef;
		String filePath;
		int placeholder;
		
		public ImageLoadTask(Context context, ImageView imageView, ProgressBar progress, int placeholder)
		{
			// Using the application context keeps the page's activity from being reachable through
			// the task.
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.progressRef = new WeakReference<ProgressBar>(progress);
			this.placeholder = placeholder;
		}
		
		@Override
		protected void onPreExecute()
		{
			imageViewRef.get().setImageResource(R.drawable.loading_grid_image);
			progressRef.get().setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Photo...photos)
		{
			loadImage(photos);
			return null;
		}
		
		protected Void loadImage(Photo...photos)
		{
			// Only the first photo is used. A null photo publishes a null bitmap, which leads to
			// the placeholder.
			Photo photo = photos[0];
			if(photo == null){
				publishProgress((Bitmap)null);
			}else{
				try
				{
					Thread current = Thread.currentThread();
					// Waits 100 ms before reading the file; an interrupt only ends the wait early.
					current.sleep(100);	
				}
				catch (InterruptedException e)
				{
				}
				
				// The storage path plus the photo's file name forms the path. A download is saved
				// to this same path, so the next load reads it from disk.
				filePath = AppUtils.getStoragePath(contextRef.get())+photo.fileNameForType(2);
				
				Bitmap bitmap = ImageUtils.decodeFile(filePath);
	
				if(bitmap != null)
				{
					publishProgress(bitmap);
				}
				else
				{
					// When decodeFile yields null, the photo's mobile URL is downloaded. Only a
					// non-null result is saved, but a null result is still published, so the
					// placeholder appears.
					Bitmap downloadedBitmap = ImageUtils.downloadBitmap(contextRef.get(), photo.getMobileUrl());
					//store if downloaded
					if(downloadedBitmap != null) AppUtils.saveBitmapAsJpeg(downloadedBitmap, filePath);
					publishProgress(downloadedBitmap);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... bitmaps)
		{
			showImage(bitmaps);
		}
		
		protected void showImage(Bitmap...images)
		{
			Bitmap image = images[0];
			// A null image shows the placeholder, stretched with FIT_XY, only while both views
			// still exist. If either view has been collected, nothing is shown.
			if(image == null || imageViewRef.get() == null || progressRef.get() == null)
			{
				if(imageViewRef.get() != null && progressRef.get() != null){
					imageViewRef.get().setScaleType(ScaleType.FIT_XY);
					imageViewRef.get().setImageResource(placeholder);
					Animation fadeInAnimation = AnimationUtils.loadAnimation(contextRef.get(), android.R.anim.fade_in);
	            	imageViewRef.get().startAnimation(fadeInAnimation);
	            	progressRef.get().setVisibility(View.GONE);
				}
			}
			else
			{
				// On success the progress bar is hidden and the bitmap fades in.
				progressRef.get().setVisibility(View.GONE);
				imageViewRef.get().setImageBitmap(image);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(contextRef.get(), android.R.anim.fade_in);
            	imageViewRef.get().startAnimation(fadeInAnimation);
			}
		}
	}
}
