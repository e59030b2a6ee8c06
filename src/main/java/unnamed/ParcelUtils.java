package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Base of the entities: writes and reads nested parcelables and dates, null included.
 */
public class ParcelUtils {

    /** Marks a null date in the parcel. */
    private static final long NO_DATE = Long.MIN_VALUE;

    protected void writeParcelable(Parcelable value, Parcel dest, int flags) {
        dest.writeParcelable(value, flags);
    }

    protected Parcelable readParcelable(Parcel source, ClassLoader loader) {
        return source.readParcelable(loader);
    }

    protected void writeDate(Date date, Parcel dest, int flags) {
        dest.writeLong(date == null ? NO_DATE : date.getTime());
    }

    protected Date readDate(Parcel source) {
        long time = source.readLong();
        return time == NO_DATE ? null : new Date(time);
    }
}
