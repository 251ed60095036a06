/*
 * Product details of a device, checked by Device: the control string marks locks and the types
 * list marks lights.
 */
package com.nordelia.viva.gateway.device;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Product {

    @SerializedName("control")
    private String control;

    @SerializedName("types")
    private ArrayList<String> types;

    public boolean isLock() {
        return "LOCK".equals(control);
    }

    public boolean hasLight() {

        // Returns true at the first LIGHT entry; an empty list gives false.
        for (String type : types) {

            if (type.equals("LIGHT")) {
                return true;
            }
        }

        return false;
    }
}
