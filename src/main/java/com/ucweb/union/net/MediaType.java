/*
 * Parses a media type string such as text/html; charset=UTF-8, keeping the lower-cased type and
 * subtype and the charset parameter. Equality and hashing use the original string unchanged.
 */
package com.ucweb.union.net;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaType {
  private static final Pattern typePattern = Pattern.compile("([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)");
  private static final Pattern parameterPattern = Pattern.compile(";\\s*(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)=(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)|\"([^\"]*)\"))?");

  private final String mediaType;
  private final String type;
  private final String subtype;

  public final String charset;

  private MediaType(final String mediaType, final String type, final String subtype, final String charset) {
    this.mediaType = mediaType;
    this.type = type;
    this.subtype = subtype;
    this.charset = charset;
  }

  public static MediaType parse(final String string) {
    Matcher typeMatcher = typePattern.matcher(string);
    // lookingAt anchors at the start only, so text after the subtype is left for the parameter
    // loop; no type/subtype prefix yields null.
    if (!typeMatcher.lookingAt()) return null;
    final String type = typeMatcher.group(1).toLowerCase(Locale.US);
    final String subtype = typeMatcher.group(2).toLowerCase(Locale.US);

    String charset = null;
    final Matcher parameterMatcher = parameterPattern.matcher(string);
    // Each pass matches one ;name=value from where the last ended; e.g. for text/plain;
    // charset=utf-8 the first pass starts at 10 and ends at the string's end.
    for (int s = typeMatcher.end(); s < string.length(); s = parameterMatcher.end()) {
      parameterMatcher.region(s, string.length());
      if (!parameterMatcher.lookingAt()) return null; // Malformed parameter.

      final String name = parameterMatcher.group(1);
      // Other parameters and a bare semicolon (name null) are skipped.
      if (name == null || !name.equalsIgnoreCase("charset")) continue;
      final String charsetParameter =
          parameterMatcher.group(2) != null ? parameterMatcher.group(2) : parameterMatcher.group(3);
      // A repeated charset must match ignoring case, or parsing throws; the last spelling is kept.
      if (charset != null && !charsetParameter.equalsIgnoreCase(charset)) {
        throw new IllegalArgumentException("Multiple different charsets: " + string);
      }
      charset = charsetParameter;
    }

    return new MediaType(string, type, subtype, charset);
  }

  @Override
  public final String toString() {
    return mediaType;
  }

  @Override
  public final boolean equals(final Object o) {
    // Comparison is case-sensitive on the whole string, so TEXT/html and text/html differ though
    // they parse to the same type.
    return o instanceof MediaType && ((MediaType) o).mediaType.equals(mediaType);
  }

  @Override
  public final int hashCode() {
    return mediaType.hashCode();
  }
}
