/*
 * Lists offers by title and opens an offer's web address in a browser when its row is tapped. The
 * offers arrive as a parcelable list extra and, after recreation, are replaced in place from the
 * saved bundle before the adapter is built around that same list. Each tap logs a tracking event
 * before the view intent is launched.
 */
package com.torvera.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.entities.Offer;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.BaseDrawerActivity;
import unnamed.PlaceFormat;

public class OffersActivity extends BaseDrawerActivity {

	private ListView listView;
	private ArrayList<Offer> offers = new ArrayList<Offer>();
	private OfferAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_offers);

		// get the params passed
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("offers")) {
			offers = b.getParcelableArrayList("offers");
		}

		if (savedInstanceState != null) {
			// Clears and refills instead of reassigning, so the field and the adapter built below
			// share a single list instance.
			offers.clear();
			offers.addAll((ArrayList<Offer>) savedInstanceState
					.getSerializable("offers"));
		}

		getSupportActionBar().setTitle(R.string.label_offers);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		listView = (ListView) findViewById(R.id.list);
		adapter = new OfferAdapter(this, R.layout.offer_item, offers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppUtils.trackEvent((Context) OffersActivity.this,
						"Offer Place: Pressed", (JSONObject) null);
				// The row's Offer comes from the adapter, and PlaceFormat.addScheme prepares its
				// web value for Uri.parse before the view intent starts.
				Offer offer = (Offer) parent.getItemAtPosition(position);

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(PlaceFormat.addScheme(offer
						.getWeb())));
				startActivity(browserIntent);

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelableArrayList("offers", offers);
	}

	/**
	 * The offers adapter.
	 * 
	 */

	public class OfferAdapter extends ArrayAdapter<Offer> {

		/**
		 * Custom single line item holder.
		 */
		class ViewHolder {
			TextView titleView;
		}

		/**
		 * The context of the current Activity.
		 */
		private Context context;

		/**
		 * The layout resource for the rows.
		 */
		private int layoutId;

		/**
		 * Keeps the context for inflation and the row layout id; the offers list is shared with
		 * the activity.
		 */
		public OfferAdapter(Context context, int layoutId,
				ArrayList<Offer> offers) {
			super(context, layoutId, offers);
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Offer offer = getItem(position);
			ViewHolder viewHolder = null;

			// A view whose tag is not a ViewHolder is not reused, so only rows inflated here are
			// recycled and each row looks up its title view once.
			if (convertView == null
					|| !(convertView.getTag() instanceof ViewHolder)) {
				LayoutInflater inflater = LayoutInflater.from(context);
				viewHolder = new ViewHolder();
				// Inflated with a null parent, so the row root takes no layout params from the
				// list.
				convertView = inflater.inflate(layoutId, null);
				viewHolder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.titleView.setText(offer.getTitle());

			return convertView;
		}
	}
}
