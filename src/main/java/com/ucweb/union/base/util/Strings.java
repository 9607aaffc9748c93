package com.ucweb.union.base.util;

import java.nio.charset.Charset;
import java.util.Locale;

public final class Strings {

    public static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Checks whether the given text is {@code null} or contains only space characters.
     *
     * @param text The text to check.
     * @return Whether it is {@code null}, empty or made of spaces only.
     */
    public static boolean isBlank(final String text) {
        // Only ' ' counts as blank, not tabs or newlines. Null and "" are blank.
        if (text != null) {
            for (int i = text.length() - 1; i >= 0; --i) {
                if (text.charAt(i) != ' ') { return false; }
            }
        }
        return true;
    }

    public static String nullToEmpty(final String string) {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    /**
     * Checks whether {@code checkText} is not blank and equals {@code other},
     * ignoring upper and lower case.
     *
     * @param checkText   check text
     * @param other       other text
     * @return is equal
     */
    public static boolean equalsIgnoreCaseNotBlank(String checkText, String other) {
        isBlank(other);
        // A blank checkText gives false even when both are equal; a null other gives false.
        if (!Strings.isBlank(checkText)) {
            if (checkText.equalsIgnoreCase(other)) { return true; }
        }
        return false;
    }

    /**
     * 计算java的hashcode 参考String.hashCode
     */
    public static long javaHashCode(String text) {
        // Same formula as String.hashCode, but in a long: "ab" gives 31*97+98 = 3105 either way.
        // Longer strings differ once the int form would overflow. Null text throws.
        long hash = 0;
        int length = text.length();
        if (length == 0) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + text.charAt(i);
        }
        return hash;
    }

    public static String defaultIfBlank(String text, String defaultValue) {
        String result = isBlank(text) ? defaultValue : text;
        // Removes all whitespace, inner too: " a b " becomes "ab". The second check catches input
        // made only of tabs or newlines.
        final String stripped = result.replaceAll("\\s", "");
        return isBlank(stripped) ? defaultValue : stripped;
    }

    /**
     * 将字节数组转换为小写的16进制字符串
     */
    public static String toHex(byte[] b) {
        if (b == null) {
            return "";
        }
        String stmp = "";
        String result = "";
        for (int n = 0; n < b.length; n++) {
            // & 0xFF maps the signed byte to 0..255: -1 becomes "ff", and 10 becomes "a", padded
            // to "0a".
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1) {
                result = result + "0" + stmp;
            } else {
                result = result + stmp;
            }
        }
        return result.toLowerCase(Locale.ENGLISH);
    }

    public static final String LINE_SEPARATOR;

    static {
        // The platform line separator, read once at class load.
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

}
