/*
 * Immutable event pairing the stored current city with a different, newly located city, in that
 * order.
 */
package com.jalvira.anbcm.gps.event;

public class GpsDiffCityEvent {

    public final String currentCity;
    public final String locatedCity;

    public GpsDiffCityEvent(String currentCity, String locatedCity) {
        this.currentCity = currentCity;
        this.locatedCity = locatedCity;
    }
}
