package com.qq.e.comm.plugin.error;

/**
 * Why an ad request failed.
 */
public final class AdError {
    /** The ad server could not be reached. */
    public static final int NETWORK_ERROR = 5001;
    /** The ad server answered with an HTTP error. */
    public static final int SERVER_ERROR = 5002;
    /** The ad server's answer was not JSON. */
    public static final int DATA_ERROR = 5003;

    /**
     * When AdRequest makes an AdError, this is one of the three codes above.
     */
    private final int errorCode;
    private final String message;

    public AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // For example, "AdError 5002: HTTP 404".
        return "AdError " + errorCode + ": " + message;
    }
}
