// Stand-in for the host SDK's adapter that turns media events 1 to 7 into MediaListener calls.
package com.qq.e.ads.nativ;

import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.adevent.ADListener;

public class MediaListenerAdapter implements ADListener {
    private final MediaListener listener;

    public MediaListenerAdapter(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    public void onADEvent(ADEvent event) {
        switch (event.getType()) {
            case 1:
                listener.onVideoReady();
                break;
            case 2:
                listener.onVideoStart();
                break;
            case 3:
                listener.onVideoComplete();
                break;
            case 4:
                listener.onVideoError();
                break;
            case 5:
                listener.onVideoStop();
                break;
            case 6:
                listener.onReplayButtonClicked();
                break;
            case 7:
                listener.onADButtonClicked();
                break;
            default:
                break;
        }
    }
}
