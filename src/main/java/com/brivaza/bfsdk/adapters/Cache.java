/*
 * Keeps player settings as one JSON object in a file in the app cache directory, read in the
 * constructor and rewritten in full on each change. The object is static, so all instances share
 * it and each new instance reloads it. A failed write disables that instance's volume reads and
 * writes.
 */
package com.brivaza.bfsdk.adapters;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Cache {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    static final long locationCacheExpireTime = 60 * 60 * 1000;

    private static final String guidKey = "guid";
    private static final String TAG = "CACHE";

    private boolean cacheDisabled = false;
    private final File cacheFile;
    private static JSONObject data;

    public Cache(Context context) {
        this.cacheFile = new File(context.getCacheDir(), "__bf_player_cache.json");
        if (! this.cacheFile.exists()) {
            data = new JSONObject();
            saveCache();
        } else {
            try (BufferedReader bufferReader = new BufferedReader(new FileReader(cacheFile))) {
                // Only the first line is read; saveCache writes data.toString(), which contains no
                // line breaks, so that one line holds the whole object.
                String cacheContents = bufferReader.readLine();
                if (cacheContents != null) {
                    data = new JSONObject(cacheContents);
                } else {
                    data = new JSONObject();
                }
            } catch (IOException e) {
                Log.error("ERROR");
                Log.error(e.toString());
                data = new JSONObject();
            } catch (JSONException e) {
                Log.error("ERROR");
                Log.error(e.toString());
                data = new JSONObject();
            }
        }
    }


    public float getVolume()
    {
        if( cacheDisabled )
        {
            return 1.0f;
        }

        try
        {
            // Volume is stored as a whole percentage, so a stored 75 reads back as 0.75. A missing
            // or non-numeric key throws, which yields 1.0.
            return data.getInt("volume") / 100.0f;
        }
        catch( Throwable ex )
        {
            return 1.0f;
        }
    }

    public void setVolume( float value )
    {
        if( cacheDisabled )
        {
            return;
        }

        try
        {
            // Floor truncates to a percent step, so 0.756 is stored as 75 and a set-then-get round
            // trip can lose up to 0.01.
            data.put("volume", Math.floor(value * 100));
        }
        catch( JSONException ex )
        {
        }

        saveCache();
    }

    private void saveCache() {
        try (FileWriter fileWriter = new FileWriter(this.cacheFile)) {
            fileWriter.write(data.toString());
        } catch (IOException e) {
            Log.error("ERROR");
            Log.error(e.toString());
            cacheDisabled = true;
        }
    }

    public void resetCache() {
        Log.debug("Attempting to reset Cache");
        try {
            // Everything except the guid is dropped; if there is no guid, getString throws and the
            // cache becomes empty.
            String id = data.getString(guidKey);
            data = new JSONObject();
            data.put(guidKey, id);
        } catch (Throwable e) {
            data = new JSONObject();
        }
        saveCache();
    }
}
