/*
 * Turns a BaseRequest into an HTTP request on a path of a base Uri, sends it through an HTTPClient
 * made once per instance, and parses the reply into the given response class. First the host is
 * checked and the URL built. The request is then encoded as a JSON body for POST or as a query
 * string otherwise. On success Gson maps snake_case keys to camelCase fields and converts Uri and
 * TimeZone values. A null parse result is tried again as an APIError. Broadcast and
 * current-schedule responses also receive the host as their domain.
 */
package com.brivaza.bfsdk.clientapi;

import android.content.Context;
import android.net.Uri;

import com.brivaza.bfsdk.adapters.HTTPClient;
import com.brivaza.bfsdk.clientapi.request.BaseRequest;
import com.brivaza.bfsdk.clientapi.response.APIError;
import com.brivaza.bfsdk.clientapi.response.BaseResponse;
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse;
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class InternalSendRequest {

    private HTTPClient httpClient;

    public InternalSendRequest(Context context) {
        this.httpClient = new HTTPClient(context);
    }

    /**
     * Defaults to GET, so the request travels as a query string.
     */
    public void send(BaseRequest requestData, final String urlPath, final Uri uri, final Class clazz, final Callback callback) {
        this.send(requestData, urlPath, uri, clazz, callback, HTTPClient.RequestMethod.GET);
    }

    public void send(BaseRequest requestData, final String urlPath, final Uri uri, final Class clazz, final Callback callback, final int method) {
        // The check runs before anything is sent, so a missing host fails at once on the caller's
        // thread.
        if (uri == null || uri.getHost() == null) {
            callback.onFailure(new APIError(-1, "ClientAPI must have a baseUrl with a valid host"));
            return;
        }

        Uri url = uri.buildUpon().path(urlPath).build();

        HTTPClient.Request request = new HTTPClient.Request(url.toString());
        request.setMethod(method);

        // POST carries the request as a JSON body, any other method as a query string
        if (method == HTTPClient.RequestMethod.POST) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            request.setBody(gson.toJson(requestData.toDictionary()));
        } else {
            request.setQueryString(requestData.toQueryString());
        }
        httpClient.send(request, new HTTPClient.Callback() {
            @Override
            public void onSuccess(HTTPClient.Response response) {
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Uri.class, new UriDeserializer())
                        .registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer())
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();

                // clazz must extend BaseResponse, or this cast throws. JSON keys such as
                // start_time fill fields named startTime. A body that is not JSON, such as an HTML
                // error page, fails through the callback.
                BaseResponse responseData;
                try {
                    responseData = (BaseResponse) gson.fromJson(response.getBody(), clazz);
                } catch (JsonParseException e) {
                    callback.onFailure(new APIError(-1, "Could not de-serialize API response"));
                    return;
                }
                if (responseData == null) {
                    // Reached when Gson returns null, for example for an empty body. The same body
                    // is then parsed as an APIError; for an empty body that is null as well, so
                    // the generic error is sent.
                    APIError apiError = gson.fromJson(response.getBody(), APIError.class);
                    if (apiError == null) {
                        callback.onFailure(new APIError(-1, "Could not de-serialize API response"));
                    } else {
                        callback.onFailure(apiError);
                    }
                } else {
                    if (clazz == BroadcastResponse.class) {
                        ((BroadcastResponse) responseData).setDomain("https://" + uri.getHost());
                    } else if (clazz == CurrentVideoSourceScheduleResponse.class) {
                        ((CurrentVideoSourceScheduleResponse) responseData).setDomain("https://" + uri.getHost());
                    }
                    callback.onResponse(responseData);
                }
            }

            @Override
            public void onError(HTTPClient.Error error) {
                // Transport errors get the code -1, the same as local parse failures.
                callback.onFailure(new APIError(-1, error.getMessage()));
            }
        });
    }

    private class UriDeserializer implements JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Uri.parse(json.getAsString());
        }
    }

    /**
     * TimeZone.getTimeZone returns GMT for IDs it does not recognise. For example, "Europe/Paris"
     * gives that zone, while "Nowhere" gives GMT.
     */
    private class TimeZoneDeserializer implements JsonDeserializer<TimeZone> {
        @Override
        public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return TimeZone.getTimeZone(json.getAsString());
        }
    }
}
