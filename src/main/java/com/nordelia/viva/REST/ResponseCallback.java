/*
 * Success and error callbacks; T must match the response class passed to BaseRestRequest.
 */
package com.nordelia.viva.REST;

import com.android.volley.VolleyError;

public interface ResponseCallback<T> {

    void onSuccess(T result);

    void onError(VolleyError error);

}
