package com.qq.e.comm.plugin.urlutil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs ad requests: the request key is an MD5 digest of app id, posId and device id, in hex.
 */
public final class UrlSigner {
    public static String sign(String appId, String posId, String did) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appId + "|" + posId + "|" + did).getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" writes each byte as two lowercase hex digits, negative bytes included, so
                // the 16-byte MD5 digest always gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
