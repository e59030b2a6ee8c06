/*
 * Holds one place record for an Android app and fills it from two JSON shapes. parseJson reads the
 * app server's format. parseGooglePlace, when onlyId is true, reads an external service's place
 * object and turns its opening periods and price level into text through PlaceFormat. Both parsers
 * change only the fields whose keys are present and non-null, and both append to the photo list
 * rather than replacing it. writeToParcel and readFromParcel move every field except code through
 * a Parcel in one fixed order, sending each list as a count followed by its items, and CREATOR
 * rebuilds instances from that stream.
 */
package com.torvera.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torvera.R;
import com.torvera.exceptions.ErrorException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ParcelUtils;
import unnamed.PlaceFormat;

/**
 * Extends ParcelUtils for the writeParcelable, readParcelable, writeDate and readDate helpers that
 * the Parcel methods below call for nested objects and dates.
 */
public class Place extends ParcelUtils implements Parcelable  {
	
	/**
	 * Stays -1 until the int constructor, parseJson or setPlaceId assigns a value. equals and
	 * hashCode use only this field, so two places both still at -1 compare equal.
	 */
	private int placeId = -1;
	/**
	 * Set from the placelevel key and compared by getTypeLabel against fixed level names.
	 */
	private String level = "";
	private String name = "";
	private String description = "";
	private String address = "";
	private String belongsTo = "";
	/**
	 * Stays -1 when the server JSON has no parent_id.
	 */
	private int parentId = -1;
	
	/**
	 * parseJson fills this existing instance through fromJson, while readFromParcel replaces the
	 * reference with the object it reads.
	 */
	private Category category = new Category();
	private String priceText = "";
	private String openingHours = "";
	
    private String extraInfo = "";
	/**
	 * photos is filled by both parsers and searched by findMainPhoto; extraPhotos is only moved
	 * through the Parcel.
	 */
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	private ArrayList<Photo> extraPhotos = new ArrayList<Photo>();
	private ArrayList<Wishlist> wishlists = new ArrayList<Wishlist>();
	
	/**
	 * latitude and longitude stay 0.0 when no coordinates are parsed or set.
	 */
	private double latitude;
	private double longitude;
	private String website = "";
	private String phone = "";
	private String email = "";
	/**
	 * Null until a created timestamp is parsed or set; writeDate and readDate carry it, null
	 * included, through a Parcel.
	 */
	private Date createdDate = null;
	private Date updatedDate = null;
	/**
	 * Filled from stats.grade and otherwise 0.
	 */
	private double grade = 0;
	private int extraCount;
	private int tipCount;
	private int tipTotalCount;
	private int userCount;
	private int attractionCount;
	private int restaurantCount;
	private int childCount;
	private int experienceCount;
	private int regionCount;
	private int wishlistCount;
	private int offerCount;
	private int mediaCount;
	private int loveCount;
	private int likeCount;
	private int okCount;
	private int dislikeCount;
	/**
	 * Holds nested Place records, which writeToParcel and readFromParcel handle recursively with
	 * the same layout.
	 */
	private ArrayList<Place> childPlaces = new ArrayList<Place>();
	
	/**
	 * visited, active and verified are parcelled as 1 or 0 ints through their *Code methods.
	 */
	private boolean visited = false;
	private boolean active = true;
	private Rate rate = new Rate();
	private User user = new User();
	private String detailUrl = "";
	private boolean verified = false;
	/**
	 * Set only through setTimestamp and the Parcel; neither parser touches it.
	 */
	private long timestamp;
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    
    /**
     * Not written by writeToParcel, so a Place rebuilt from a Parcel keeps this -1 default.
     */
    private int code = -1;
    
    private String externalId = "";
    /**
     * Kept as the raw JSON text rather than parsed to a number.
     */
    private String rating = "0.0";
    private String reference = "";
    private String mapUrl = "";
    private String city = "";
    private String country = "";
    
    /**
     * sortScore, relevance and popularity are set only through setters and the Parcel; neither
     * parser reads them.
     */
    private float sortScore = 0;
    private float relevance = 0;
    private float popularity = 0;
	
	public Place() {
		super();
	}

