/*
 * VolleyError subtype that wraps an error before it is handed to the retry policy.
 */
package com.nordelia.viva.REST;

import com.android.volley.VolleyError;

public class RestError extends VolleyError {

    public RestError() {
    }

    public RestError(Throwable cause) {
        super(cause);
    }

}
