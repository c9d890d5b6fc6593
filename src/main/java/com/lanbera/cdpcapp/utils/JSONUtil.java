/*
 * Null-tolerant accessors over org.json objects: each getter returns null when the object is null,
 * the key is absent, or the value cannot be read as the requested type, instead of throwing
 * JSONException. Callers must therefore read null as "missing or wrong type". getStringArray also
 * separates an absent key or null object, which gives null, from a present key, which gives a list
 * of the strings read from the array.
 */
package com.lanbera.cdpcapp.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    /**
     * org.json's getString also returns non-string values such as numbers as their text, so only a
     * failed conversion reaches the catch.
     */
    public static String getString(JSONObject jsonObject, String key){
        if(jsonObject!=null && jsonObject.has(key)){
            try{
                return jsonObject.getString(key);
            }catch(JSONException e){
                return null;
            }
        }
        return null;
    }

    public static Boolean getBoolean(JSONObject jsonObject, String key){
        if(jsonObject!=null && jsonObject.has(key)){
            try{
                return jsonObject.getBoolean(key);
            }catch(JSONException e){
                return null;
            }
        }
        return null;
    }

    /**
     * org.json coerces numeric values and numeric strings, so 2.9 comes back as 2; non-numeric
     * text falls into the catch and yields null.
     */
    public static Integer getInt(JSONObject jsonObject, String key){
        if(jsonObject!=null && jsonObject.has(key)){
            try{
                return jsonObject.getInt(key);
            }catch(JSONException e){
                return null;
            }
        }
        return null;
    }
    public static JSONObject getJSONObject(JSONObject jsonObject, String key){
        if(jsonObject!=null && jsonObject.has(key)){
            try{
                return jsonObject.getJSONObject(key);
            }catch(JSONException e){
                return null;
            }
        }
        return null;
    }

    public static List<String> getStringArray(JSONObject jsonObject, String key) {
        List<String> stringList = new ArrayList<>();

        if(jsonObject!=null && jsonObject.has(key)){
            try{
                JSONArray jsonArray =  jsonObject.getJSONArray(key);

                if (jsonArray == null) { return stringList; }

                for (int i=0;i<=jsonArray.length();i++){
                    stringList.add(jsonArray.getString(i));
                }
                return stringList;
            }catch(JSONException e){
            }

            // A JSONException lands here and returns the elements added before it was thrown.
            return stringList;
        }

        return null;
    }



}
