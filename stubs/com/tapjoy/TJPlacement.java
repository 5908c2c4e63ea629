/*
 * Stand-in for the Tapjoy ad SDK: a placement. There is no ad content, so a request answers
 * success with no content available, or failure when the SDK is not connected.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
    private final String mName;
    private final TJPlacementListener mListener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        mName = name;
        mListener = listener;
    }

    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + mName);
        if (Tapjoy.isConnected()) {
            mListener.onRequestSuccess(this);
        } else {
            mListener.onRequestFailure(this, new TJError(-1, "not connected"));
        }
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent " + mName);
    }
}
