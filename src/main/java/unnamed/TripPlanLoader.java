/*
 * Builds the suggestion lists for planning a trip. It gathers the trip's own points of interest
 * plus cached recommendations for each trip city that are not yet in the trip. Each place is
 * scored by its distance from the user and split by category into a "near" group and a "far"
 * group. Places with relevance exactly 1 are dropped from both groups. Each group is sorted by
 * popularity and cut to at most 30 unrated places, and the result also carries how many places
 * were examined in each group.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Trip;
import com.torvera.entities.User;

import java.util.ArrayList;
import java.util.HashMap;

public class TripPlanLoader extends ResultLoader {
    private Context context;
    private Trip trip;
    private User user;
    private Location location;

    @Override
    public Object loadInBackground() {
        return load();
    }

    public TripPlanLoader(Context context, Bundle args) {
        super(context);
        this.context = context;
        if (args != null) {
            if (args.containsKey("trip"))
                trip = args.getParcelable("trip");
            if (args.containsKey("user"))
                user = args.getParcelable("user");
            if (args.containsKey("location"))
                location = args.getParcelable("location");
        }
    }

    public TripPlanResult load() {
        ArrayList<Place> nearPlaces = new ArrayList<Place>();
        ArrayList<Place> farPlaces = new ArrayList<Place>();
        ArrayList<Place> nearPlaceSlice = new ArrayList<Place>();
        ArrayList<Place> farPlaceSlice = new ArrayList<Place>();
        // Collects places whose relevance is exactly 1, which distanceScore gives only to places
        // farther than 10000 m.
        ArrayList<Place> perfectScore = new ArrayList<Place>();
        ArrayList<Place> tripPlaces = new ArrayList<Place>();
        ArrayList<Place> placesNotInTrip = new ArrayList<Place>();
        ArrayList<Place> tripCities = new ArrayList<Place>();

        TripDB tripDb = new TripDB(DbAdapter.getInstance(context));
        PlaceDB placeCache = new PlaceDB(DbAdapter.getInstance(context));
        HashMap<Integer, Category> cats = new CategoryDao(DbAdapter.getInstance(context)).getAllCategories();

        //trip places
        tripPlaces.addAll(tripDb.getTripPlaces(trip.getId(), user.getId(), "poi"));

        //cities
        tripCities.addAll(tripDb.getTripCityPlaces(trip.getId(), user.getId()));
        // Recommendations from every trip city are added, so a place can appear more than once if
        // several cities return it.
        for (Place city : tripCities) {
            placesNotInTrip.addAll(placeCache.getRecommendedPois(city.getPlaceId(), -1, null, user.getId()));
        }
        // Removes recommendations already in the trip, using Place equality.
        placesNotInTrip.removeAll(tripPlaces);

        //compute distance, relevance, sorting score
        for (Place p : tripPlaces) {
            // Places already in the trip are scored with beingVisited=true, which sets their
            // popularity to 25 before the sort score is computed.
            updateDistance(location, p, true);
            p.setCategory(categoryFor(p.getCategory().getId(), cats));
            if (p.getRelevance() == 1)
                perfectScore.add(p);
            // Places in category 1 or 3 (or a child of either) go to the near group, those in
            // category 2 go to the far group, and all others are dropped from both.
            if (p.getCategory().getId() == 3 || p.getCategory().getParentId() == 3 ||
                    p.getCategory().getId() == 1 || p.getCategory().getParentId() == 1) {
                nearPlaces.add(p);
            } else if (p.getCategory().getId() == 2 || p.getCategory().getParentId() == 2) {
                farPlaces.add(p);
            }
        }
        for (Place p : placesNotInTrip) {
            updateDistance(location, p, false);
            p.setCategory(categoryFor(p.getCategory().getId(), cats));
            if (p.getRelevance() == 1)
                perfectScore.add(p);
            if (p.getCategory().getId() == 3 || p.getCategory().getParentId() == 3 ||
                    p.getCategory().getId() == 1 || p.getCategory().getParentId() == 1) {
                nearPlaces.add(p);
            } else if (p.getCategory().getId() == 2 || p.getCategory().getParentId() == 2) {
                farPlaces.add(p);
            }
        }
        // Far-away places (relevance 1) are excluded here, after grouping.
        nearPlaces.removeAll(perfectScore);
        farPlaces.removeAll(perfectScore);
        EntitySorter.sortPlacesByPopularity(nearPlaces);
        EntitySorter.sortPlacesByPopularity(farPlaces);
        int counter = 0, nearPlaceCount = 0, farPlaceCount = 0;

        Place tmp;
        // Loads relations for each place and keeps only those whose rate value is null or empty,
        // stopping at 30 kept. nearPlaceCount counts every place examined, rated or not: 35
        // places, 5 of them rated, gives 30 kept and a count of 35.
        for (Place p : nearPlaces) {
            tmp = PlaceDB.loadRelations(DbAdapter.getInstance(context), user.getId(), p);
            nearPlaceCount++;
            if (tmp.getRate().getValue() == null || tmp.getRate().getValue().equals("")) {
                nearPlaceSlice.add(tmp);
                counter++;
                if (counter >= 30)
                    break;
            }
        }
        // counter is reset so that the far group also gets its own limit of 30.
        counter = 0;
        for (Place p : farPlaces) {
            tmp = PlaceDB.loadRelations(DbAdapter.getInstance(context), user.getId(), p);
            farPlaceCount++;
            if (tmp.getRate().getValue() == null || tmp.getRate().getValue().equals("")) {
                farPlaceSlice.add(tmp);
                counter++;
                if (counter >= 30)
                    break;
            }
        }

        // The counts passed here are the numbers of places examined, not the sizes of the slices.
        result = new TripPlanResult(nearPlaceSlice, farPlaceSlice, nearPlaceCount, farPlaceCount);
        return (TripPlanResult) result;
    }

    /**
     * Returns a new default Category when the id is absent from the map, so later
     * getId/getParentId calls do not hit null.
     */
    public static Category categoryFor(int catId, HashMap<Integer, Category> cats) {
        Category cat = cats.get(catId);
        return (cat == null) ? new Category() : cat;
    }

    /**
     * userLocation must be non-null. The sort score is relevance + grade * 10 + popularity; for
     * example, relevance 20, grade 3 and a visited place (popularity 25) give 75.
     */
    public static void updateDistance(Location userLocation, Place p, boolean beingVisited) {
        Location pl = new Location("");
        pl.setLatitude(p.getLatitude());
        pl.setLongitude(p.getLongitude());
        p.setRelevance(distanceScore(userLocation.distanceTo(pl)));
        if (beingVisited)
            p.setPopularity(25);
        p.setSortScore((float) (p.getRelevance() + p.getGrade() * 10 + p.getPopularity()));
    }

    /**
     * The distance is in metres, as returned by Location.distanceTo. Beyond 10000 the score is 1;
     * up to 500 it is 30 - sqrt(d)/2; up to 1000 it is -sqrt(d)/2; above 2000 it is -sqrt(d)-10;
     * otherwise -sqrt(d). For example, 400 gives 20 and 2500 gives -60.
     */
    public static float distanceScore(float distance) {
        if (distance > 10000)
            return 1;
        else if (distance <= 500)
            return (float) (-Math.pow(distance, 0.5) / 2) + 30;
        else if (distance > 500 && distance <= 1000)
            return (float) -Math.pow(distance, 0.5) / 2;
        else if (distance > 2000)
            return (float) -Math.pow(distance, 0.5) - 10;
        else
            return (float) -Math.pow(distance, 0.5);
    }

    /**
     * The two lists hold at most 30 places each, and the counts give how many places were examined
     * to fill them.
     */
    public static class TripPlanResult {
        public ArrayList<Place> nearbyPlaces;
        public ArrayList<Place> otherPlaces;
        public int nearbyCount;
        public int otherCount;

        public TripPlanResult(ArrayList<Place> nearbyPlaces, ArrayList<Place> otherPlaces, int nearbyCount, int otherCount) {
            this.nearbyPlaces = nearbyPlaces;
            this.otherPlaces = otherPlaces;
            this.nearbyCount = nearbyCount;
            this.otherCount = otherCount;
        }
    }
}
