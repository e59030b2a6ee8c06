package unnamed;

import android.content.Context;

import com.torvera.entities.Place;
import com.torvera.entities.Trip;

import java.util.HashMap;

/**
 * Adds a city or a place, and the places picked in it, to a trip, locally and on the server, the
 * way PlaceActions.AddToTripTask does. Returns null on success, else the error message.
 */
public class CityImporter {

    public static String importCity(Context context, Trip trip, Place city, HashMap<String, String> headers,
                                    HashMap<String, Object> body, HashMap<String, String> query) {
        return importPlace(context, trip, city, headers, body, query);
    }

    public static String importPlace(Context context, Trip trip, Place place, HashMap<String, String> headers,
                                     HashMap<String, Object> body, HashMap<String, String> query) {
        String error = new PlaceActions.AddToTripTask(context, trip).addPlaceToTrip(place);
        // The places picked in the city come with it
        for (int i = 0; error == null && i < place.getChildPlaces().size(); i++) {
            error = new PlaceActions.AddToTripTask(context, trip).addPlaceToTrip(place.getChildPlaces().get(i));
        }
        return error;
    }
}
