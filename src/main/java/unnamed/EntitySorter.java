/*
 * Static helpers that order app entities (trips, wishlists, places, tips, categories, travelers)
 * by passing anonymous comparators to Collections.sort, which sorts the caller's list in place;
 * each sorting method returns the same list it was given. Collections.sort is stable, so elements
 * a comparator rates as equal keep their input order. Every place sort and the tip sort put
 * entries whose id is -1 after the others, and several sorts put null elements last. A user's
 * wishlist order can also be kept as a "|"-separated id string in a string preference:
 * orderParticipatedWishlists reads and rewrites it, saveWishlistOrder writes it, and
 * moveWishlistToFront loads wishlists from the database before using both.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import com.torvera.entities.Category;
import com.torvera.entities.Place;
import com.torvera.entities.Tip;
import com.torvera.entities.Traveler;
import com.torvera.entities.Trip;
import com.torvera.entities.Wishlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.StringTokenizer;

public class EntitySorter implements StoragePaths {

    /**
     * Splits the list into past and upcoming trips. A trip is past only when it has an end date
     * earlier than the current moment, so trips with no end date stay upcoming. The argument
     * itself is modified: past trips are removed from it, the rest are sorted, and the sorted past
     * trips are appended, so the returned list is the argument. Example: ended trips A (starting
     * March) and B (starting May) plus upcoming C give [C, B, A].
     */
    public static ArrayList<Trip> sortTrips(ArrayList<Trip> trips){

        ArrayList<Trip> pastTrips = new ArrayList<>();
        Date today = new Date();
        for (Trip trip : trips)
            if (trip.getDateEnd() != null && trip.getDateEnd().compareTo(today) < 0)
                pastTrips.add(trip);
        trips.removeAll(pastTrips);
        ArrayList<Trip> nextTrips = sortUpcomingTrips(trips);
        nextTrips.addAll(sortPastTrips(pastTrips));

        return nextTrips;
    }

    /**
     * Sorts in place by ascending start date, with trips that have no start date after all dated
     * ones. Trips with equal start dates, or both without one, are ordered by title, so titles
     * must be non-null.
     */
    private static ArrayList<Trip> sortUpcomingTrips(ArrayList<Trip> trips){

        Collections.sort(trips, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Trip left = (Trip) o1;
                Trip right = (Trip) o2;
                return compareUpcoming(left, right);
            }

            public int compareUpcoming(Trip left, Trip right) {
                int result = 0;
                if (left.getDateInit() == null && right.getDateInit() == null) {
                    result = left.getTitle().compareTo(right.getTitle());
                } else if (left.getDateInit() == null) {
                    result = 1;
                } else if (right.getDateInit() == null) {
                    result = -1;
                } else {
                    result = left.getDateInit().compareTo(right.getDateInit());
                    if (result == 0) {
                        result = left.getTitle().compareTo(right.getTitle());
                    }
                }
                return result;
            }

        });

        return trips;
	}

	/**
	 * Most recent start date first. Trips without a start date go before all dated ones, which is
	 * the reverse of the upcoming sort, and ties fall back to ascending title.
	 */
	private static ArrayList<Trip> sortPastTrips(ArrayList<Trip> trips){

        Collections.sort(trips, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Trip left = (Trip) o1;
                Trip right = (Trip) o2;
                return comparePast(left, right);
            }

            public int comparePast(Trip left, Trip right) {
                int result= 0;
                if (left.getDateInit() == null && right.getDateInit() == null) {
                    result = left.getTitle().compareTo(right.getTitle());
                } else if (left.getDateInit() == null) {
                    result = -1;
                } else if (right.getDateInit() == null) {
                    result = 1;
                } else {
                    // The arguments are swapped relative to the upcoming sort, which gives
                    // descending order.
                    result = right.getDateInit().compareTo(left.getDateInit());
                    if (result == 0) {
                        result = left.getTitle().compareTo(right.getTitle());
                    }
                }
                return result;
            }

        });

        return trips;
	}

    /**
     * Newest creation date first, comparing the millisecond values. If either wishlist has no
     * creation date, the pair compares as equal.
     */
    public static ArrayList<Wishlist> sortWishlistsByDate( ArrayList<Wishlist> wishlists) {
        Collections.sort(wishlists, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Wishlist left = (Wishlist) o1;
                Wishlist right = (Wishlist) o2;
                return compareWishlistsByDate(left, right);
            }

            public int compareWishlistsByDate(Wishlist left, Wishlist right) {
                int result = 0;
                if (left.getCreated() != null && right.getCreated() != null) {
                    if (left.getCreated().getTime() < right.getCreated().getTime()) {
                        result = 1;
                    } else if (left.getCreated().getTime() > right.getCreated().getTime()) {
                        result = -1;
                    }
                }
                return result;
            }

        });
        return wishlists;
    }

    /**
     * Reorders the list in place to follow the id order saved for this user, then saves the
     * resulting order back. Saved ids with no matching wishlist are skipped, and wishlists missing
     * from the saved string keep their relative order after the named ones. Example: saved "7|3|"
     * and list [3, 5, 7] gives [7, 3, 5] and saves "7|3|5|". An empty list returns at once without
     * reading or writing the preference.
     */
    public static ArrayList<Wishlist> orderParticipatedWishlists(Context context, int userId, ArrayList<Wishlist> wishlists) {
        if (wishlists.size() != 0) {
            String ids = AppUtils.getStringPreference(context, "order_wishlists_participated_" + userId, "");
            if (ids != null && !ids.equals("")) {
                ArrayList<Wishlist> orderedWishlists = new ArrayList<>();
                StringTokenizer tokenizer = new StringTokenizer(ids, "|");
                while (tokenizer.hasMoreTokens()) {
                    String idStr = tokenizer.nextToken().trim();
                    if (!idStr.equals("")) {
                        // A token that is not an integer makes Integer.valueOf throw
                        // NumberFormatException, which is not caught here.
                        int id = Integer.valueOf(idStr);
                        // indexOf uses Wishlist.equals, so a match depends on how equals treats an
                        // instance built from just the id.
                        int indx = wishlists.indexOf(new Wishlist(id));
                        if (indx != -1) {
                            Wishlist entity = wishlists.get(indx);
                            if (entity != null) {
                                orderedWishlists.add(entity);
                                // Removing the match means the leftover pass below adds only
                                // wishlists not yet placed. A repeated saved id finds nothing the
                                // second time.
                                wishlists.remove(entity);
                            }
                        }
                    }
                }
                for (Wishlist wishlist : wishlists)
                    orderedWishlists.add(wishlist);
                // The argument list is refilled rather than replaced, so callers holding the same
                // list see the new order.
                wishlists.clear();
                wishlists.addAll(orderedWishlists);
            }
            // Saving runs even when nothing was stored. This drops ids of wishlists that no longer
            // exist and adds new ones, so the preference matches the current list.
            saveWishlistOrder(context, userId, wishlists);
        }
        return wishlists;
    }

    /**
     * Writes each id followed by "|"; for example, ids 7 and 3 become "7|3|". StringTokenizer
     * returns no empty tokens, so the trailing separator adds nothing when the string is read
     * back. An empty list stores the empty string.
     */
    public static void saveWishlistOrder(Context context, int userId, ArrayList<Wishlist> wishlists) {
        String ids = "";
        for (Wishlist wishlist : wishlists) {
            ids += wishlist.getId() + "|";
        }
        AppUtils.setStringPreference(context, "order_wishlists_participated_" + userId, ids);
    }

    /**
     * Loads the user's wishlists from the database, applies the saved order, moves the given
     * wishlist to index 0, and saves. remove uses equals, so an equal instance already in the list
     * is taken out first. If none is present, the wishlist is still inserted at the front.
     */
    public static void moveWishlistToFront(Context context, int userId, Wishlist wishlist) {
        WishlistDb wishlistDb = new WishlistDb(DbAdapter.getInstance(context));
        ArrayList<Wishlist> wishlists = new ArrayList<>();
        wishlists.addAll(wishlistDb.findUserWishlists(userId, userId));
        wishlists = orderParticipatedWishlists(context, userId, wishlists);

        wishlists.remove(wishlist);
        wishlists.add(0, wishlist);
        saveWishlistOrder(context, userId, wishlists);
    }

	/**
	 * Highest love count first.
	 */
	public static ArrayList<Wishlist> sortWishlistsByPriority( ArrayList<Wishlist> wishlists){

        Collections.sort(wishlists, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Wishlist left = (Wishlist) o1;
                Wishlist right = (Wishlist) o2;
                return compareWishlistsByPriority(left, right);
            }

            public int compareWishlistsByPriority(Wishlist left, Wishlist right) {
                int result = 0;
                if (left.getLoveCount() < right.getLoveCount()) {
                    result = 1;
                } else if (left.getLoveCount() > right.getLoveCount()){
                    result = -1;
                }
                return result;
            }

        });

        return wishlists;
	}

	/**
	 * Places with id -1 go after all others and compare equal among themselves. The rest are
	 * sorted by descending grade.
	 */
	public static ArrayList<Place> sortPlacesByRating(ArrayList<Place> places){

        Collections.sort(places, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Place left = (Place) o1;
                Place right = (Place) o2;
                return compareByRating(left, right);
            }

            public int compareByRating(Place left, Place right) {
                int result = 0;
                if (left.getPlaceId() != -1) {
                    if (right.getPlaceId() == -1) {
                        result = -1;
                    } else {
                        if (left.getGrade() < right.getGrade()) {
                            result = 1;
                        } else if (left.getGrade() > right.getGrade()) {
                            result = -1;
                        }
                    }
                } else {
                    // A left place with id -1 sorts after a right place with a real id; two -1
                    // entries tie.
                    result = right.getPlaceId() == -1 ? 0 : 1;
                }
                return result;
            }

        });

		return places;
	}

	/**
	 * Among places with a real id, those whose rate id is -1 come first, then rated ones, and
	 * within each group higher grade comes first. Example: unrated grade 2, rated grade 5 and
	 * unrated grade 4 give unrated 4, unrated 2, rated 5. Places with id -1 go last. getRate()
	 * must be non-null for every place with a real id.
	 */
	public static ArrayList<Place> sortPlacesByStatus(ArrayList<Place> places){

        Collections.sort(places, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Place left = (Place) o1;
                Place right = (Place) o2;
                return compareByStatus(left, right);
            }

            public int compareByStatus(Place left, Place right) {
                int result = 0;
                if (left.getPlaceId() != -1) {
                    if (right.getPlaceId() == -1) {
                        result = -1;
                    } else {
                        if ((left.getRate().getId() == -1 && right.getRate().getId() == -1)
                                || left.getRate().getId() != -1 && right.getRate().getId() != -1) {
                            if (left.getGrade() < right.getGrade()) {
                                result = 1;
                            } else if (left.getGrade() > right.getGrade()) {
                                result = -1;
                            }
                        } else if (left.getRate().getId() == -1) {
                            result = -1;
                        } else {
                            result = 1;
                        }
                    }
                } else {
                    result = right.getPlaceId() == -1 ? 0 : 1;
                }
                return result;
            }

        });

        return places;
	}
	
	/**
	 * Places with id -1 go last, as in the other place sorts. The rest are sorted by descending
	 * sort score.
	 */
	public static ArrayList<Place> sortPlacesByPopularity( ArrayList<Place> places) {

        Collections.sort(places, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Place left = (Place) o1;
                Place right = (Place) o2;
                return compareByPopularity(left, right);
            }

            public int compareByPopularity(Place left, Place right) {
                int result = 0;
                if (left.getPlaceId() != -1) {
                    if (right.getPlaceId() == -1) {
                        result = -1;
                    } else {
                        if (left.getSortScore() < right.getSortScore()) {
                            result = 1;
                        } else if (left.getSortScore() > right.getSortScore()) {
                            result = -1;
                        }
                    }
                } else {
                    result = right.getPlaceId() == -1 ? 0 : 1;
                }
                return result;
            }
        });

		return places;
	}
	
	/**
	 * Null elements go last, then places with id -1. The rest are sorted by ascending name using
	 * String.compareTo, which is case-sensitive and compares UTF-16 code units.
	 */
	public static ArrayList<Place> sortPlacesByName( ArrayList<Place> places){
		
		Collections.sort(places, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Place left = (Place) o1;
                Place right = (Place) o2;
                return compareByName(left, right);
            }

            public int compareByName(Place left, Place right) {
                // Starts at 1 so that a null left element sorts after a non-null right one.
                int result = 1;
                if (left != null) {
                    if (right == null) {
                        result = -1;
                    } else if (left.getPlaceId() != -1) {
                        if (right.getPlaceId() == -1) {
                            result = -1;
                        } else {
                            result = left.getName().compareTo(right.getName());
                        }
                    } else if (right.getPlaceId() == -1) {
                        result = 0;
                    }
                } else if (right == null) {
                    result = 0;
                }
                return result;
            }

        });

		return places;
	}
	
	/**
	 * Nearest place first, measured from userLocation. With no location the list is returned
	 * unsorted. Null elements and -1 ids go last, as in the name sort.
	 */
	public static ArrayList<Place> sortPlacesByDistance( ArrayList<Place> places, final Location userLocation) {
		
		if (userLocation != null) {

            Collections.sort(places, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Place left = (Place) o1;
                    Place right = (Place) o2;
                    return compareByDistance(left, right);
                }

                public int compareByDistance(Place left, Place right) {
                    int result = 1;
                    if (left != null) {
                        if (right == null) {
                            result = -1;
                        } else if (left.getPlaceId() != -1) {
                            if (right.getPlaceId() == -1) {
                                result = -1;
                            } else {
                                // Copying userLocation gives a fresh Location whose latitude and
                                // longitude are then replaced by the place's. distanceTo returns
                                // meters, and both distances are recomputed on every comparison.
                                Location placeLocation = new Location(userLocation);
                                placeLocation.setLatitude(left.getLatitude());
                                placeLocation.setLongitude(left.getLongitude());
                                float distance = userLocation.distanceTo(placeLocation);

                                placeLocation = new Location(userLocation);
                                placeLocation.setLatitude(right.getLatitude());
                                placeLocation.setLongitude(right.getLongitude());
                                float compareDistance = userLocation.distanceTo(placeLocation);

                                // Example: 120 m on the left against 340 m on the right gives -1,
                                // so the left place comes first.
                                if (distance < compareDistance) {
                                    result = -1;
                                } else if (distance > compareDistance) {
                                    result = 1;
                                } else {
                                    result = 0;
                                }
                            }
                        } else if (right.getPlaceId() == -1) {
                            result = 0;
                        }
                    } else if (right == null) {
                        result = 0;
                    }
                    return result;
                }

            });
        }

		return places;
	}
	
	/**
	 * Tips with id -1 go last. The rest are sorted by descending grade, then by most recently
	 * updated. When grades tie and either update date is missing, the pair compares as equal.
	 */
	public static ArrayList<Tip> sortTips(ArrayList<Tip> tips) {
		
		Collections.sort(tips, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Tip left = (Tip) o1;
                Tip right = (Tip) o2;
                return compareTips(left, right);
            }

            public int compareTips(Tip left, Tip right) {
                int result = 0;
                if (left.getId() != -1) {
                    if (right.getId() == -1) {
                        result = -1;
                    } else {
                        if (left.getGrade() < right.getGrade()) {
                            result = 1;
                        } else if (left.getGrade() > right.getGrade()) {
                            result = -1;
                        } else {
                            if (left.getUpdated() != null && right.getUpdated() != null) {
                                if (left.getUpdated().getTime() < right.getUpdated().getTime()) {
                                    result = 1;
                                } else if (left.getUpdated().getTime() > right.getUpdated().getTime()) {
                                    result = -1;
                                }
                            }
                        }
                    }
                } else {
                    result = right.getId() == -1 ? 0 : 1;
                }
                return result;
            }

        });


		return tips;
	}
	
	/**
	 * Null categories go last and the rest are sorted by ascending name, so names must be
	 * non-null.
	 */
	public static ArrayList<Category> sortCategoriesByName(ArrayList<Category> categories){
		
		Collections.sort(categories, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Category left = (Category) o1;
                Category right = (Category) o2;
                return compareCategoriesByName(left, right);
            }

            public int compareCategoriesByName(Category left, Category right) {
                int result = 0;
                if (left == null) {
                    result = 1;
                } else if (right == null) {
                    result = -1;
                } else {
                    result = left.getName().compareTo(right.getName());
                }
                return result;
            }
        });
		
		return categories;
	}

	/**
	 * Null travelers go last. The traveler whose user id equals currentUserId comes first, then
	 * travelers with a non-empty photo URL from AppUtils.getTravelerPhotoUrl come before those
	 * without one. Travelers in the same group compare as equal, so the stable sort keeps their
	 * input order. getUser() must be non-null for every non-null traveler.
	 */
	public static ArrayList<Traveler> sortTravelers(ArrayList<Traveler> list, final int currentUserId) {

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Traveler left = (Traveler) o1;
                Traveler right = (Traveler) o2;
                return compareTravelers(left, right);
            }

            public int compareTravelers(Traveler left, Traveler right) {
                int result = 0;
                if (left != null || right != null) {
                    if (left == null) {
                        result = 1;
                    } else if (right == null) {
                        result = -1;
                    } else {
                        if (left.getUser().getId() == currentUserId) {
                            result = -1;
                        } else if (right.getUser().getId() == currentUserId) {
                            result = 1;
                        } else {
                            String leftLabel = AppUtils.getTravelerPhotoUrl(left);
                            String rightLabel = AppUtils.getTravelerPhotoUrl(right);
                            // The result is non-zero only when exactly one side has a photo: a
                            // photo on the left alone gives -1, and a photo on the right alone
                            // gives 1.
                            if ((leftLabel != null && !leftLabel.equals("")) || (rightLabel != null && !rightLabel.equals(""))) {
                                if (leftLabel != null && !leftLabel.equals("")) {
                                    if (rightLabel == null || rightLabel.equals(""))
                                        result = -1;
                                } else {
                                    result = 1;
                                }
                            }
                        }
                    }
                }
                return result;
            }
        });


		return list;
	}
	
	/**
	 * Null travelers go last and the rest are sorted by ascending full name.
	 */
	public static ArrayList<Traveler> sortTravelersByName(ArrayList<Traveler> list) {

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Traveler left = (Traveler) o1;
                Traveler right = (Traveler) o2;
                return compareTravelersByName(left, right);
            }

            public int compareTravelersByName(Traveler left, Traveler right) {
                int result = 0;
                if (left == null) {
                    result = 1;
                } else if (right == null) {
                    result = -1;
                } else {
                    result = left.getFullName().compareTo(right.getFullName());
                }
                return result;
            }
        });

		return list;
	}

}
