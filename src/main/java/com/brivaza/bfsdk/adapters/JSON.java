/*
 * Static helpers that return a new empty JSONObject and an empty string, whatever argument each
 * receives.
 */
package com.brivaza.bfsdk.adapters;

import org.json.JSONObject;

public final class JSON {
    public static JSONObject deserialize(String jsonString)
    {
        return new JSONObject();
    }
    public static String serialize(JSONObject jsonObject)
    {
        return "";
    }

}
