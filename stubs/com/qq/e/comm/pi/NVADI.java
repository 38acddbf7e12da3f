// Stand-in for the host SDK's plug-in interface of a native video ad loader.
package com.qq.e.comm.pi;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;

public interface NVADI {
    void loadAd(int count);

    void setBrowserType(int type);

    void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy);
}
