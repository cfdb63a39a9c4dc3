// Stand-in for utilcode's LogUtils (library not available here): logs an object, or JSON text, as indented JSON.
package com.blankj.utilcode.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class LogUtils {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private LogUtils() {
    }

    public static void json(Object content) {
        String text;
        if (content instanceof String) {
            try {
                text = GSON.toJson(JsonParser.parseString((String) content));
            } catch (JsonParseException e) {
                text = (String) content;
            }
        } else {
            text = GSON.toJson(content);
        }
        Log.d("LogUtils", text);
    }
}
