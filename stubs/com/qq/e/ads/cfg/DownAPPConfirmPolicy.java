// Stand-in for the host SDK's policy of asking before an app download.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    /** Asks only off Wi-Fi. */
    Default(0),
    /** Always asks. */
    Always(1),
    /** Never asks. */
    NOConfirm(2);

    private final int value;

    DownAPPConfirmPolicy(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
