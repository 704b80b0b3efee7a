/*
 * Immutable event carrying the city the user confirmed switching to.
 */
package com.jalvira.anbcm.gps.event;

public class GpsCityChangedEvent {

    public final String city;

    public GpsCityChangedEvent(String city) {
        this.city = city;
    }
}
