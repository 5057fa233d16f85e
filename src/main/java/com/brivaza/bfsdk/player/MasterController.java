/*
 * Drives a playback session from a VMAP document. refreshVmap fetches and parses the document,
 * creates a live or on-demand state machine once, queues pre-rolls, and sends geoblocked content
 * through a location lookup before startContentPlayback. The state machine calls back into
 * playNextAsset, which plays the queued pre-rolls one after another, then the content, and
 * preloads a mid-roll. Player metadata events start a countdown that swaps the preloaded mid-roll
 * in. HTTP, location and timer callbacks share the fields. dispose sets isDisposed so that
 * callbacks which check it stop, then releases timers, ads, the state machine and analytics.
 */
package com.brivaza.bfsdk.player;

import com.brivaza.bfsdk.SettingsManager;
import com.brivaza.bfsdk.adapters.Advert;
import com.brivaza.bfsdk.adapters.Cache;
import com.brivaza.bfsdk.adapters.HTTPClient;
import com.brivaza.bfsdk.adapters.Location;
import com.brivaza.bfsdk.adapters.Log;
import com.brivaza.bfsdk.adapters.PlayerInstance;
import com.brivaza.bfsdk.adapters.Timer;
import com.brivaza.bfsdk.adapters.XML;
import com.brivaza.bfsdk.models.api.AppAuthLimits;
import com.brivaza.bfsdk.models.general.BFBroadcastEnums;
import com.brivaza.bfsdk.models.vmap.AdBreak;
import com.brivaza.bfsdk.models.vmap.VMAP;
import com.brivaza.bfsdk.player.statemachines.LivePlayerStateMachine;
import com.brivaza.bfsdk.player.statemachines.OnDemandPlayerStateMachine;
import com.brivaza.bfsdk.player.statemachines.PlayerStateMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles overall display and player logic for the SDK.
 * Manages all state transitions and handles ad display.
 */
class MasterController {
	private static final String TAG = "MasterController";

	/**
	 * The player this controller drives; every display, ad-break and playback call goes through
	 * it.
	 */
	private final BFPlayer player;
	private final HTTPClient httpClient;

	/**
	 * Replaced on each successful refresh; most methods read it without a null check, so they rely
	 * on a refresh having succeeded first.
	 */
	private VMAP vmap;
	private Timer stateTimer;
	private final Cache cache;
	private final KinesisManager analytics;

	/**
	 * Created only on the first successful refresh, so a VMAP that later switches between live and
	 * on-demand keeps the first machine type.
	 */
	private PlayerStateMachine playerStateMachine;

	private boolean audioOnly;
	private String vmapUrl;
	private Timer refreshVMAPTimer;
	private String overrideUrl;
	private Timer m3u8Timer;
	/**
	 * Set once by dispose; async callbacks test it so a late response does not restart work on a
	 * disposed controller.
	 */
	private boolean isDisposed = false;

	private Timer adLoadTimer;
	private Advert preloadedAd;
	private Advert playingAd;
	private Timer adMetaDataTimer;
	/**
	 * Seconds left in the current mid-roll break; rollAd lowers it by one per tick and ends the
	 * break at zero.
	 */
	private int midRollDuration;
	private boolean prerollHasPlayed;
	/**
	 * Keeps later refreshes from queueing the same pre-rolls a second time once loadPrerolls has
	 * run.
	 */
	private  boolean prerollHasLoadedFromVmap;
	private List<Advert> prerolls;
	/**
	 * Retry delay for a failed mid-roll load, doubled on each failure: 1000, 2000, 4000, 8000,
	 * 16000, then held at 32000.
	 */
	private int adLoadTimeout;

	/**
	 * Each attempt flag is set after its lookup finishes, so the recursive geoblock handler cannot
	 * retry the same method forever.
	 */
	private boolean triedPaidGeoLocation;
	private boolean triedFreeGeoLocation;
	private Location.Info location;

	/**
	 * Counts the content-URI refresh retries in playNextAsset and is reset to zero once content is
	 * found.
	 */
	private int triedNextAssetFailedAttempts = 0;