	public Place(int placeId){
		super();
		this.placeId = placeId;
	}

	/**
	 * Field initializers run before this body, so every list starts empty and readFromParcel only
	 * has to append. The only caller is CREATOR.
	 */
	private Place(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * One opening interval read from an object with optional open and close sub-objects, each
	 * holding integer day and time values. Any part that is missing or null leaves its field at 0.
	 */
	public static class OpeningPeriod {
		public int openDay;
		public int closeDay;
		public int openTime;
		public int closeTime;

		public OpeningPeriod() {
		}

		public void parseJson(JSONObject jsonObject) throws ErrorException {
			try {
				// If open is present but is not a JSON object, or day or time cannot be read as an
				// int, a JSONException is raised and turned into the ErrorException below.
				if (jsonObject.has("open") && !jsonObject.isNull("open")) {
					JSONObject openJsonObject = jsonObject.getJSONObject("open");

					if (openJsonObject.has("time") && !openJsonObject.isNull("time")) {
						openTime = openJsonObject.getInt("time");
					}

					if (openJsonObject.has("day") && !openJsonObject.isNull("day")) {
						openDay = openJsonObject.getInt("day");
					}
				}

				if (jsonObject.has("close") && !jsonObject.isNull("close")) {
					JSONObject closeJsonObject = jsonObject.getJSONObject("close");

					if (closeJsonObject.has("time") && !closeJsonObject.isNull("time")) {
						closeTime = closeJsonObject.getInt("time");
					}

					if (closeJsonObject.has("day") && !closeJsonObject.isNull("day")) {
						closeDay = closeJsonObject.getInt("day");
					}
				}
			} catch (JSONException e) {
				// Every JSON failure becomes the same message and code, and the original exception
				// is not attached.
				throw new ErrorException("Error parsing the response from server", 2);
			}
		}
	}

	/**
	 * The same reference is always equal. Otherwise the objects are equal only when the other is a
	 * Place with the same placeId, so names, coordinates and every other field are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean sameSame = true;

		if (this != o) {
			if (!(o instanceof Place)) {
				sameSame = false;
			} else {
				Place that = (Place)o;
	
				if (this.getPlaceId() != that.getPlaceId()) {
					sameSame = false;
				}
			}
		}
		
		return sameSame;
	}

	/**
	 * Returning the id keeps hashCode consistent with equals: two places with id 42 are equal and
	 * both hash to 42.
	 */
	@Override
	public int hashCode() {
		return getPlaceId();
	}

	/**
	 * 0 means the Parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns only the name, which is the empty string until it is parsed or set.
	 */
	@Override
	public String toString() {
		return name;
	}	
	
    /**
     * With onlyId false, the object is treated as server JSON and handed to parseJson. With onlyId
     * true, it is read in the external service's shape. context goes to PlaceFormat and Photo, and
     * isSearch and photoReference are passed unchanged to each Photo.
     */
    public void parseGooglePlace(Context context, JSONObject jsonObject, boolean onlyId, boolean isSearch, String photoReference) throws ErrorException {
        if (!onlyId) {
            this.parseJson(jsonObject);
        } else {
            try {
                if (jsonObject.has("id") && !jsonObject.isNull("id")){
                    this.externalId = jsonObject.getString("id");
                }

                if (jsonObject.has("formatted_address") && !jsonObject.isNull("formatted_address")){
                    this.address = jsonObject.getString("formatted_address");
                }

                // vicinity is read after formatted_address, so when both keys are present,
                // vicinity is what address keeps.
                if (jsonObject.has("vicinity") && !jsonObject.isNull("vicinity")){
                    this.address = jsonObject.getString("vicinity");
                }

                if (jsonObject.has("international_phone_number") && !jsonObject.isNull("international_phone_number")){
                    this.phone = jsonObject.getString("international_phone_number");
                }

                if (jsonObject.has("website") && !jsonObject.isNull("website")) {
                    this.website = jsonObject.getString("website");
                }

                // Each periods element becomes an OpeningPeriod, and PlaceFormat turns the whole
                // list into a single string that replaces openingHours. An empty periods array
                // still calls the formatter, with an empty list.
                if (jsonObject.has("opening_hours") && !jsonObject.isNull("opening_hours")) {
                    JSONObject openingHoursObject = jsonObject.getJSONObject("opening_hours");

                    if (openingHoursObject.has("periods") && !openingHoursObject.isNull("periods")) {
                        JSONArray openingHoursArray = openingHoursObject.getJSONArray("periods");

                        ArrayList<OpeningPeriod> openingPeriods = new ArrayList<OpeningPeriod>();
                        for (int indexOH = 0; indexOH < openingHoursArray.length(); indexOH++){
                            JSONObject openingHourItem = openingHoursArray.getJSONObject(indexOH);
                            OpeningPeriod openingPeriod = new OpeningPeriod();
                            openingPeriod.parseJson(openingHourItem);
                            openingPeriods.add(openingPeriod);
                        }

                        this.openingHours = PlaceFormat.formatOpeningHours(context, openingPeriods);
                    }
                }

                if (jsonObject.has("price_level") && !jsonObject.isNull("price_level")){
                    // price_level has to be readable as an int; PlaceFormat converts it to display
                    // text using the context.
                    this.priceText = PlaceFormat.getPriceLevel(context, jsonObject.getInt("price_level"));
                }

                if (jsonObject.has("geometry") && !jsonObject.isNull("geometry")){
                    JSONObject geometryObject = jsonObject.getJSONObject("geometry");

                    if (geometryObject.has("location") && !geometryObject.isNull("location")) {
                        JSONObject locationObject = geometryObject.getJSONObject("location");

                        // The pattern keeps at most six decimals with DecimalFormat's default
                        // rounding, so 40.4167754 becomes 40.416775. Formatting follows the
                        // default locale, so a result such as 40,416775 has its comma turned back
                        // into a dot before Double.parseDouble. The pattern has no grouping, so no
                        // other separator appears.
                        DecimalFormat dc = new DecimalFormat("#.######");

                        if (locationObject.has("lat") && !locationObject.isNull("lat")){
                            this.latitude = Double.parseDouble((dc.format(locationObject.getDouble("lat"))).replace(",", "."));
                        }

                        if (locationObject.has("lng") && !locationObject.isNull("lng")){
                            this.longitude = Double.parseDouble((dc.format(locationObject.getDouble("lng"))).replace(",", "."));
                        }
                    }
                }

                if (jsonObject.has("name") && !jsonObject.isNull("name")){
                    this.name = jsonObject.getString("name");
                }

                if (jsonObject.has("rating") && !jsonObject.isNull("rating")){
                    // getString also accepts a numeric rating and returns its text, so 4.5 is
                    // stored as "4.5".
                    this.rating = jsonObject.getString("rating");
                }

                if (jsonObject.has("reference") && !jsonObject.isNull("reference")){
                    this.reference = jsonObject.getString("reference");
                }

                // Photos are appended to the existing list, so parsing the same object twice adds
                // each photo twice.
                if (jsonObject.has("photos") && !jsonObject.isNull("photos")){
                    JSONArray photosArray = jsonObject.getJSONArray("photos");

                    for (int index = 0; index < photosArray.length(); index++){
                        JSONObject photoItem = photosArray.getJSONObject(index);

                        Photo photo = new Photo();
                        photo.parseReferenceAndAttributions(context, photoItem, isSearch, photoReference);
                        this.photos.add(photo);
                    }
                }

                if (jsonObject.has("url") && !jsonObject.isNull("url")){
                    this.mapUrl = jsonObject.getString("url");
                }

                // A component supplies city when its types array contains locality, and country
                // when it contains country; a single component can set both. A later matching
                // component overwrites an earlier one, and a match without long_name leaves the
                // field unchanged.
                if (jsonObject.has("address_components") && !jsonObject.isNull("address_components")){
                    JSONArray addressComponentsArray = jsonObject.getJSONArray("address_components");

                    for (int index = 0; index < addressComponentsArray.length(); index++){
                        JSONObject addressComponentJson = addressComponentsArray.getJSONObject(index);

                        boolean containsLocality = false;
                        boolean containsCountry = false;

                        if (addressComponentJson.has("types") && !addressComponentJson.isNull("types")){
                            JSONArray types = addressComponentJson.getJSONArray("types");

                            for (int indexT = 0; indexT < types.length(); indexT++){
                                if ("locality".equals(types.getString(indexT))){
                                    containsLocality = true;
                                }

                                if ("country".equals(types.getString(indexT))){
                                    containsCountry = true;
                                }
                            }
                        }

                        if (containsLocality){
                            if (addressComponentJson.has("long_name") && !addressComponentJson.isNull("long_name")){
                                this.city = addressComponentJson.getString("long_name");
                            }
                        }

                        if (containsCountry){
                            if (addressComponentJson.has("long_name") && !addressComponentJson.isNull("long_name")){
                                this.country = addressComponentJson.getString("long_name");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Only JSONException is converted here; an ErrorException thrown by
                // OpeningPeriod.parseJson is not caught and propagates as it is.
                throw new ErrorException("Error parsing the response from server", 2);
            }
        }
    }
	
	/**
	 * Each field changes only when its key is present and non-null, so calling this on a partly
	 * filled Place merges into it rather than resetting it. The nested Category, Rate and User
	 * objects are filled in place by their own parsers.
	 */
	public void parseJson(JSONObject jsonObject) throws ErrorException {
		try {
			// A value that getInt cannot read as a number makes the whole parse fail with
			// ErrorException. Fields already assigned before that point keep their new values.
			if (jsonObject.has("id") && !jsonObject.isNull("id")){
				placeId = jsonObject.getInt("id");
			}

			if (jsonObject.has("placelevel") && !jsonObject.isNull("placelevel")){
				level = jsonObject.getString("placelevel");
			}

			if (jsonObject.has("title") && !jsonObject.isNull("title")){
				name = jsonObject.getString("title");
			}

			if (jsonObject.has("text") && !jsonObject.isNull("text")){
				description = jsonObject.getString("text");
			}

			if (jsonObject.has("parent_id") && !jsonObject.isNull("parent_id")){
				parentId = jsonObject.getInt("parent_id");
			}

			if (jsonObject.has("belongs_to") && !jsonObject.isNull("belongs_to")){
				belongsTo = jsonObject.getString("belongs_to");
			}
			
			if (jsonObject.has("street") && !jsonObject.isNull("street")){
				address = jsonObject.getString("street");
			}

			if (jsonObject.has("lat") && !jsonObject.isNull("lat")){
				latitude = jsonObject.getDouble("lat");
			}

			if (jsonObject.has("lng") && !jsonObject.isNull("lng")){
				longitude = jsonObject.getDouble("lng");
			}

			if (jsonObject.has("web") && !jsonObject.isNull("web")){
				website = jsonObject.getString("web");
			}

			if (jsonObject.has("phone") && !jsonObject.isNull("phone")){
				phone = jsonObject.getString("phone");
			}

			if (jsonObject.has("email") && !jsonObject.isNull("email")){
				email = jsonObject.getString("email");
			}

			// Only price.text is kept; any other keys under price are ignored.
			if (jsonObject.has("price") && !jsonObject.isNull("price")){
				JSONObject price = jsonObject.getJSONObject("price");
				
				if (price.has("text") && !price.isNull("text")){
					priceText = price.getString("text");
				}			
			}

			if (jsonObject.has("opening_hours") && !jsonObject.isNull("opening_hours")){
				// Here opening_hours is taken as a ready-made string, unlike parseGooglePlace,
				// which builds it from periods.
				openingHours = jsonObject.getString("opening_hours");
			}
			
			if (jsonObject.has("Category") && !jsonObject.isNull("Category")){
				category.fromJson(jsonObject.getJSONObject("Category"));
			}

			// Every counter lives under stats, and the four reaction counts sit one level deeper
			// under rate_summary. A counter that is absent keeps its earlier value, which starts
			// at 0.
			if (jsonObject.has("stats") && !jsonObject.isNull("stats")){
				JSONObject statsJson = jsonObject.getJSONObject("stats");

				if (statsJson.has("grade") && !statsJson.isNull("grade")){
					grade = statsJson.getDouble("grade");
				}

				if (statsJson.has("user_count") && !statsJson.isNull("user_count")){
					userCount = statsJson.getInt("user_count");
				}

				if (statsJson.has("tip_count") && !statsJson.isNull("tip_count")){
					tipCount = statsJson.getInt("tip_count");
				}
				
				if (statsJson.has("tip_total_count") && !statsJson.isNull("tip_total_count")){
					tipTotalCount = statsJson.getInt("tip_total_count");
				}

				if (statsJson.has("children_count") && !statsJson.isNull("children_count")){
					childCount = statsJson.getInt("children_count");
				}
				
				if (statsJson.has("attraction_count") && !statsJson.isNull("attraction_count")){
					attractionCount = statsJson.getInt("attraction_count");
				}
				
				if (statsJson.has("restaurant_count") && !statsJson.isNull("restaurant_count")){
					restaurantCount = statsJson.getInt("restaurant_count");
				}
				
				if (statsJson.has("experience_count") && !statsJson.isNull("experience_count")){
					experienceCount = statsJson.getInt("experience_count");
				}
				
				if (statsJson.has("region_count") && !statsJson.isNull("region_count")){
					regionCount = statsJson.getInt("region_count");
				}
				
				if (statsJson.has("wishlist_count") && !statsJson.isNull("wishlist_count")){
					wishlistCount = statsJson.getInt("wishlist_count");
				}
				
				if (statsJson.has("offer_count") && !statsJson.isNull("offer_count")){
					offerCount = statsJson.getInt("offer_count");
				}

				if (statsJson.has("media_count") && !statsJson.isNull("media_count")){
					mediaCount = statsJson.getInt("media_count");
				}
				
				if (statsJson.has("rate_summary") && !statsJson.isNull("rate_summary")){
					JSONObject rateJson = statsJson.getJSONObject("rate_summary");

					if (rateJson.has("love_count") && !rateJson.isNull("love_count")){
						loveCount = rateJson.getInt("love_count");
					}
					
					if (rateJson.has("like_count") && !rateJson.isNull("like_count")){
						likeCount = rateJson.getInt("like_count");
					}
					
					if (rateJson.has("ok_count") && !rateJson.isNull("ok_count")){
						okCount = rateJson.getInt("ok_count");
					}
					
					if (rateJson.has("dislike_count") && !rateJson.isNull("dislike_count")){
						dislikeCount = rateJson.getInt("dislike_count");
					}
				}

			}

			if (jsonObject.has("created") && !jsonObject.isNull("created")){
	            //esto es en segundos no milisegundos asi que lo multiplico por mil y genero el Date a partir de un long; //1389600540 --> 1389600540000L
				createdDate = new Date(jsonObject.getLong("created") * 1000L);
			}

			// Also given in seconds and scaled the same way as created.
			if (jsonObject.has("updated") && !jsonObject.isNull("updated")){
				updatedDate = new Date(jsonObject.getLong("updated") * 1000L);
			}

			// Appends each photo without clearing the list, the same as parseGooglePlace does.
			if (jsonObject.has("photos") && !jsonObject.isNull("photos")){
				JSONArray photosArray = jsonObject.getJSONArray("photos");
				
				for (int indexPhotos = 0; indexPhotos < photosArray.length(); indexPhotos++){
					JSONObject photoJsonObject = photosArray.getJSONObject(indexPhotos);
					
					Photo photo = new Photo();
					photo.fromJson(photoJsonObject);
					
					photos.add(photo);
				}
			}

			if (jsonObject.has("Rate") && !jsonObject.isNull("Rate")){
				rate.fromJson(jsonObject.getJSONObject("Rate"));
			}
			
			if (jsonObject.has("User") && !jsonObject.isNull("User")){
				user.readFromJson(jsonObject.getJSONObject("User"));
			}
			
			if (jsonObject.has("url") && !jsonObject.isNull("url")){
				detailUrl = jsonObject.getString("url");
			}

			// A nested services entry can supply externalId and mapUrl, the same fields that
			// parseGooglePlace fills directly; whichever write runs last is kept.
			if (jsonObject.has("services") && !jsonObject.isNull("services")) {
				JSONObject servicesJson = jsonObject.getJSONObject("services");

				if (servicesJson.has("google") && !servicesJson.isNull("google")){
					JSONObject googleJson = servicesJson.getJSONObject("google");

					if (googleJson.has("id") && !googleJson.isNull("id")){
						this.externalId = googleJson.getString("id");
					}

					if (googleJson.has("url") && !googleJson.isNull("url")){
						this.mapUrl = googleJson.getString("url");
					}
				}
			}
			
		} catch (JSONException e) {
			throw new ErrorException("Error parsing the response from server", 2);
		}
	}
	
	/**
	 * Scans in list order and returns the first photo whose isMain is true. It returns null when
	 * the list is empty or no photo is marked, so callers must check the result.
	 */
	public Photo findMainPhoto(){
		for (Photo photo: photos){
			if (photo.isMain()){
				return photo;
			}
		}
		
		return null;
	}
	
	/**
	 * The order here is the wire format. readFromParcel must read the same types in the same
	 * sequence, or every later value shifts. A new field needs a write here and a matching read
	 * there at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(placeId);
		dest.writeString(level);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(address);
		dest.writeString(belongsTo);
		dest.writeInt(parentId);
		
		writeParcelable(category, dest, flags);
		dest.writeString(priceText);
		dest.writeString(openingHours);
		dest.writeString(extraInfo);
		
		// Each list is written as its size followed by its items, and the reader uses that size as
		// its loop bound.
		dest.writeInt(photos.size());
		for (Photo photo: photos){
			writeParcelable(photo, dest, flags);
		}
		
		dest.writeInt(extraPhotos.size());
		for (Photo extraPhoto: extraPhotos){
			writeParcelable(extraPhoto, dest, flags);
		}
		
		dest.writeInt(wishlists.size());
		for (Wishlist wishlist: wishlists){
			writeParcelable(wishlist, dest, flags);
		}
		
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(website);
		dest.writeString(phone);
		dest.writeString(email);
		writeDate(createdDate, dest, flags);
		writeDate(updatedDate, dest, flags);
		dest.writeDouble(grade);
		dest.writeInt(extraCount);
		dest.writeInt(tipCount);
		dest.writeInt(tipTotalCount);
		dest.writeInt(userCount);
		// childCount is written before attractionCount, not in declaration order; readFromParcel
		// mirrors this order.
		dest.writeInt(childCount);
		dest.writeInt(attractionCount);
		dest.writeInt(restaurantCount);
		dest.writeInt(experienceCount);
		dest.writeInt(regionCount);
		dest.writeInt(wishlistCount);
		dest.writeInt(offerCount);
		dest.writeInt(mediaCount);
		dest.writeInt(loveCount);
		dest.writeInt(likeCount);
		dest.writeInt(okCount);
		dest.writeInt(dislikeCount);
		
		dest.writeInt(childPlaces.size());
		for (Place childPlace: childPlaces){
			writeParcelable(childPlace, dest, flags);
		}
		
		// Booleans travel as 1 or 0 ints.
		dest.writeInt(getVisitedCode());
		dest.writeInt(getActiveCode());
		writeParcelable(rate, dest, flags);
		writeParcelable(user, dest, flags);
		dest.writeString(detailUrl);
		dest.writeLong(timestamp);
        dest.writeInt(offers.size());
        for (Offer offer: offers){
            writeParcelable(offer, dest, flags);
        }
		dest.writeInt(getVerifiedCode());

        dest.writeString(externalId);
        dest.writeString(rating);
        dest.writeString(reference);
        dest.writeString(mapUrl);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeFloat(sortScore);
        dest.writeFloat(relevance);
        dest.writeFloat(popularity);
	}

	/**
	 * Reads back exactly what writeToParcel wrote. Lists are appended to, so it relies on the
	 * empty lists of a fresh instance; running it on a filled Place would duplicate items.
	 */
	public void readFromParcel(Parcel in) {
		placeId = in.readInt();
		level = in.readString();
		name = in.readString();
		description = in.readString();
		address = in.readString();
		belongsTo = in.readString();
		parentId = in.readInt();
		
		category = (Category)readParcelable(in, Category.class.getClassLoader());
		priceText = in.readString();
		openingHours = in.readString();
		extraInfo = in.readString();
		
		// The count is read once, in the loop initializer, before any item, which matches the size
		// written ahead of the photos.
		for (int indexP = 0, totalP = in.readInt(); indexP < totalP; indexP++){
			Photo photo = (Photo)readParcelable(in, Photo.class.getClassLoader());			
			photos.add(photo);
		}
	
		for (int indexP = 0, totalP = in.readInt(); indexP < totalP; indexP++){
			Photo photo = (Photo)readParcelable(in, Photo.class.getClassLoader());			
			extraPhotos.add(photo);
		}		

		for (int indexW = 0, totalW = in.readInt(); indexW < totalW; indexW++){
			Wishlist wishlist = (Wishlist)readParcelable(in, Wishlist.class.getClassLoader());
			wishlists.add(wishlist);
		}
		
		latitude = in.readDouble();
		longitude = in.readDouble();
		website = in.readString();
		phone = in.readString();
		email = in.readString();
		createdDate = readDate(in);
		updatedDate = readDate(in);
		grade = in.readDouble();
		extraCount = in.readInt();
		tipCount = in.readInt();
		tipTotalCount = in.readInt();
		userCount = in.readInt();
		childCount = in.readInt();
		attractionCount = in.readInt();
		restaurantCount = in.readInt();
		experienceCount = in.readInt();
		regionCount = in.readInt();
		wishlistCount = in.readInt();
		offerCount = in.readInt();
		mediaCount = in.readInt();
		loveCount = in.readInt();
		likeCount = in.readInt();
		okCount = in.readInt();
		dislikeCount = in.readInt();
	
		for (int indexPl = 0, totalPl = in.readInt(); indexPl < totalPl; indexPl++){
			Place childPlace = (Place)readParcelable(in, Place.class.getClassLoader());
			childPlaces.add(childPlace);
		}
	
		// Only an exact 1 restores true.
		setVisitedCode(in.readInt());
		setActiveCode(in.readInt());

		rate = (Rate)readParcelable(in, Rate.class.getClassLoader());
		user = (User)readParcelable(in, User.class.getClassLoader());
		detailUrl = in.readString();
		timestamp = in.readLong();
        for (int indexO = 0, totalO = in.readInt(); indexO < totalO; indexO++){
            Offer offer = (Offer)readParcelable(in, Offer.class.getClassLoader());
            offers.add(offer);
        }
		setVerifiedCode(in.readInt());

        externalId = in.readString();
        rating = in.readString();
        reference = in.readString();
        mapUrl = in.readString();
        city = in.readString();
        country = in.readString();
        sortScore = in.readFloat();
        relevance = in.readFloat();
        popularity = in.readFloat();
	}
	
    /**
     * Android reads this static field to rebuild Place objects; createFromParcel goes through the
     * private constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
        	return new Place[size];
        }
    };

    public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBelongsTo() {
		return belongsTo;
	}

	public void setBelongsTo(String belongsTo) {
		this.belongsTo = belongsTo;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	public void setOpeningHours(String openingHours) {
		this.openingHours = openingHours;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this Place.
	 */
	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	/**
	 * Copies the elements into the owned list instead of keeping the caller's list. Passing the
	 * list returned by getPhotos empties it, because clear runs before addAll, and a null argument
	 * throws from addAll.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		this.photos.clear();
		this.photos.addAll(photos);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public double getGrade() {
		return grade;
	}

	public void setGrade(double grade) {
		this.grade = grade;
	}

	public int getExtraCount() {
		return extraCount;
	}

	public void setExtraCount(int extraCount) {
		this.extraCount = extraCount;
	}

	public int getTipCount() {
		return tipCount;
	}

	public void setTipCount(int tipCount) {
		this.tipCount = tipCount;
	}

	public int getTipTotalCount() {
		return tipTotalCount;
	}

	public void setTipTotalCount(int tipTotalCount) {
		this.tipTotalCount = tipTotalCount;
	}
	
	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public int getAttractionCount() {
		return attractionCount;
	}

	public void setAttractionCount(int attractionCount) {
		this.attractionCount = attractionCount;
	}
	
	public int getChildCount() {
		return childCount;
	}

	public void setRestaurantCount(int restaurantCount) {
		this.restaurantCount = restaurantCount;
	}
	
	public int getRestaurantCount() {
		return restaurantCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	
	public int getExperienceCount() {
		return experienceCount;
	}

	public void setExperienceCount(int experienceCount) {
		this.experienceCount = experienceCount;
	}
	
	public int getWishlistCount() {
		return wishlistCount;
	}

	public void setWishlistCount(int wishlistCount) {
		this.wishlistCount = wishlistCount;
	}
	
	public int getOfferCount() {
		return offerCount;
	}

	public void setOfferCount(int offerCount) {
		this.offerCount = offerCount;
	}
	
	public int getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(int mediaCount) {
		this.mediaCount = mediaCount;
	}
	
	public int getLoveCount() {
		return loveCount;
	}

	public void setLoveCount(int loveCount) {
		this.loveCount = loveCount;
	}
	
	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	
	public int getOkCount() {
		return okCount;
	}

	public void setOkCount(int okCount) {
		this.okCount = okCount;
	}
	
	public int getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(int dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public ArrayList<Place> getChildPlaces() {
		return childPlaces;
	}

	public int getRegionCount() {
		return regionCount;
	}

	public void setRegionCount(int regionCount) {
		this.regionCount = regionCount;
	}

	/**
	 * Same copy-into behaviour as setPhotos, including the empty result when given the list from
	 * getChildPlaces.
	 */
	public void setChildPlaces(ArrayList<Place> childPlaces) {
		this.childPlaces.clear();
		this.childPlaces.addAll(childPlaces);
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	/**
	 * Parcel form of visited: true gives 1 and false gives 0.
	 */
	public int getVisitedCode() {
		return visited == true ? 1 : 0;
	}
	
	/**
	 * Any value other than 1, such as 0, 2 or -1, gives false.
	 */
	public void setVisitedCode(int visitedCode) {
		visited = visitedCode == 1;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getActiveCode() {
		return active == true ? 1 : 0;
	}
	
	public void setActiveCode(int activeCode) {
		active = activeCode == 1;
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	public int getVerifiedCode() {
		return verified == true ? 1 : 0;
	}
	
	public void setVerifiedCode(int verifiedCode) {
		verified = verifiedCode == 1;
	}
	
	public Rate getRate() {
		return rate;
	}

	public void setRate(Rate rate) {
		this.rate = rate;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

    /**
     * False for null or the empty string; any other text, including whitespace, counts as an id.
     */
    public boolean hasExternalId(){
        return this.externalId != null && !this.externalId.equals("");
    }

    public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

    public String getRating() {
        return rating;
    }

    public String getReference() {
        return reference;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    public ArrayList<Offer> getOffers() {
        return offers;
    }

    /**
     * Same copy-into behaviour as setPhotos: clear runs first, so passing the list from getOffers
     * leaves it empty.
     */
    public void setOffers(ArrayList<Offer> offers) {
        this.offers.clear();
        this.offers.addAll(offers);
    }

    public float getSortScore() {
        return sortScore;
    }

    public void setSortScore(float sortScore) {
        this.sortScore = sortScore;
    }

    public float getRelevance() {
        return relevance;
    }

    public void setRelevance(float relevance) {
        this.relevance = relevance;
    }

    public float getPopularity() {
        return popularity;
    }

    public void setPopularity(float popularity) {
        this.popularity = popularity;
    }

    public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

    /**
     * Maps level to a localized label for poi, city, region, state or country. Any other value,
     * including the empty default, returns an empty string. level must not be null, because equals
     * is called on it.
     */
    public String getTypeLabel(Context context){
        String label = "";

        if (this.level.equals("poi")){
            label = context.getString(R.string.label_place_type);
        } else if (this.level.equals("city")){
            label = context.getString(R.string.label_city_type);
        } else if (this.level.equals("region")){
            label = context.getString(R.string.label_region_type);
        } else if (this.level.equals("state")){
            label = context.getString(R.string.label_state_type);
        } else if (this.level.equals("country")){
            label = context.getString(R.string.label_country_type);
        }

        return label;
    }
}
