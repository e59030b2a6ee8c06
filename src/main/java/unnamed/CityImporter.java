package unnamed;

import android.content.Context;

import com.torvera.entities.Place;
import com.torvera.entities.Trip;

import java.util.HashMap;

/**
 * Adds a city or a place to a trip, locally and on the server, the way PlaceActions.AddToTripTask
 * does. Returns null on success, else the error message.
 */
public class CityImporter {

    public static String importCity(Context context, Trip trip, Place city, HashMap<String, String> headers,
                                    HashMap<String, Object> body, HashMap<String, String> query) {
        return new PlaceActions.AddToTripTask(context, trip).addPlaceToTrip(city);
    }

    public static String importPlace(Context context, Trip trip, Place place, HashMap<String, String> headers,
                                     HashMap<String, Object> body, HashMap<String, String> query) {
        return new PlaceActions.AddToTripTask(context, trip).addPlaceToTrip(place);
    }
}
