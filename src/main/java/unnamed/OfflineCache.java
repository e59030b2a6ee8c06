/*
 * Records which trip info, place tiles, images, tips, city places and map tiles have been
 * downloaded for offline use, as int flags in the "Offline" shared preferences. Each needsX/markX
 * pair builds the same key: needsX is true while the stored value is absent or 0, and markX stores
 * 1. All writes share one editor and are committed only on every hundredth write or by clearTrip.
 * Per-POI progress and seen keys live only in memory, and place download positions are kept in the
 * "Places" preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvera.entities.Place;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OfflineCache implements StoragePaths{
	// Keeps track of which tiles have been saved and which have not, for offline use.
	private SharedPreferences settingsPrefs, offlinePrefs;
	/**
	 * Shared by every write; pending puts reach disk only when saveIntAndCommit hits its hundredth
	 * write or clearTrip commits.
	 */
	public SharedPreferences.Editor offlineEditor;

	private WriteCounter writeCounter = new WriteCounter();

	/**
	 * Kept only in memory and lost with the instance; access is guarded by synchronizing on the
	 * map itself.
	 */
	public HashMap<String, Integer> keysInMemory = new HashMap<String, Integer>();
	/**
	 * Maps a POI id to its accumulated progress; kept only in memory.
	 */
	public HashMap<Integer, Integer> countsById = new HashMap<Integer, Integer>();

	public OfflineCache(Context context) {
		this.settingsPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		this.offlinePrefs = context.getSharedPreferences("Offline", Context.MODE_PRIVATE);
		this.offlineEditor = offlinePrefs.edit();
	}

	/**
	 * For example, 99 marks stay uncommitted, and the hundredth resets the counter to 0 and
	 * commits them all. On OutOfMemoryError the commit is retried once after System.gc(), and a
	 * second failure propagates.
	 */
	private void saveIntAndCommit(String key, int value) {
		this.offlineEditor.putInt(key, value);
		writeCounter.add(1);
		if (writeCounter.isAtLeast(100)) {
			// commit only once every 100 writes
			writeCounter.setValue(0);
			try {
				this.offlineEditor.commit();
			} catch (OutOfMemoryError e) {
				System.gc();
				this.offlineEditor.commit();
			}
		}
	}

	/**
	 * An absent key reads as 0 and so counts as unmarked.
	 */
	private boolean isMarked(String key) {
		return offlinePrefs.getInt(key, 0) != 0;
	}

	private int readInt(String key){
		return offlinePrefs.getInt(key, 0);
	}

	public boolean isPoiReady(Place poi) {
		// Ready once accumulated progress reaches 45, for example 20 then 25. A level other than
		// "poi" is never ready.
		return poi.getLevel().equals("poi") && getCount(poi.getPlaceId()) >= 45;
	}

	public void savePoiProgress(Place poi, int progress) {
		if(poi.getLevel().equals("poi"))
			addCount(poi.getPlaceId(), progress);
	}

	public void addCount(int poiId, int count) {
		// getCount locks the same map, which Java allows because monitors are reentrant; holding
		// the lock across the read and the put keeps concurrent adds from losing increments.
		synchronized (countsById) {
			countsById.put(poiId, getCount(poiId) + count);
		}
	}
	public int getCount(int poiId) {
		synchronized (countsById) {
			Integer count = countsById.get(poiId);
			return count == null ? 0 : count;
		}
	}
	public void removeCount(int poiId) {
		synchronized (countsById) {
			countsById.remove(poiId);
		}
	}

	public void markKey(String key) {
		synchronized(keysInMemory) { 
			keysInMemory.put(key, 1);
		}
	}
	public boolean hasKey(String key) {
		synchronized(keysInMemory) { 
			return keysInMemory.containsKey(key);
		}
	}


	// Simple function for writing a key that corresponds to a tile.
	public String tileKey(int x, int y, int zoom) {
		// For example, tileKey(3, 5, 12) gives "x3y5z12".
		return "x"+x+"y"+y+"z"+zoom;
	}

	// Clears out all saved data (via the "is marked" functions below)
	// for a specific trip.
	@SuppressWarnings("unchecked")
	public void clearTrip(int tripId) {
		Map<String, ?> map = offlinePrefs.getAll();
		Set<String> keys = map.keySet();

		// Removes only keys whose text before the first "|" equals "tripid" + tripId exactly, so
		// clearing trip 1 leaves "tripid12|..." keys. Tile keys start with "x" and "mbtile" keys
		// contain no "|", so both survive. The commit also flushes any batched writes.
		for (String key : keys) {
			if (key.contains("|")) {
				String keyTripId = key.substring(0, key.indexOf("|"));
				if (keyTripId.equals("tripid" + tripId))
					offlineEditor.remove(key);
			}
		}

		offlineEditor.commit();
	}

	public void clearPlaceProgress(Context context, int tripId) {
		SharedPreferences tripPrefs = context.getSharedPreferences("Places", Context.MODE_PRIVATE);
		SharedPreferences.Editor tripEditor = tripPrefs.edit();

		// Zeroes the total, the three row counts and the overall timestamp; the per-row timestamps
		// keep their values.
		tripEditor.putInt("pos_" + tripId, 0);
		tripEditor.putLong("places_downloaded_" + tripId, 0);

		tripEditor.putInt("pos_" + tripId + "_3", 0);
		tripEditor.putInt("pos_" + tripId + "_2", 0);
		tripEditor.putInt("pos_" + tripId + "_1", 0);

		tripEditor.commit();
	}

	public void addPlaceProgress(Context context, int tripId, int posRow3, int posRow2, int posRow1) {
		SharedPreferences tripPrefs = context.getSharedPreferences("Places", Context.MODE_PRIVATE);
		SharedPreferences.Editor tripEditor = tripPrefs.edit();
		long now = new Date().getTime();

		// The arguments are deltas added to the stored row counts. For example, stored 3, 2, 1
		// plus 1, 1, 1 gives 4, 3, 2 and a total of 9. All four timestamps get the same now.
		posRow3 += tripPrefs.getInt("pos_" + tripId + "_3", 0);
		posRow2 += tripPrefs.getInt("pos_" + tripId + "_2", 0);
		posRow1 += tripPrefs.getInt("pos_" + tripId + "_1", 0);

		tripEditor.putInt("pos_" + tripId, posRow3+posRow2+posRow1);
		tripEditor.putLong("places_downloaded_" + tripId, now);

		tripEditor.putInt("pos_" + tripId + "_3", posRow3);
		tripEditor.putLong("places_downloaded_" + tripId + "_3", now);

		tripEditor.putInt("pos_" + tripId + "_2", posRow2);
		tripEditor.putLong("places_downloaded_" + tripId + "_2", now);

		tripEditor.putInt("pos_" + tripId + "_1", posRow1);
		tripEditor.putLong("places_downloaded_" + tripId + "_1", now);

		tripEditor.commit();
	}

	public boolean needsTripInfo(int tripId) {
		return !isMarked("tripid" + tripId + "|tripinfo");
	}
	public void markTripInfo(int tripId) {
		saveIntAndCommit("tripid" + tripId + "|tripinfo", 1);
	}

	public boolean needsPlaceTiles(int tripId, int placeID) {
		return !isMarked("tripid" + tripId + "|placeid" + placeID + "|placetiles");
	}
	public void markPlaceTiles(int tripId, int placeID) {
		saveIntAndCommit("tripid" + tripId + "|placeid" + placeID + "|placetiles", 1);
	}

	public boolean needsTravelers(int tripId) {
		return !isMarked("tripid" + tripId + "|travelers");
	}
	public void markTravelers(int tripId) {
		saveIntAndCommit("tripid" + tripId + "|travelers", 1);
	}

	public boolean needsTile(int tripId, int x, int y, int zoom) {
		// The key leaves out tripId, so a tile marked once counts as saved for every trip.
		return !isMarked("x" + x + "|y" + y + "|z" + zoom + "|tile");
	}
	public void markTile(int tripId, int x, int y, int zoom) {
		saveIntAndCommit("x" + x + "|y" + y + "|z" + zoom + "|tile", 1);
	}

	public boolean needsMapTile(int tripId) {
		return !isMarked("mbtile" + tripId);
	}
	public void markMapTile(int tripId) {
		saveIntAndCommit("mbtile" + tripId, 1);
	}

	public boolean needsCityPlaces(int tripId, int cityId) {
		return !isMarked("tripid" + tripId + "|cityid" + cityId + "|cityplaces");
	}
	/**
	 * Returns 0 when no offset has been stored.
	 */
	public int getCityPlacesOffset(int tripId, int cityId) {
		return readInt("tripid" + tripId + "|cityid" + cityId + "|cityplaces_offset");
	}
	public void markCityPlaces(int tripId, int cityId) {
		saveIntAndCommit("tripid" + tripId + "|cityid" + cityId + "|cityplaces", 1);
	}
	public void setCityPlacesOffset(int tripId, int cityId, int offset) {
		saveIntAndCommit("tripid" + tripId + "|cityid" + cityId + "|cityplaces_offset", offset);
	}

	public boolean needsPlaceImage(int tripId, int placeID) {
		return !isMarked("tripid" + tripId + "|placeid" + placeID + "|placeimage");
	}
	public void markPlaceImage(int tripId, int placeID) {
		saveIntAndCommit("tripid" + tripId + "|placeid" + placeID + "|placeimage", 1);
	}

	public boolean needsPlaceTips(int tripId, int placeID) {
		return !isMarked("tripid" + tripId + "|placeid" + placeID + "|placetips");
	}
	public void markPlaceTips(int tripId, int placeID) {
		saveIntAndCommit("tripid" + tripId + "|placeid" + placeID + "|placetips", 1);
	}

	/**
	 * Every method locks the counter, so concurrent writers neither lose increments nor read a
	 * half-updated count.
	 */
	static class WriteCounter {
		int count = 0;

		public WriteCounter() {
			this.count = 0;
		}

		public synchronized void add(int v) {
			count += v;
		}
		public synchronized void setValue(int v) {
			count = v;
		}
		public synchronized boolean isAtLeast(int v) {
			return count >= v;
		}
	}
}
