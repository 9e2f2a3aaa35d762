// Stand-in for the ad service's AdView (own code, written from the callers): an empty view that
// shows no ad. Each loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Posted, so a listener set right after this call still receives the failure. */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener, so nothing is reported after this. */
    public void destroy() {
        adListener = null;
    }
}
