/*
 * Converts between JSON and objects with one shared Gson that reads and writes only fields marked
 * @Expose; other fields keep their defaults when parsed.
 */
package com.fm1031.app.util.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
  private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

  public static <T> T json2Object(String json, Class<T> clazz) {
    return GSON.fromJson(json, clazz);
  }

  public static String objectToJson(Object object) {
    return GSON.toJson(object);
  }
}
