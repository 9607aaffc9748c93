/*
 * Turns a string into its MD5 digest as lowercase hex, falling back to truncating the input when
 * no digest can be made.
 */
package com.ucweb.union.base.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates MD5 hashes for strings.
 */
public final class Hashes {

    public static String hashOrTruncate(final String origin) {
        if (TextUtils.isEmpty(origin)) { return origin; }
        // getBytes uses the platform default charset, so the digest depends on it.
        String hash = md5Hex(origin.getBytes());
        if (Strings.isBlank(hash)) {
            // With no digest, keeps up to 32 characters, the length of an MD5 hex string: a
            // 40-character input yields its first 32.
            hash = origin.substring(0, origin.length() > 32 ? 32 : origin.length());
        }
        return hash;
    }

    private static String md5Hex(final byte[] bytes) {
        String result = null;
        if (bytes != null) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                result = Strings.toHex(digest.digest(bytes));
            } catch (final NoSuchAlgorithmException e) {
                // Falls back to null.
            }
        }
        return result;
    }

}
