/*
 * Immutable event carrying each city newly geocoded from a location.
 */
package com.jalvira.anbcm.gps.event;

public class GpsNewEvent {

    public final String city;

    public GpsNewEvent(String city) {
        this.city = city;
    }
}
