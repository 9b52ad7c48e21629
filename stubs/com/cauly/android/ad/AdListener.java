// Stand-in for the Cauly ad SDK (not here): the listener interface that MainActivity implements.
package com.cauly.android.ad;

public interface AdListener {
    void onFailedToReceiveAd(boolean paramBoolean);

    void onReceiveAd();
}
