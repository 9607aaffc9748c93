/*
 * Turns a successful response into a T by passing the body text to a T constructor found by
 * reflection, then calls onSuccess. Unsuccessful, null or blank responses, read errors and
 * construction errors all give onSuccess(null).
 */
package com.ucweb.union.net;

import com.ucweb.union.base.util.Reflection;
import com.ucweb.union.base.util.Strings;

import java.io.IOException;

public abstract class TypedCallback<T> implements Callback {
  private static final String TAG = TypedCallback.class.getSimpleName();
  /**
   * The class built from the response body; it needs a constructor taking a single String.
   */
  private final Class<T> type;

  public TypedCallback(final Class<T> type) {
    this.type = type;
  }

  /** Maps a boxed type to its primitive type; other types are returned unchanged. */
  private static Class<?> unwrapPrimitive(final Class<?> clazz) {
    final Class<?> unwrapped =
        clazz.equals(Boolean.class) ? boolean.class
      : clazz.equals(Integer.class) ? int.class
      : clazz.equals(Float.class) ? float.class
      : clazz.equals(Double.class) ? double.class
      : clazz.equals(Short.class) ? short.class
      : clazz.equals(Long.class) ? long.class
      : clazz.equals(Byte.class) ? byte.class
      : clazz.equals(Character.class) ? char.class
      : clazz;

    return unwrapped;
  }

  @Override
  public final void onResponse(final Response response) throws HttpException {
    T value = null;

    // An unsuccessful response is not routed to onFailure; it reaches onSuccess as null.
    if (response != null && response.isSuccessful()) {
      final ResponseBody body = response.body;
      String data = null;

      try {
        data = body.string();
      } catch (final IOException e) {
        final Object[] logArgs = {e.getMessage(), response.request.url.toString()};
      }

      if (!Strings.isBlank(data)) {
        try {
          final Object[] args = {data};
          final Class<?>[] types = new Class<?>[1];
          // Builds the constructor signature from the runtime classes of args; with one String
          // argument this looks for T(String).
          for (int i = 0; i <= 0; i++) {
            types[i] = unwrapPrimitive(args[i].getClass());
          }
          value = Reflection.newInstance(type, types, args);
        } catch (final Exception e) {
          final Object[] logArgs = {e.getMessage(), response.request.url.toString(), data};
        }
      }
    }

    onSuccess(value);
  }

  public abstract void onSuccess(T value);
}
