/*
 * The selection lives only in selectedItem. setSelectedItem swaps the previous and new items'
 * marker drawables, and a tap routes through it before the superclass's tap handling.
 */
package unnamed;

import android.content.Context;

import com.torvera.entities.Place;

import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/**
 * Place markers with at most one selected item. The selected marker shows the focused icon of its
 * place's category; a tap selects the item and is then passed on to the listener.
 */
public class PlaceItemOverlay<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

    private final Context context;
    private Item selectedItem;

    @SuppressWarnings("unchecked")
    public PlaceItemOverlay(Context context, List<Item> items, ItemizedIconOverlay.OnItemGestureListener listener) {
        super(context, items, listener);
        this.context = context;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Item item) {
        // The previous item is switched back to its normal icon before the new one gets the
        // focused icon.
        if (selectedItem != null) {
            showMarker(selectedItem, false);
        }
        selectedItem = item;
        if (item != null) {
            showMarker(item, true);
        }
    }

    public void clearSelection() {
        setSelectedItem(null);
    }

    public List<Item> getItems() {
        // Returns the superclass's own list, so changes to it change the overlay's items.
        return mItemList;
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        // Selecting happens before super hands the tap to the listener, so the listener already
        // sees the new selection. invalidate redraws the swapped markers.
        setSelectedItem(item);
        mapView.invalidate();
        return super.onSingleTapUpHelper(index, item, mapView);
    }

    private void showMarker(Item item, boolean selected) {
        // Items whose related object is not a Place keep whatever marker they have.
        if (item.getRelatedObject() instanceof Place) {
            Place place = (Place) item.getRelatedObject();
            item.setMarker(context.getResources().getDrawable(MapHelper.getCategoryMarkerResource(place.getCategory(), -1, selected)));
        }
    }
}