	/**
	 * Builds the services from the application context so they do not hold the activity context,
	 * then routes player state changes to the state machine and stream metadata to the ad-break
	 * handler.
	 */
	public MasterController(BFPlayer player) {
		// Services
		this.player = player;
		this.httpClient = new HTTPClient(player.getContext().getApplicationContext());
		cache = new Cache(player.getContext().getApplicationContext());
		analytics = new KinesisManager(player.getContext().getApplicationContext());

		// Setup listeners
		player.addStateChangeListener((oldState, newState) -> {
			// Handle player state transitions
			playerStateMachine(newState);
		});
		player.addMetadataListener(metadata -> {
			// Handle metadata events
			handleMetadata(metadata);
		});

		// Internal members
		m3u8Timer = null;
		stateTimer = null;
		prerollHasPlayed = false;

		prerolls = new ArrayList<>();
		// Starting delay for the mid-roll reload backoff; the first failure doubles it to 2000
		// before the timer is made.
		adLoadTimeout = 1000;

		triedPaidGeoLocation = false;
		triedFreeGeoLocation = false;
		location = null;
	}

	public boolean isAudioOnly() {
		return audioOnly;
	}

	public void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;
	}

	public void setLocation(Location.Info location) {
		this.location = location;
	}

	public void setVmapUrl(String vmapUrl) {
		this.vmapUrl = vmapUrl;
	}
	public void setOverrideUrl(String overrideUrl) {
		this.overrideUrl = overrideUrl;
	}

	/**
	 * Fetches and parses the VMAP, then sets up the state machine, pre-rolls, analytics and either
	 * the geolocation flow or playback. It is also re-entered from the live state machine and from
	 * the content-missing retry timer.
	 */
	public void refreshVmap() {
		// Check for disposed
		if (isDisposed) {
			return;
		}

		// Indicate attempting to refresh to log
		Log.debug(TAG, "==== VMAP REFRESH REQUEST ====");
		HTTPClient.Request request = new HTTPClient.Request(vmapUrl);
		Log.debug(TAG, "VMAP URL: " + vmapUrl);

		// Query for needed information
		httpClient.send(request, new HTTPClient.Callback() {
			@Override
			public void onSuccess(HTTPClient.Response response) {

				try {
					// Attempt to extract VMAP
					vmap = VMAP.fromXML(XML.deserialize(response.getBody()));
				} catch (Exception ex) {
					Log.debug(TAG, "Failed to parse VMAP");
					Log.error(ex.getMessage());
					Log.error(ex.getLocalizedMessage());
					ex.printStackTrace();
					Log.error("Failed to refresh VMAP");

					// A parse failure leaves the previous vmap in place and shows the failure
					// message instead of continuing.
					player.display(DisplayMessages._contentFailedMessage, -1, false);
					return;
				}

				vmap.setURL(vmapUrl);

				// The anonymous subclasses connect the state machine's callbacks to playNextAsset
				// and, for live content, to this refresh.
				if(playerStateMachine == null) {
					if(vmap.isContentLive()) {
						playerStateMachine = new LivePlayerStateMachine(player, audioOnly, vmap, httpClient,vmapUrl) {


							@Override
							public void onPlayNextAssets() {
								playNextAsset();
							}

							@Override
							public void onRefreshVMAP() {
								refreshVmap();
							}

						};
					}
					else {
						playerStateMachine = new OnDemandPlayerStateMachine(player, audioOnly) {
							@Override
							public void onPlayNextAssets() {
								playNextAsset();
							}
						};
					}
				}

				Log.debug(TAG, "==== VMAP REFRESHED ====");

				if(vmap.getPrerolls().size() == 0) {
					Log.debug(TAG,"NO PREROLL!");
					prerollHasPlayed = true;
				}else{
					Log.debug(TAG,"PREROLLS EXIST!");
					// Pre-rolls are considered only once per session: not after they have played,
					// and not after they were queued by an earlier refresh.
					if(prerollHasPlayed == false && prerollHasLoadedFromVmap == false) {
						Log.debug(TAG, "Prerolls have not yet been loaded or played!");
						Date now = Calendar.getInstance().getTime();
						Date lastPreroll = SettingsManager.INSTANCE.fetchLastPreRollPlayTime(player.getContext());


						Log.debug(TAG, "    lastPreroll   : " + lastPreroll);
						Log.debug(TAG, "    now           : " + now);
						Log.debug(TAG, "    prerollTimeout: " + vmap.getPrerollTimeout());


						// The timeout is multiplied by 60000, so it is read as minutes. With a
						// timeout of 30 and a last pre-roll 10 minutes ago, 600000 ms is at most
						// 1800000 ms, so pre-rolls are skipped. A negative difference, where the
						// stored time lies in the future, reloads them.
						if(lastPreroll != null && (now.getTime() - lastPreroll.getTime()) <= (vmap.getPrerollTimeout() * 60000) && !((now.getTime() - lastPreroll.getTime()) < 0)) {
							prerollHasPlayed = true;
						}
						else {

							// Empties the queue before loadPrerolls appends, so the queue holds
							// only this VMAP's adverts.
							prerolls.clear();
							// Load the prerolls to play
							loadPrerolls();

						}
					}
				}


				// Check for content availability
				if(vmap.isContentUnavailable()) {
					player.display(DisplayMessages._unavailableMessage, -1, false);
					player.disableControls();
					return;
				}



				// Log information
				analytics.setup(player, vmap);

				// Set the player poster
				player.setPoster(vmap.getPoster());

				// Show buffering state
				player.isBuffering(true);

				// Handle geo-location flow
				if (vmap.isGeoblocked()) {
					// A location set from outside skips the lookups and goes straight to signing
					// and playback.
					if(location != null) {
						geoSuccess();
					} else {
						handleGeoBlock();
					}
				} else {
					startContentPlayback();
				}
			}

			@Override
			public void onError(HTTPClient.Error error) {
				Log.error("Failed to refresh VMAP");
				player.display(DisplayMessages._contentFailedMessage, -1, false);
			}
		});
	}

	// ---------------------------------------
	// '' BEGIN GEOLOCATION HANDLER ''
	// ---------------------------------------
	private void handleGeoBlock() {
		// Determine needed steps
		boolean useCoordinates = !triedPaidGeoLocation && vmap.usePaidGeoLocation() && Location.Companion.supportsTriangulation();
		boolean useFreeLocationServices = !triedFreeGeoLocation && vmap.allowUntrustedGeoLocation();
		boolean useIpGeoLocation = !triedPaidGeoLocation && vmap.usePaidGeoLocation() && vmap.allowIpLookup();

		// An IP address is needed for signing
		Log.debug(TAG, "Handling geoblocked broadcast...");
		// Without the VMAP's IP address the location cannot be signed, so the flow stops here and
		// playback is not started.
		if (vmap.getIpAddres() == null) {
			Log.error("No IP Address available in VMAP for Geo Location signing");
			return;
		}

		// Handle direction
		if (useCoordinates) {
			Log.debug(TAG, "Utilizing paid geolocation (triangulation)");

			// Utilize the Location class to handle lookups
			Location.Companion.usePaidLocation(
					player.getContext().getApplicationContext(),
					vmap.getGoogleMapsApiKey(),
					vmap.allowIpLookup(),
					true,
					new Location.LocationInfoCallback() {
						@Override
						public void onSuccess(Location.Info loc) {
							triedPaidGeoLocation = true;
							location = loc;

							// Check the source, in case we need to re-run
							if (location.getSource() == Location.Source.IP) {
								Log.debug(TAG, "Location returned has low accuracy. Re-running handler.");

								// Discard IP-based location if IP lookup is not allowed
								if (!vmap.allowIpLookup()) {
									location = null;
								}
								handleGeoBlock();
								return;
							}

							// All is well
							Log.debug(TAG, "Location confirmed: " + location.getLatitude() + ", " + location.getLongitude());
							geoCode();
						}

						@Override
						public void onFailure(Location.LocationFailure reason) {
							triedPaidGeoLocation = true;

							Log.debug(TAG, "Failed to obtain location. Re-running handler.");
							handleGeoBlock();
							return;
						}
					}
			);
		}
		else if (useFreeLocationServices) {
			// Utilize the Location class to handle lookups
			Log.debug(TAG, "Utilizing free geolocation (location services)");
			Location.Companion.useFreeLocation(
					player.getContext().getApplicationContext(),
					new Location.LocationInfoCallback() {
						@Override
						public void onSuccess(Location.Info loc) {
							triedFreeGeoLocation = true;
							location = loc;

							// All is well
							Log.debug(TAG, "Location confirmed: " + location.getLatitude() + ", " + location.getLongitude());
							geoCode();
						}

						@Override
						public void onFailure(Location.LocationFailure reason) {
							triedFreeGeoLocation = true;

							Log.debug(TAG, "Failed to obtain location. Re-running handler.");
							handleGeoBlock();
							return;
						}
					}
			);
		}
		else if (useIpGeoLocation) {
			Log.debug(TAG, "Utilizing paid geolocation (IP)");

			// Utilize the Location class to handle lookups
			Location.Companion.usePaidLocation(
					player.getContext().getApplicationContext(),
					vmap.getGoogleMapsApiKey(),
					true,
					false,
					new Location.LocationInfoCallback() {
						@Override
						public void onSuccess(Location.Info loc) {
							triedPaidGeoLocation = true;
							location = loc;

							// All is well
							Log.debug(TAG, "Location confirmed: " + location.getLatitude() + ", " + location.getLongitude());
							geoCode();
						}

						@Override
						public void onFailure(Location.LocationFailure reason) {
							triedPaidGeoLocation = true;

							Log.debug(TAG, "Failed to get location");
							// IP lookup is the last paid option, so its failure ends the geo flow
							// rather than re-running the handler.
							geoFail();
							return;
						}
					}
			);
		}
		else {
			// Utilize pre-existing location data
			if(location != null) {
				Log.debug(TAG, "Utilizing location information from earlier");
				geoCode();
			} else {
				Log.debug(TAG, "Failed to get location");
				geoFail();
			}
		}
	}

	/**
	 * Optionally reverse-geocodes the coordinates through the paid service. A coding failure still
	 * calls geoSuccess with the uncoded location, so coding problems never block playback.
	 */
	private void geoCode() {
		// Check for disposed
		if (isDisposed) {
			return;
		}

		// Check for coding information (in case we need it)
		if (vmap.usePaidGeoCoding()) {
			// Code down the lat/lng to location information
			Log.debug(TAG, "Coding lat/lng to location information");
			Location.Companion.usePaidCoding(
					player.getContext().getApplicationContext(),
					location,
					vmap.getGoogleMapsApiKey(),
					new Location.LocationInfoCallback() {
						@Override
						public void onSuccess(Location.Info loc) {
							location = loc;
							geoSuccess();
						}

						@Override
						public void onFailure(Location.LocationFailure reason) {
							geoSuccess();
						}
					}
			);
		} else {
			Log.debug(TAG, "Using lat/lng directly");
			geoSuccess();
		}
	}

	/**
	 * Signs the location with the VMAP's IP address and attaches the result as content query
	 * parameters before playback starts.
	 */
	private void geoSuccess() {
		// Check for disposed
		if (isDisposed) {
			return;
		}

		// In the case of free location/Untrusted location services...
		if (!vmap.allowUntrustedGeoLocation() && location.getSource() == Location.Source.LocationServices) {
			player.display(DisplayMessages._noValidLocationMessage, -1, false);
			return;
		}

		// Sign the location for geoblock validation
		String sig = Location.Companion.sign(location, vmap.getIpAddres());

		// All is well
		vmap.setContentQueryParams(Location.Companion.getQuery(location, sig));
		startContentPlayback();
	}

	/**
	 * Skips signing and hands the current player state straight to the state machine, so content
	 * is requested without location query parameters.
	 */
	private void geoFail() {
		// Check for disposed
		if (isDisposed) {
			return;
		}

		// Skip directly into the player state machine
		playerStateMachine(player.getState());
	}
	// ---------------------------------------
	// '' END GEOLOCATION HANDLER ''
	// ---------------------------------------

	private void playerStateMachine(PlayerInstance.PlayerState state) {
		// Check for missing state machine or disposed
		if (playerStateMachine == null || isDisposed) {
			return;
		}

		// Kick into state machine
		playerStateMachine.setPlayerState(state);
	}

	/**
	 * Live content enters Idle only while the broadcast is streaming. Otherwise the machine only
	 * learns the status is Unset. On-demand content always goes to Idle.
	 */
	private void startContentPlayback() {
		if (vmap != null) {
			if (vmap.isContentLive()) {
				if(vmap.getBroadcastStatus() == BFBroadcastEnums.Status.Streaming) {
					playerStateMachine.setBroadcastState(BFBroadcastEnums.Status.Streaming);

					playerStateMachine(PlayerInstance.PlayerState.Idle);
				}
				else {
					playerStateMachine.setBroadcastState(BFBroadcastEnums.Status.Unset);
				}
			} else {
				playerStateMachine(PlayerInstance.PlayerState.Idle);
			}
		}
	}



	// Plays next asset based on current state
	private void playNextAsset() {
		// Skip if disposed
		if (isDisposed) {
			return;
		}

		Log.debug(TAG, "playNextAsset...");
		Log.debug(TAG, "Pre-rolls count: " + prerolls.size());

		Date now = Calendar.getInstance().getTime();


		// Run prerolls (if available)
		if (prerolls.size() > 0 && playingAd == null) {
			Log.debug(TAG, "    Playing pre-roll!");

			// Recorded when the pre-roll starts, which is the time the preroll timeout in
			// refreshVmap is measured from.
			SettingsManager.INSTANCE.saveLastPreRollPlayTimer(player.getContext(),now);


			playingAd = prerolls.get(0);
			prerolls.remove(0);

			// Begin the linear ad break
			player.beginLinearAdBreak();

			playingAd.addEndedListener(new AdEndedListener() {
				@Override
				public void onEnded() {
					Log.debug(TAG, "Pre-roll ended normally");
					playingAd = null;

					player.endLinearAdBreak();
					// Both listeners mark pre-rolls as played only when the queue is empty, then
					// call this method again, so the queue plays in order.
					prerollHasPlayed = prerolls.size() == 0;
					playNextAsset();
				}
			});
			playingAd.addErrorListener(new AdErrorListener() {
				@Override
				public void onError() {
					Log.debug(TAG, "Pre-roll ended in error");
					playingAd = null;

					player.endLinearAdBreak();
					prerollHasPlayed = prerolls.size() == 0;
					playNextAsset();
				}
			});

			// Start playing
			playingAd.play();
		}

		// Run content next
		else if (prerollHasPlayed) {
			Log.debug(TAG, "Not playing pre-roll");

			// Load next midroll (if any)
			if (preloadedAd == null) {
				Log.debug(TAG, "Loading mid-roll");
				loadMidroll();
			}

			// Only play content if it exists
			if (vmap.getContentUri() == null || vmap.getContentUri().isEmpty()) {

				// The counter goes 0 to 4 across four empty URIs, each scheduling a refresh two
				// seconds later. The fifth empty call finds 4 and shows the missing-content
				// message instead.
				if (triedNextAssetFailedAttempts == 4) {
					player.display(DisplayMessages._contentMissingMessage, -1, false);
					player.disableControls();
					return;
				}

				triedNextAssetFailedAttempts++;

				refreshVMAPTimer = new Timer(2000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
					@Override
					public void onTick() {
						refreshVmap();
					}
				});

				return;
			}

			triedNextAssetFailedAttempts = 0;

			Log.debug(TAG, "Playing Content: " + vmap.getContentUri());

			// Show controls
			player.enableControls();
			player.enableSeeking();

			// Start playing
			playContent(vmap);
			analytics.playContent();
			displayAudioOnlyMessage();
		}
		else {
			Log.debug(TAG, "Pre-rolls have not finished yet!");
		}
	}

	/**
	 * Requests the content URL to check access before playing. On success it passes the network ID
	 * chosen below; on retryable answers it retries after three seconds through m3u8Timer.
	 */
	private void playContent(VMAP vmap) {
		// Stop any pending content retry
		if (m3u8Timer != null) {
			m3u8Timer.stopTimer();
			m3u8Timer = null;
		}

		// - Network ID to pass to the player
		String networkId = null;

		// Get now
		Date now = Calendar.getInstance().getTime();

		Date currentNetworkPlay = SettingsManager.INSTANCE.fetchWhenLastNetworkIDWasPlayedForSiteID(player.getContext(),vmap.getSiteId());


		// The network ID is sent only when this site has not played one within the preroll
		// timeout. Sending it records the current time, so repeated plays inside the window pass
		// null.
		boolean expired = currentNetworkPlay == null || (now.getTime() - currentNetworkPlay.getTime()) > (vmap.getPrerollTimeout() * 60000);


		if(expired){
			SettingsManager.INSTANCE.saveWhenLastNetworkIDWasPlayedForSiteID(player.getContext(),vmap.getSiteId(),now);
			networkId = vmap.getNetworkId();
		}else{
			networkId = null;
		}

		final String finalNetworkID = networkId;



		// An override URL replaces the VMAP content URI for playback.
		String url = overrideUrl == null ? vmap.getContentUri() : overrideUrl;

		// Determine if this is an m3u8 content
		final boolean isM3u8content = url.contains("m3u8");

		// Handle request type
		HTTPClient.Request request = new HTTPClient.Request(url);
		// m3u8 playlists are fetched with GET because their body is used as the block reason
		// below; other URLs only need a HEAD to read the status.
		if (isM3u8content) {
			request.setMethod(HTTPClient.RequestMethod.GET);
		} else {
			request.setMethod(HTTPClient.RequestMethod.HEAD);
		}
		httpClient.send(request, new HTTPClient.Callback() {
			@Override
			public void onSuccess(HTTPClient.Response response) {
				if (response.getStatus() == HTTPClient.StatusCode.OK) {
					// Clears any earlier block reason before playing.
					setBlockReason(null);
					player._playInternal(url, finalNetworkID);
				} else if (response.getStatus() == HTTPClient.StatusCode.FORBIDDEN) {
					// A forbidden response whose body holds an error marker is retried. Any other
					// forbidden response puts the state machine into Blocked with the body or a
					// fixed message.
					if (response.getBody().contains("<Error>")) {
						// Re-run content
						m3u8Timer = new Timer(3000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
							@Override
							public void onTick() {
								playContent(vmap);
							}
						});
					} else {
						if (isM3u8content) {
							setBlockReason(response.getBody());
						} else {
							setBlockReason(DisplayMessages._playerBlockedMessage);
						}
						playerStateMachine(PlayerInstance.PlayerState.Blocked);
					}
				} else {
					// Re-run content
					m3u8Timer = new Timer(3000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
						@Override
						public void onTick() {
							playContent(vmap);
						}
					});
				}
			}

			@Override
			public void onError(HTTPClient.Error error) {
				if (error.getStatusCode() == HTTPClient.StatusCode.FORBIDDEN) {
					String data = error.getData();
					// A forbidden error with no data neither retries nor blocks, so playback stops
					// here.
					if (data != null) {
						// The data is lowercased, so the marker is compared in lowercase too.
						if(data.toLowerCase().contains("<Error>".toLowerCase())) {
							// Re-run content
							m3u8Timer = new Timer(3000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
								@Override
								public void onTick() {
									playContent(vmap);
								}
							});
						} else {
							if (isM3u8content) {
								setBlockReason(error.getData());
							} else {
								setBlockReason(DisplayMessages._playerBlockedMessage);
							}
							playerStateMachine(PlayerInstance.PlayerState.Blocked);
						}
					}
				} else {
					// Re-run content
					m3u8Timer = new Timer(3000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
						@Override
						public void onTick() {
							playContent(vmap);
						}
					});
				}
			}
		});
	}

	/**
	 * Expects a JSON array whose first item is "onVolarData" and whose second is an object with an
	 * event name and its numbers. Malformed metadata is silently ignored.
	 */
	private void handleMetadata(String metadata) {
		// Attempt to convert metadata info
		try {
			JSONArray json = new JSONArray(metadata);
			Log.debug(json.toString());

			if(json.getString(0).equals("onVolarData")) {
				JSONObject param = json.getJSONObject(1);

				// Handle different events
				String event = param.getString("event");
				// On adBreakEnd the offset is taken as the remaining break length; for
				// adBreakStart only the offset-0 event counts, and its duration is used.
				if (event.equals("adBreakEnd")) {
				        int offset = param.getInt("offset");
					handleAdBreakMetaData(offset);
				} else if(event.equals("adBreakStart")) {
					int offset = param.getInt("offset");
					int duration = param.getInt("duration");

					if (offset == 0) {
						handleAdBreakMetaData(duration);
					}
				}
			}
		} catch (JSONException ex) {}
	}

	/**
	 * Restarts the break countdown from the given number of seconds. Breaks over 10 seconds start
	 * a linear ad break at once; 0 ends the break and disposes any playing ad.
	 */
	private void handleAdBreakMetaData(int midRollOffSet) {
		Log.debug(TAG, "MetaData Tag with offSet: " + midRollDuration);
		Log.debug(TAG, "playing ad: " + playingAd);

		this.midRollDuration = midRollOffSet;

		if (adMetaDataTimer != null) {
			adMetaDataTimer.stopTimer();
			adMetaDataTimer = null;
		}

		if (midRollDuration > 10) {
			player.beginLinearAdBreak();
		}

		// Check for "stop"
		if (midRollDuration == 0) {
			player.endLinearAdBreak();
			if (playingAd != null) {
				playingAd.dispose();
			}
			return;
		}

		// Each tick runs rollAd. For a 30-second break the count goes 30, 29 and so on down to 0,
		// when rollAd stops this timer and ends the break.
		adMetaDataTimer = new Timer(1000, midRollDuration * 1000, new Timer.TimerCallback() {
			@Override
			public void onTick() {
				rollAd();
			}
		}, true);
	}

	/**
	 * Runs on each countdown tick. In breaks over 10 seconds it swaps the preloaded mid-roll in
	 * when no advert is playing and starts preloading the next one.
	 */
	private void rollAd() {
		if (midRollDuration > 10 && playingAd == null) {
			Log.debug(TAG, "midRollOffSet > 10 && playingAd == null");

			// Swap out playing ad
			if (preloadedAd != null) {

				playingAd = preloadedAd;

				playingAd.play();

				playingAd.addEndedListener(new AdEndedListener() {
					@Override
					public void onEnded() {
						Log.debug(TAG, "Mid-roll ended normally");
						playingAd = null;
					}
				});
				playingAd.addErrorListener(new AdErrorListener() {
					@Override
					public void onError() {
						Log.debug(TAG, "Mid-roll ended in error");
						playingAd = null;
					}
				});

				// The ended and error listeners only clear playingAd, so a later tick in the same
				// break can start the next preloaded advert.
				loadMidroll();
				player.beginLinearAdBreak();

			} else {
				Log.debug(TAG, "rollAd preloadedAd == null");
			}
		}

		// Check for "stop"...
		if (midRollDuration <= 0) {
			if (adMetaDataTimer != null) {
				adMetaDataTimer.stopTimer();
				adMetaDataTimer = null;
			}

			player.endLinearAdBreak();

			if (playingAd != null) {
				playingAd.dispose();
			}
			Log.debug(TAG, "midRollOffSet <= 0");
			return;
		}

		// Count down the remaining ad break
		midRollDuration -= 1;
		Log.debug(TAG, "MidRollOffSett: " + midRollDuration);
	}

	/**
	 * Queues one Advert for each count of every pre-roll break, all built from that break's VAST
	 * URL; a break with count 3 adds three adverts.
	 */
	private void loadPrerolls() {
		Log.debug(TAG, "    Loading pre-rolls!");
		List<AdBreak> prerolls = vmap.getPrerolls();

		// Foreach advert break from VAST...
		for (int i = 0; i < prerolls.size(); ++i) {
			AdBreak adBreak = prerolls.get(i);

			// Foreach advert at the break...
			Log.debug(TAG, "Loading [" + adBreak.getCount() + "] pre-rolls from VAST: " + adBreak.getVAST());
			for (int j = 0; j < adBreak.getCount(); ++j) {
				String vast = adBreak.getVAST();
				Advert ad = new Advert(player, vast);

				this.prerolls.add(ad);
			}
		}
		Log.debug(TAG,"PREROLLS LOADED!");
		// With nothing queued, pre-rolls are marked played so playNextAsset goes straight to
		// content.
		if(this.prerolls.size() == 0) {
			Log.debug(TAG,"NO Prerolls Added!");
			prerollHasPlayed = true;
		}else{
			Log.debug(TAG,"PREROLLS LOADED!");
		}

		prerollHasLoadedFromVmap = true;

	}

	/**
	 * Preloads the next mid-roll from the VMAP. On a load error it clears preloadedAd and retries
	 * after the doubling delay.
	 */
	private void loadMidroll() {
		// Check for loading timer
		if (adLoadTimer != null) {
			return;
		}

		// Only load existing...
		if (vmap.getNextMidroll() == null) {
			Log.debug(TAG, "No mid-rolls in VMAP");
			return;
		}

		// Determine URL
		String vast = vmap.getNextMidroll().getVAST();
		preloadedAd = new Advert(player, vast);
		preloadedAd.addErrorListener(new AdErrorListener() {
			@Override
			public void onError() {
				// Reset the advert and attempt to re-load...
				preloadedAd = null;

				// Increase load timeout if needed
				if (adLoadTimeout < 32000) {
					adLoadTimeout *= 2;
				}

				Log.debug(TAG, "Ad failed to load. Waiting " + adLoadTimeout + " second to try again.");
				adLoadTimer = new Timer(adLoadTimeout, adLoadTimeout, new Timer.TimerCallback() {
					@Override
					public void onTick() {
						// Clears the retry timer before reloading; otherwise the guard at the top
						// of loadMidroll would make the retry return immediately.
						if (adLoadTimer != null) {
							adLoadTimer.stopTimer();
							adLoadTimer = null;
						}
						loadMidroll();
					}
				});
			}
		});
	}

	public String getBroadcastTitle() {
		return vmap.getBroadcastTitle();
	}

	public String getSiteName() {
		return vmap.getSiteName();
	}

	/**
	 * Sets the flag first so callbacks already in flight return early, then stops every timer and
	 * releases the playing ad, the state machine and analytics.
	 */
	public void dispose() {
		// Set disposed
		isDisposed = true;

		// Dispose timers
		if (m3u8Timer != null) {
			m3u8Timer.stopTimer();
			m3u8Timer = null;
		}

		// Dispose timers
		if (stateTimer != null) {
			stateTimer.stopTimer();
			stateTimer = null;
		}

		// Dispose ads
		if (adLoadTimer != null) {
			adLoadTimer.stopTimer();
			adLoadTimer = null;
		}
		if (adMetaDataTimer != null) {
			adMetaDataTimer.stopTimer();
			adMetaDataTimer = null;
		}
		if (playingAd != null) {
			playingAd.dispose();
			playingAd = null;
		}

		if(refreshVMAPTimer != null) {
			refreshVMAPTimer.stopTimer();
		}

		// Dispose state machine
		if(playerStateMachine != null) {
			playerStateMachine.dispose();
		}

		// Dispose analytics
		analytics.dispose();
	}

	/**
	 * Maps single-letter status codes to broadcast statuses; any other string gives Unknown.
	 */
	private BFBroadcastEnums.Status statusFromFile(String file) {
		if (file.equals("S")) {
			return BFBroadcastEnums.Status.Upcoming;
		} else if (file.equals("T")) {
			return BFBroadcastEnums.Status.Testing;
		} else if (file.equals("L")) {
			return BFBroadcastEnums.Status.Streaming;
		} else if (file.equals("X")) {
			return BFBroadcastEnums.Status.Stopped;
		} else if (file.equals("A")) {
			return BFBroadcastEnums.Status.Archiving;
		} else if (file.equals("U")) {
			return BFBroadcastEnums.Status.Deleted;
		} else {
			return BFBroadcastEnums.Status.Unknown;
		}
	}

	/**
	 * For audio-only sessions, shows the poster and the audio-only message over the content.
	 */
	private void displayAudioOnlyMessage() {
		if(audioOnly) {
			player.showPoster();
			player.display(DisplayMessages._audioOnlyMessage, -1, false);
		}
	}

	/**
	 * With purchase details, stamps them with this device's stored GUID and passes the order
	 * number to analytics; null clears the order number.
	 */
	public void setPurchaseDetails(AppAuthLimits appAuth) {
		if(appAuth == null) {
			analytics.setPurchaseOrderNumber(null);
		} else {
			appAuth.setPlayerFingerprint(SettingsManager.INSTANCE.getGUID(player.getContext()));
			analytics.setPurchaseOrderNumber(appAuth.getOrderNumber());
		}
	}

	/**
	 * Clears playback by playing an empty URL, shows the concurrent-limit message over the poster,
	 * then stops the player and disposes this controller.
	 */
	private void handleConcurrentKick() {
		// Display concurrent warning error message
		player.pause();
		player.isBuffering(false);
		player._playInternal("", null);
		player.showPoster();
		player.display(DisplayMessages._limitConcurrentMessage, -1, false);

		// Dispose
		player.stop();
		dispose();
	}

	/**
	 * Ignored until the state machine exists, since it stores the reason shown when the state is
	 * Blocked.
	 */
	private void setBlockReason(String reason) {
		if (playerStateMachine != null) {
			playerStateMachine.setBlockReason(reason);
		}
	}
}
