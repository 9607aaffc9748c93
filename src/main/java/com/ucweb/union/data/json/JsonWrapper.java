/*
 * Holds a JSON object parsed from text or given directly, and reads fields leniently. Text that
 * fails to parse leaves jsonObject null, and then both getters return their defaults.
 */
package com.ucweb.union.data.json;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonWrapper {
  public final JSONObject jsonObject;
  /**
   * The JSON text this object was parsed from; null when built from a JSONObject.
   */
  public String json;

  public JsonWrapper(final String json) {
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(json);
    } catch (final JSONException e) {
      JsonWrapper.class.getSimpleName();
      jsonObject = null;
    }
    this.jsonObject = jsonObject;
    this.json = json;
  }

  public JsonWrapper(final JSONObject object) {
    jsonObject = object;
    json = null;
  }

  public final String getString(final String field) {
    return jsonObject != null ? jsonObject.optString(field, null) : null;
  }

  /**
   * Missing fields read as null and 0; optInt also converts numeric strings.
   */
  public final int getInt(final String field) {
    return jsonObject != null ? jsonObject.optInt(field, 0) : 0;
  }
}
