// Stand-in for the host SDK's interface of one native media ad, as an app uses it.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeMediaADData {
    String getTitle();

    String getDesc();

    String getImgUrl();

    String getIconUrl();

    boolean isAPP();

    boolean isVideoAD();

    int getAPPStatus();

    int getProgress();

    int getAPPScore();

    double getAPPPrice();

    long getDownloadCount();

    void onExposured(View view);

    void onClicked(View view);

    void bindView(MediaView mediaView, boolean controlsEnabled);

    void setMediaListener(MediaListener listener);

    void play();

    void play(int position, View listView);

    void stop();

    void replay();

    void seekTo(int position);

    void release();

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();
}
