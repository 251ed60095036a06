/*
 * Volley retry policy that counts attempts, grows the timeout and re-sends the owning
 * BaseRestRequest. super.retry throws once attempts run out, so send() runs only while retries
 * remain. The same instance keeps its count across re-sends.
 */
package com.nordelia.viva.REST;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

public class RefreshRetryPolicy extends DefaultRetryPolicy {

    private BaseRestRequest request = null;

    public RefreshRetryPolicy(BaseRestRequest request, int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);

        this.request = request;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        super.retry(error);

        if (request != null) {
            request.send();
        }
    }

}
