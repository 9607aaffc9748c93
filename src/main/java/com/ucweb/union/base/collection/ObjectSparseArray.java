/*
 * Wraps an Android SparseArray so values of any type can be stored under int keys and read back
 * with an unchecked generic cast. A wrong type fails only where the caller uses the value.
 */
package com.ucweb.union.base.collection;

import android.util.SparseArray;

@SuppressWarnings("unchecked")
public final class ObjectSparseArray {
  private final SparseArray<Object> values = new SparseArray<Object>();


  public static <T> T getOrDefault(ObjectSparseArray bundle, int key, T defaultValue) {
    // Checks that the key is present first, so a key stored with null returns null, not
    // defaultValue; a null bundle returns defaultValue.
    return bundle != null && bundle.values.indexOfKey(key) >= 0 ? bundle.<T>get(key, null) : defaultValue;
  }

  public final <T> T get(int key, T defaultValue) {
    return (T) values.get(key, defaultValue);
  }

  public final ObjectSparseArray putAll(ObjectSparseArray other) {
    for (int i = 0, size = other.values.size(); i < size; i++) {
      values.append(other.keyAt(i), other.valueAt(i));
    }
    return this;
  }

  private int keyAt(int i) {
    return values.keyAt(i);
  }

  private Object valueAt(int i) {
    return values.valueAt(i);
  }

  public final ObjectSparseArray put(int key, Object value) {
    // append is fastest for keys above every present one; for other keys it acts like put and
    // replaces any existing value.
    values.append(key, value);
    return this;
  }

  @Override
  public final String toString() {
    int i = values.size();
    if (i <= 0) {
      return "{}";
    }
    StringBuilder sb = new StringBuilder(i * 28);
    sb.append('{');
    for (int j = 0; j < i; j++) {
      if (j > 0) {
        sb.append(", ");
      }
      sb.append(keyAt(j));
      sb.append('=');
      Object obj = valueAt(j);
      if (obj != this) {
        sb.append(obj);
      } else {
        sb.append("(this Map)");
      }
    }
    sb.append('}');
    return sb.toString();
  }

  @Override
  public final Object clone()
      throws CloneNotSupportedException {
    // The copy has its own array but shares the stored value objects.
    return (new ObjectSparseArray()).putAll(this);
  }
}
