/*
 * Pairs the last sent Location with the simple name of its source class, for GpsLocationRequest's
 * duplicate check and logging.
 */
package com.nordelia.viva.REST;

import android.location.Location;

class SentLocation {

    public String sourceClass;
    public Location location;

    SentLocation(Location location, String sourceClass) {
        this.location = location;
        this.sourceClass = sourceClass;
    }

}
