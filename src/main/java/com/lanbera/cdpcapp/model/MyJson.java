/*
 * Wraps a JSONObject and reads values by dot-separated paths such as "settings.wallpaper". Each
 * getter splits the key, getParent walks all segments except the last through nested objects, and
 * a JSONUtil helper reads the last segment from that parent. getMap copies one object's top-level
 * entries as strings.
 */
package com.lanbera.cdpcapp.model;

import android.os.Build;

import com.lanbera.cdpcapp.utils.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJson {
    private JSONObject config;

    /**
     * Malformed JSON is swallowed and leaves config null.
     */
    public MyJson (String json) {
        try {
            config = new JSONObject(json);
        } catch (JSONException e) {
        }
    }
    public MyJson (JSONObject json) {
        config = json;
    }

    private JSONObject getParent(String[] path) {
        JSONObject currentPath = config;
        // A segment that is missing at the current level is skipped instead of failing. For
        // example, "a.b.c" with no "a" looks for "b" at the top and reads "c" from there. A
        // present segment for which JSONUtil returns no object makes the parent null.
        for (int i = 0; i < path.length - 1; i++) {
            if (currentPath.has(path[i])) {
                currentPath = JSONUtil.getJSONObject(currentPath, path[i]);
                if (currentPath == null)
                    return null;
            }
        }
        return currentPath;
    }

    public Integer getInt(String key) {
        String[] path = key.split("\\.");
        JSONObject parent = getParent(path);
        return JSONUtil.getInt(parent, path[path.length -1]);
    }

    public Boolean getBoolean (String key) {
        String[] path = key.split("\\.");
        JSONObject parent = getParent(path);
        return JSONUtil.getBoolean(parent, path[path.length -1]);
    }

    public String get(String key) {
        String[] path = key.split("\\.");
        JSONObject parent = getParent(path);
        return JSONUtil.getString(parent, path[path.length -1]);
    }
    public JSONObject getJSONObject(String key) {
        String[] path = key.split("\\.");
        JSONObject parent = getParent(path);
        return JSONUtil.getJSONObject(parent, path[path.length -1]);
    }
    public List<String> getStringList(String key) {
        String[] path = key.split("\\.");
        JSONObject parent = getParent(path);
        return JSONUtil.getStringArray(parent, path[path.length -1]);
    }

    public boolean isEnabled (String key) {
        // Auto-unboxing means a null result from getBoolean throws NullPointerException.
        return getBoolean(key);
    }

    public static Map<String, Object> getMap(JSONObject jObject) {
        Map<String, Object> map = new HashMap<>();
        // Below API 24 the map is returned empty. Keys whose value cannot be read as a string are
        // logged and left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            jObject.keys().forEachRemaining(k -> {
                try {
                    map.put(k.toString(), jObject.getString(k.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
        return map;
    }
}
