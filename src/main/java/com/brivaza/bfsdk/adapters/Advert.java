/*
 * Wraps the IMA SDK to fetch and play one VAST ad for a BFPlayer. load() requests the tag URL on
 * the player's ad container. onAdsManagerLoaded starts the manager if play() came first, so play
 * and load may happen in either order. Ad events move the loaded and playing flags. The end of the
 * ad, or any error, leads to dispose(), which tears down the loader and manager and tells the
 * player the ad finished.
 */
package com.brivaza.bfsdk.adapters;

import com.brivaza.bfsdk.player.AdEndedListener;
import com.brivaza.bfsdk.player.AdErrorListener;
import com.brivaza.bfsdk.player.BFPlayer;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.util.ArrayList;
import java.util.List;

public class Advert implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener
{
    private AdsLoader adsLoader;
    private AdDisplayContainer adDisplayContainer;
    private AdsManager adsManager;
    private final BFPlayer player;
    private final List<AdEndedListener> adEndedListeners = new ArrayList<>();
    private final List<AdErrorListener> adErrorListeners = new ArrayList<>();
    private String vastUrl;
    private boolean playCalled;
    /**
     * Set by the LOADED event and also by any error. dispose() reports an error to the listeners
     * only while this is still false.
     */
    private boolean loaded;
    /**
     * True only between CONTENT_PAUSE_REQUESTED and CONTENT_RESUME_REQUESTED, so a resume event
     * with no started ad fires no ended listeners.
     */
    private boolean playing;

    public Advert(BFPlayer player, String vastUrl)
    {
        this.player = player;
        this.adsManager = null;
        this.vastUrl = vastUrl;
        this.playCalled = false;
        this.loaded = false;
        this.playing = false;
    }

    public void load()
    {
        final ImaSdkFactory factory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = factory.createImaSdkSettings();
        // Ad breaks never start on their own; the ad starts only through startAdsManager(), after
        // play() has been called.
        settings.setAutoPlayAdBreaks(false);
        adDisplayContainer = factory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(player.getAdContainer());
        adsLoader = factory.createAdsLoader(player.getContext(), settings, adDisplayContainer);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(vastUrl);
        Log.debug("REQUESTING ADS");
        Log.debug(vastUrl);
        adsLoader.requestAds(request);
    }

    /**
     * playCalled is set first so that onAdsManagerLoaded starts the ad if the load is still
     * pending; a load already under way is not started again. If the ad is loaded but the manager
     * is gone after an error or dispose, this does nothing.
     */
    public void play()
    {
        playCalled = true;
        // Loads only when nothing has been requested yet. dispose() also nulls the loader. A
        // dispose before LOADED leaves loaded false, so a later play() requests again. A dispose
        // after LOADED or after an error makes play() do nothing.
        if (! loaded && adsLoader == null)
        {
            load();
        }
        else if (adsManager != null)
        {
            Log.debug("We have an adsManager, let's start it!");
            startAdsManager();
        }
    }

    public void addEndedListener(AdEndedListener listener)
    {
         adEndedListeners.add(listener);
    }

    public void addErrorListener(AdErrorListener listener)
    {
         adErrorListeners.add(listener);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent)
    {
        Log.debug("AD ERROR");
        Log.debug(adErrorEvent.getError().getMessage());
        for (int i = 0; i < adErrorListeners.size(); i++)
        {
            adErrorListeners.get(i).onError();
        }
        // Set before dispose() so that its !loaded branch does not call the error listeners a
        // second time for the same failure.
        loaded = true;
        dispose();
    }

    @Override
    public void onAdEvent(AdEvent event)
    {
        switch (event.getType())
        {
            case LOADED:
                Log.debug("AD LOADED EVENT");
                loaded = true;
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video ad is played.
                Log.debug("CONTENT PAUSE REQUESTED");
                playing = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                Log.debug("CONTENT RESUME REQUESTED");
                if( playing )
                {
                    playing = false;
                    for (int i = 0; i < adEndedListeners.size(); i++)
                    {
                       adEndedListeners.get(i).onEnded();
                    }
                    dispose();
                }
                break;
            case ALL_ADS_COMPLETED:
                Log.debug("ALL ADS COMPLETED");
                dispose();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Log.debug("AD LOADED");
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();

        if( playCalled )
        {
            Log.debug("We called play before, let's play now");
            // Re-reads the player's ad container so the ad renders in the container current at
            // start time, not the one captured in load().
            adDisplayContainer.setAdContainer(player.getAdContainer());
            startAdsManager();
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void dispose()
    {
        releaseAdsLoader();
        destroyAdsManager();
        // Disposing before the ad has loaded counts as a failure, for example when dispose() is
        // called while the request is still in flight.
        if (!loaded) {
            for (int i = 0; i < adErrorListeners.size(); i++) {
                adErrorListeners.get(i).onError();
            }
        }
    }

    private void startAdsManager()
    {
        // The player is told this advert is playing before start(); destroyAdsManager later makes
        // the matching _finishedAd call.
        player._playingAd(this);

        adsManager.start();

    }

    private void releaseAdsLoader()
    {
        if (adsLoader != null)
        {
            adsLoader.removeAdsLoadedListener(this);
            adsLoader.removeAdErrorListener(this);
            adsLoader = null;
        }
    }

    private void destroyAdsManager()
    {
        // Runs on every dispose, even when no manager exists, so the player also gets a finished
        // call for ads that never started.
        player._finishedAd(this);

        if( adsManager != null)
        {
            // Pauses and discards the break before destroy(), then drops the reference so play()
            // and later disposes see no manager.
            adsManager.pause();
            adsManager.discardAdBreak();
            adsManager.destroy();
            adsManager = null;
        }
    }

    /**
     * Dereferences adsManager directly, so this and resume() may only be called between
     * onAdsManagerLoaded and dispose().
     */
    public void pause()
    {
        adsManager.pause();
    }

    public void resume()
    {
        adsManager.resume();
    }
}
