package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvera.activities.TripActivity;

// Forwards the trip PROGRESS and END broadcasts to a TripActivity
public class TripProgressReceiver extends BroadcastReceiver implements StoragePaths {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Both actions are handled only when the receiver was registered with a TripActivity as
		// context. Otherwise nothing happens.
		if(intent.getAction().equals("com.torvera.intent.action.PROGRESS")) { // while the Trip progresses
			if (context instanceof TripActivity) {
				((TripActivity)context).refreshItinerary();
			}
		} else if (intent.getAction().equals("com.torvera.intent.action.END")) { // when the Trip is finished
			
			if (context instanceof TripActivity) {
				// get extras
				int tripId = intent.getIntExtra("trip_id", -1);
				float progress = intent.getFloatExtra("progress", 0);
				
				((TripActivity)context).setItineraryProgress(tripId, progress);
			}
		}
	}
}
