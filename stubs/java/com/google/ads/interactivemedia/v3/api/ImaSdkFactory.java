package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for Google's IMA SDK factory, for local runs and tests only (it is on the test
 * class path, ahead of the served interactivemedia jar): the served SDK runs its ad logic as
 * JavaScript in a WebView, which Robolectric does not run, so no ad would ever load or end. This
 * one fetches the VAST at the ad tag URL, and for a linear ad sends the events the real SDK sends
 * (LOADED on init; CONTENT_PAUSE_REQUESTED and STARTED on start; COMPLETED, CONTENT_RESUME_REQUESTED
 * and ALL_ADS_COMPLETED once the ad's duration has passed on the main looper's clock), or an ad
 * error when the VAST cannot be loaded or holds no linear ad. It shows no ad media. Only the
 * members the app calls are here; the jar's interfaces are implemented by proxies.
 */
public class ImaSdkFactory {

    private static final Pattern DURATION = Pattern.compile("<Linear>.*?<Duration>(\\d+):(\\d+):(\\d+)", Pattern.DOTALL);
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return proxy(ImaSdkSettings.class, (name, args) -> null);
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return proxy(AdDisplayContainer.class, (name, args) -> null);
    }

    public AdsRequest createAdsRequest() {
        String[] url = new String[1];
        return proxy(AdsRequest.class, (name, args) -> {
            if (name.equals("setAdTagUrl")) url[0] = (String) args[0];
            return name.equals("getAdTagUrl") ? url[0] : null;
        });
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        List<AdsLoader.AdsLoadedListener> loaded = new ArrayList<>();
        List<AdErrorEvent.AdErrorListener> errors = new ArrayList<>();
        return proxy(AdsLoader.class, (name, args) -> {
            switch (name) {
                case "addAdsLoadedListener": loaded.add((AdsLoader.AdsLoadedListener) args[0]); break;
                case "removeAdsLoadedListener": loaded.remove(args[0]); break;
                case "addAdErrorListener": errors.add((AdErrorEvent.AdErrorListener) args[0]); break;
                case "removeAdErrorListener": errors.remove(args[0]); break;
                case "requestAds": request(((AdsRequest) args[0]).getAdTagUrl(), loaded, errors); break;
            }
            return null;
        });
    }

    private void request(String url, List<AdsLoader.AdsLoadedListener> loaded, List<AdErrorEvent.AdErrorListener> errors) {
        new Thread(() -> {
            long ms = -1;
            String message = "No linear ad in VAST";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    Matcher m = DURATION.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        ms = 1000L * (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)));
                    }
                }
            } catch (Exception e) {
                message = "VAST could not be loaded: " + e;
            }
            long duration = ms;
            String error = message;
            main.post(() -> {
                if (duration < 0) {
                    AdErrorEvent event = adError(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, error));
                    for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errors)) l.onAdError(event);
                    return;
                }
                AdsManager manager = manager(duration);
                AdsManagerLoadedEvent event = proxy(AdsManagerLoadedEvent.class, (name, args) -> name.equals("getAdsManager") ? manager : null);
                for (AdsLoader.AdsLoadedListener l : new ArrayList<>(loaded)) l.onAdsManagerLoaded(event);
            });
        }).start();
    }

    /** One linear ad of [duration] ms that plays out on the main looper's clock. */
    private AdsManager manager(long duration) {
        List<AdEvent.AdEventListener> listeners = new ArrayList<>();
        long[] clock = {duration, -1}; // ms left, and when it last started playing (-1 before start)
        Runnable end = () -> {
            for (AdEvent.AdEventType type : new AdEvent.AdEventType[]{AdEvent.AdEventType.COMPLETED,
                    AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, AdEvent.AdEventType.ALL_ADS_COMPLETED}) {
                send(listeners, type);
            }
        };
        return proxy(AdsManager.class, (name, args) -> {
            switch (name) {
                case "addAdEventListener": listeners.add((AdEvent.AdEventListener) args[0]); break;
                case "init": send(listeners, AdEvent.AdEventType.LOADED); break;
                case "start":
                    send(listeners, AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
                    send(listeners, AdEvent.AdEventType.STARTED);
                    clock[1] = 0;
                    // falls through: the ad plays from here
                case "resume":
                    if (clock[1] >= 0 && !main.hasCallbacks(end)) {
                        clock[1] = SystemClock.uptimeMillis();
                        main.postDelayed(end, clock[0]);
                    }
                    break;
                case "pause":
                    if (main.hasCallbacks(end)) clock[0] -= SystemClock.uptimeMillis() - clock[1];
                    main.removeCallbacks(end);
                    break;
                case "discardAdBreak": case "destroy":
                    main.removeCallbacks(end);
                    listeners.clear();
                    break;
            }
            return null;
        });
    }

    private static void send(List<AdEvent.AdEventListener> listeners, AdEvent.AdEventType type) {
        AdEvent event = proxy(AdEvent.class, (name, args) -> name.equals("getType") ? type : null);
        for (AdEvent.AdEventListener l : new ArrayList<>(listeners)) l.onAdEvent(event);
    }

    private static AdErrorEvent adError(AdError error) {
        return proxy(AdErrorEvent.class, (name, args) -> name.equals("getError") ? error : null);
    }

    private interface Calls {
        Object call(String name, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Calls calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(self) : type.getSimpleName();
            }
            return calls.call(method.getName(), args);
        });
    }
}
