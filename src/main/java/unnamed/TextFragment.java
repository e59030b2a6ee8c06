/*
 * Shows a block of HTML-formatted text for one place, plus a button that opens the bug report
 * screen for that place. The text and place come from the two-argument constructor and survive
 * recreation through the saved-state bundle, which onCreate reads under the same keys that
 * onSaveInstanceState writes. onCreateView builds the view and keeps the TextView, and
 * onActivityCreated runs after it, so the field is already set when the text is filled in.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvera.R;
import com.torvera.activities.BugReportActivity;
import com.torvera.entities.Place;

public class TextFragment extends ErrorCheckingFragment {
	
	private String text;
	private TextView textView;
	/**
	 * Defaults to an empty Place, so the report listener can read an id when the no-argument
	 * constructor was used and no state was restored.
	 */
	private Place place = new Place();
	
	public TextFragment() {
	}

	public TextFragment(String text, Place place) {
		this.text = text;
		this.place = place;
	}
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only set on recreation; on first creation the constructor values are kept.
		if(savedInstanceState != null){
			text = savedInstanceState.getString("text");
			place =  savedInstanceState.getParcelable("place");
		}
	 }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text", text);
		outState.putParcelable("place", place);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_text, container, false);
		textView = (TextView) view.findViewById(R.id.tv_text);
		view.findViewById(R.id.tv_report_bug).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.logEventFromResource(getActivity(), "Report error", "Open", R.string.com_torvera_activities_TextActivity);
				Intent i = new Intent(getActivity(), BugReportActivity.class);
				// The report is tied to the place by its id, with the model type given as the
				// fixed string "Place".
				i.putExtra("object_id", place.getPlaceId());
				i.putExtra("object_model", "Place");
				startActivity(i);
			}
		});
		return view;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		textView.setText(Html.fromHtml(text));
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseDrawerActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
    }
}
