/*
 * Carries the newly chosen city name; CitySelectFragment posts it through EventDispatcher when the
 * selection changes.
 */
package unnamed;

public class CityChangedEvent {

    public final String cityName;

    CityChangedEvent(String cityName) {
        this.cityName = cityName;
    }

}
