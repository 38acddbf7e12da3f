// Stand-in for the host SDK's media listener: one callback per media event of a video ad.
package com.qq.e.ads.nativ;

public interface MediaListener {
    void onVideoReady();

    void onVideoStart();

    void onVideoComplete();

    void onVideoError();

    void onVideoStop();

    void onReplayButtonClicked();

    void onADButtonClicked();
}
