// Stand-in for Google Maps v2's CameraUpdateFactory under the second name this project gives it; see CameraFactory.
package unnamed;

public class Factory extends CameraFactory {
}
