// Stand-in for the ad service's AdRequest (own code, written from the callers): an empty request.
package com.google.android.gms.ads;

public class AdRequest {
    /** The code AdView reports: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
