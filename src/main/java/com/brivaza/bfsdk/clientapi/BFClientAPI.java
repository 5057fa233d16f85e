/*
 * Sends typed API calls to an HTTPS host built from a domain, and hands each parsed response or
 * APIError to a Callback. The constructor builds the base Uri and sets the static DEVICE_TYPE from
 * the UI mode and from whether AmazonQuirks reports an Amazon device. Viewer and schedule calls
 * travel as GET query strings through the shared InternalSendRequest, and app-auth calls as POST
 * JSON bodies. setDomain swaps the base Uri, so only calls made afterwards go to the new host.
 * getAppConfig skips the sender: it fetches any URL and parses BFAppConfig with its own Gson
 * setup.
 */
package com.brivaza.bfsdk.clientapi;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.brivaza.bfsdk.AmazonQuirks;
import com.brivaza.bfsdk.adapters.HTTPClient;
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserRequest;
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserStatusRequest;
import com.brivaza.bfsdk.clientapi.request.BroadcastRequest;
import com.brivaza.bfsdk.clientapi.request.CurrentVideoSourceScheduleRequest;
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest;
import com.brivaza.bfsdk.clientapi.request.SectionRequest;
import com.brivaza.bfsdk.clientapi.request.SiteRequest;
import com.brivaza.bfsdk.clientapi.request.TokenUserCodeRequest;
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest;
import com.brivaza.bfsdk.clientapi.request.VideoSourceScheduleRequest;
import com.brivaza.bfsdk.clientapi.response.APIError;
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserResponse;
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserStatusResponse;
import com.brivaza.bfsdk.clientapi.response.BroadcastResponse;
import com.brivaza.bfsdk.clientapi.response.CurrentVideoSourceScheduleResponse;
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse;
import com.brivaza.bfsdk.clientapi.response.SectionResponse;
import com.brivaza.bfsdk.clientapi.response.SiteResponse;
import com.brivaza.bfsdk.clientapi.response.TokenUserCodeResponse;
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse;
import com.brivaza.bfsdk.clientapi.response.VideoSourceScheduleResponse;
import com.brivaza.bfsdk.models.appconfig.BFAppConfig;
import com.brivaza.bfsdk.models.appconfig.BFLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BFClientAPI {

    /**
     * Static and shared by every instance, so each construction overwrites it. It stays "Unset"
     * until the first BFClientAPI is constructed.
     */
    public static String DEVICE_TYPE = "Unset";
    public static String VERSION_NAME = "1.0.13";

    /**
     * Replaces the domain given to the constructor, and the base URI with it.
     */
    public void setDomain(String domain) {
        this.domain = domain;
        // Every later typed call and login URL uses the new host. A domain that gives no host is
        // only rejected when a request is sent.
        this.uri = new Uri.Builder().scheme("https").authority(this.domain).build();
    }

    public String getBaseURL() {
        return this.uri.toString();
    }

    public String getDomain() {
        return this.domain;
    }

    private String domain;
    private Uri uri;
    private final Context context;
    private final HTTPClient httpClient;
    /**
     * Holds a single HTTPClient that is shared by all typed calls on this instance.
     */
    private final InternalSendRequest sender;

    public BFClientAPI(Context context, String baseDomain) {
        this.context = context;
        this.domain = baseDomain;
        this.uri = new Uri.Builder().scheme("https").authority(baseDomain).build();
        this.httpClient = new HTTPClient(context);
        this.sender = new InternalSendRequest(context);
        // The last constructed instance decides the value that every instance sees.
        DEVICE_TYPE = BFClientAPI.getDeviceType(context);
    }

    private static String getDeviceType(Context context) {
        // Any device that AmazonQuirks does not flag counts as a Play Store device.
        boolean isPlayStore = !AmazonQuirks.INSTANCE.isAmazonDevice();

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // With no UiModeManager the result is lowercase "unknown", which sets it apart from an
        // unrecognised mode ("Unknown").
        if (uiModeManager != null)
            switch (uiModeManager.getCurrentModeType()) {
                case Configuration.UI_MODE_TYPE_UNDEFINED:
                    return isPlayStore ? "Undefined": "Undefined af";
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    return isPlayStore ? "Android TV": "Amazon Fire TV";
                case Configuration.UI_MODE_TYPE_NORMAL:
                    return isPlayStore ? "Android": "Amazon Fire";
                case Configuration.UI_MODE_TYPE_WATCH:
                    return isPlayStore ? "Android Watch" : "Watch af";
                // Reached by any mode not listed above, such as car or desk mode.
                default:
                    return isPlayStore ? "Unknown" : "Unknown af";
            }

        return isPlayStore ? "unknown" : "unknown af";
    }

    public void getSites(SiteRequest request, Callback<SiteResponse> callback) {
        // No method is given, so the call defaults to GET and the request is sent as a query
        // string. The path replaces any path on uri.
        sender.send(request, "api/viewer/site", uri, SiteResponse.class, callback);
    }

    public void getBroadcasts(BroadcastRequest request, Callback<BroadcastResponse> callback) {
        sender.send(request, "api/viewer/broadcast", uri, BroadcastResponse.class, callback);
    }

    public void getSections(SectionRequest request, Callback<SectionResponse> callback) {
        sender.send(request, "api/viewer/section", uri, SectionResponse.class, callback);
    }

    public void getPlaylists(PlaylistRequest request, Callback<PlaylistResponse> callback) {
        sender.send(request, "api/viewer/playlist", uri, PlaylistResponse.class, callback);
    }

    /**
     * The four app-auth calls use POST and send the request as a JSON body. The others send it
     * as a query string.
     */
    public void getTokenUser(AppAuthTokenUserRequest request, Callback<AppAuthTokenUserResponse> callback) {
        sender.send(request, "api/client/app/token", uri, AppAuthTokenUserResponse.class, callback, HTTPClient.RequestMethod.POST);
    }

    public void getTokenUserCode(TokenUserCodeRequest request, Callback<TokenUserCodeResponse> callback) {
        sender.send(request, "api/client/app/code", uri, TokenUserCodeResponse.class, callback, HTTPClient.RequestMethod.POST);
    }

    public void appAuthTokenUserStatus(AppAuthTokenUserStatusRequest request, Callback<AppAuthTokenUserStatusResponse> callback) {
        sender.send(request, "api/client/app/auth", uri, AppAuthTokenUserStatusResponse.class, callback, HTTPClient.RequestMethod.POST);
    }

    public void logOutTokenUser(TokenUserLogOutRequest request, Callback<TokenUserLogOutResponse> callback) {
        sender.send(request, "api/client/app/logout", uri, TokenUserLogOutResponse.class, callback, HTTPClient.RequestMethod.POST);
    }

    public void fetchVideoSourceSchedules(VideoSourceScheduleRequest request, Callback<VideoSourceScheduleResponse> callback) {
        // Passes GET explicitly, which is the same as the sender's default.
        sender.send(request, "api/client/videoSourceSchedule", uri, VideoSourceScheduleResponse.class, callback, HTTPClient.RequestMethod.GET);
    }

    public void fetchCurrentVideoSourceSchedule(CurrentVideoSourceScheduleRequest request, Callback<CurrentVideoSourceScheduleResponse> callback) {
        sender.send(request, "api/client/videoSourceSchedule/currentBroadcast", uri, CurrentVideoSourceScheduleResponse.class, callback, HTTPClient.RequestMethod.GET);
    }

    public String appAuthTokenLoginURL(String deviceId, String appScheme) {
        String query = "?device_guid=" + deviceId + "&redirect=" + appScheme + "://";
        return uri + "/auth/app" + query;
    }

    public String appAuthTokenLoginURL(String deviceID, String appScheme, String queryString) {
        return this.appAuthTokenLoginURL(deviceID, appScheme) + queryString;
    }

    public Uri defaultAuthCodeUrl() {
        Uri.Builder builder = new Uri.Builder();
        return builder.scheme("https").authority(this.domain).appendPath("auth").appendPath("code").build();
    }

    public void getAppConfig(String url, final Callback<BFAppConfig> callback) {
        // A fresh HTTPClient is created for each call. The url is used as-is, not resolved against
        // the domain, and its host is not checked.
        HTTPClient httpClient = new HTTPClient(context);
        httpClient.send(new HTTPClient.Request(url), new HTTPClient.Callback() {
            @Override
            public void onSuccess(HTTPClient.Response response) {
                // No field naming policy is set here, unlike InternalSendRequest, so JSON keys map
                // to fields by Gson's default naming.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Uri.class, new UriDeserializer())
                        .registerTypeAdapter(BFLayout.Type.class, new BFLayoutTypeDeserializer())
                        .create();

                BFAppConfig appConfigResponse;
                try {
                    appConfigResponse =  gson.fromJson(response.getBody(), BFAppConfig.class);
                } catch (JsonParseException e) {
                    appConfigResponse = null;
                }
                // Gson returns null for an empty body, and a malformed body is taken as null too,
                // so both reach onFailure.
                if (appConfigResponse == null) {
                    // The code -1 marks failures raised locally rather than by the server.
                    callback.onFailure(new APIError(-1, "Could no de-serialize AppConfig"));
                } else {
                    callback.onResponse(appConfigResponse);
                }
            }

            @Override
            public void onError(HTTPClient.Error error) {
                // Transport errors keep their message but always get the code -1.
                callback.onFailure(new APIError(-1, error.getMessage()));
            }
        });
    }

    /**
     * Turns a JSON string into a Uri with Uri.parse. A JSON null is handled by Gson before it
     * reaches this method.
     */
    private class UriDeserializer implements JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Uri.parse(json.getAsString());
        }
    }

    private class BFLayoutTypeDeserializer implements JsonDeserializer<BFLayout.Type> {
        @Override
        public BFLayout.Type deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Matching ignores case. For example, "SimulatedLive" becomes "simulatedlive" and maps
            // to SimulatedLive, while an unknown value such as "grid" maps to Unset.
            String type = json.getAsString().toLowerCase();
            if (type.equals("rows"))
                return BFLayout.Type.Rows;
            else if (type.equals("image"))
                return BFLayout.Type.Image;
            else if (type.equals("simulatedlive"))
                return BFLayout.Type.SimulatedLive;
            else if (type.equals("livelinear"))
                return BFLayout.Type.LiveLinear;
            else
                return BFLayout.Type.Unset;
        }
    }
}
