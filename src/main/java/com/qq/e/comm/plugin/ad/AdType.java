package com.qq.e.comm.plugin.ad;

/**
 * Ad slot types, each with the code sent to the ad server and carried in intent extras.
 */
public enum AdType {
    /**
     * The code 1 is sent as "adtype" with ad requests and reports.
     */
    NATIVEMEDIAAD(1);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the given code, or null for an unknown code. */
    public static AdType fromValue(int value) {
        // Callers must handle null, which comes back for any code not listed here.
        for (AdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
