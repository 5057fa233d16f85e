/*
 * Builds a model of a VMAP ad playlist from an already parsed XML tree. fromXML calls the private
 * constructor, which walks the root's children: each AdBreak element becomes an AdBreak, and the
 * first extension whose type attribute names the vendor extension goes to parseBFExtension. That
 * method fills the content, geo, site, broadcast, tracking and reporting fields. The constructor
 * also stamps localLoadTime. Afterwards callers read values through getters, may append query
 * parameters to contentUri, must call setURL before getDomain, and pull midrolls one at a time
 * through getNextMidroll, whose cursor is current_midroll.
 */
package com.brivaza.bfsdk.models.vmap;

import android.net.Uri;

import com.brivaza.bfsdk.adapters.DateParser;
import com.brivaza.bfsdk.adapters.XML.XMLNode;
import com.brivaza.bfsdk.models.general.BFBroadcastEnums.Status;
import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal Video Multiple Ad Playlist (VMAP) parser. Has notable additions for a vendor-specific extension.
 */
public class VMAP extends BFModel {

	/**
	 * Length in seconds produced by parseDuration from the Content duration attribute; stays 0
	 * when the attribute is absent or does not match the pattern.
	 */
	private double duration;
	private boolean dvr;
	private double temporalDelay;
	private boolean streaming;
	private boolean audioOnly;
	private List<AdBreak> adBreaks;
	private String contentType;
	private String contentUri;
	/**
	 * Zero-based index, counted among midroll breaks only, of the last midroll handed out by
	 * getNextMidroll; -1 means none has been returned yet.
	 */
	private int current_midroll = -1;
	private boolean geoblocked;
	private boolean usePaidGeoLocation;
	private boolean usePaidGeoCoding;
	private boolean allowIpLookup;
	private boolean allowUntrustedGeoLocation;
	private String googleMapsApiKey;
	private String ipAddress;
	private int customerId;
	private int siteId;
	private String siteName;
	private long broadcastId;
	private String broadcastTitle;
	private Date broadcastStart;
	private Status broadcastStatus;
	private List<String> splashes;
	private String poster;
	private List<PreviewSet> previewSets;

	private List<TrackingEvent> trackingEvents;
	private String sid;
	private Date lastUpdated;
	private long currentTime;
	private int prerollTimeout;
	private String midrollTreatment;
	private String uuid;
	private String stateUrl;
	private String eventUrl;
	private String networkId;
	private String passthrough;
	private KinesisInfo kinesisInfo;


	private long timeOffset;
	/**
	 * Seconds since the epoch at the end of construction, truncated from milliseconds.
	 */
	private long localLoadTime;


	/**
	 * Source address, set through setURL; getDomain reads its host.
	 */
	private String url;
	/**
	 * Up to two optional two-digit groups each followed by a colon, then two seconds digits, then
	 * optionally any single character and a run of digits; groups 2, 4, 5 and 7 hold the numbers
	 * parseDuration reads.
	 */
	private static final Pattern _durationRegex = Pattern.compile("((\\d{2}):)?((\\d{2}):)?(\\d{2})(.(\\d*))?");
	
	private VMAP(XMLNode root) {

		// An object built from any other root keeps adBreaks and contentUri at null and
		// localLoadTime at 0.
		if (!root.getTagName().equals("VMAP")) {
			return;
		}

		// Starts empty so that setContentQueryParams can append even when no Content element was
		// parsed.
		this.contentUri = "";
		this.adBreaks = new ArrayList<>();

		List<XMLNode> vmapChildren = root.getChildren();
		int cLen = vmapChildren.size();
		for (int i = 0; i < cLen; i++) {
			XMLNode child = vmapChildren.get(i);

			if (child.getTagName().equals("Extensions")) {
				List<XMLNode> extentions = child.getChildren();
				int eLen = extentions.size();
				for (int e = 0; e < eLen; e++) {
					XMLNode extension = extentions.get(e);
					Map<String, String> attributes = extension.getAttributes();
					// The break leaves only the inner loop, so just the first matching extension
					// in this Extensions element is parsed; AdBreak siblings are still collected.
					if (attributes.get("type").equals("VolarVMAPExtension")) {
						parseBFExtension(extension);
						break;
					}
				}
			} else if (child.getTagName().equals("AdBreak")) {
				adBreaks.add(new AdBreak(child));
			}
		}

		Calendar cal = Calendar.getInstance();
		localLoadTime = cal.getTimeInMillis() / 1000;
	}

	public String getIpAddres() {
		return this.ipAddress;
	}

	public double getDuration() {
		return this.duration;
	}

	public boolean isDvr() {
		return dvr;
	}

	public double getTemporalDelay() {
		return this.temporalDelay;
	}

	public boolean isStreaming() {
		return this.streaming;
	}

	public boolean isAudioOnly() {
		return this.audioOnly;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getContentUri() {
		return this.contentUri;
	}

	public boolean isGeoblocked() {
		return this.geoblocked;
	}

	public boolean allowIpLookup() {
		return allowIpLookup;
	}

	public boolean usePaidGeoLocation() {
		return usePaidGeoLocation;
	}

	public boolean usePaidGeoCoding() {
		return usePaidGeoCoding;
	}

	public boolean allowUntrustedGeoLocation() {
		return allowUntrustedGeoLocation;
	}

	public String getGoogleMapsApiKey() {
		return googleMapsApiKey;
	}

	public int getCustomerId() {
		return this.customerId;
	}

	public int getSiteId() {
		return this.siteId;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public long getBroadcastId() {
		return this.broadcastId;
	}

	public String getBroadcastTitle() {
		return this.broadcastTitle;
	}

	public Date getBroadcastStart() {
		return this.broadcastStart;
	}

	public Status getBroadcastStatus() {
		return this.broadcastStatus;
	}

	public List<String> getSplashes() {
		return this.splashes;
	}

	public String getPoster() {
		return this.poster;
	}

	public List<PreviewSet> getPreviewSets() {
		return this.previewSets;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getSid() {
		return this.sid;
	}

	public Date getLastUpdated() {
		return this.lastUpdated;
	}

	public long getCurrentTime() {
		return this.currentTime;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public long getLocalLoadTime() {
		return this.localLoadTime;
	}

	public int getPrerollTimeout() {
		return this.prerollTimeout;
	}

	public String getMidrollTreatment() {
		return this.midrollTreatment;
	}

	public String getNetworkId() {
		return this.networkId;
	}

	public String getStateUrl() {
		return stateUrl;
	}

	public String getEventUrl() {
		return eventUrl;
	}

	public KinesisInfo getKinesisInfo() {
		return kinesisInfo;
	}

	public String getPassthrough() {
		return passthrough;
	}

	/**
	 * contentType is set only from a Content element's type attribute, so these checks need one to
	 * have been parsed.
	 */
	public boolean isContentUnavailable() {
		return this.contentType.equals("unavailable");
	}

	public boolean isContentLive() {
		return this.contentType.equals("live");
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getDomain() {
		// Needs setURL to have been called first; returns the host part of that address.
		return Uri.parse(this.url).getHost();
	}

	public List<AdBreak> getPrerolls() {

		// Returns a new list, in playlist order, of the breaks whose isPreroll is true; it is
		// empty when there are none.
		List<AdBreak> prerolls = new ArrayList<>();
		int len = adBreaks.size();
		for (int i = 0; i < len; i++) {
			if (adBreaks.get(i).isPreroll()) {
				prerolls.add(adBreaks.get(i));
			}
		}

		return prerolls;
	}

	/**
	 * Returns the next midroll not yet handed out; once all have been returned, returns the first midroll again.
	 */
	public AdBreak getNextMidroll() {
		AdBreak ab = null;
		if (this.adBreaks.size() == 0) {
			return null;
		}

		// counter is the zero-based index of each midroll met in playlist order. The first midroll
		// whose index exceeds the cursor is returned and the cursor advances by one. With three
		// midrolls, calls return #0, #1 and #2. On the fourth call no index exceeds 2, so ab, set
		// only from index 0, is returned. The cursor stays at 2, so every later call returns #0.
		// Breaks that include no midroll give null.
		int counter = -1;
		int adbCount = this.adBreaks.size();
		for (int i = 0; i < adbCount; i++) {
			if (this.adBreaks.get(i).isMidroll()) {
				counter += 1;
				if (counter > this.current_midroll) {
					this.current_midroll += 1;
					return this.adBreaks.get(i);
				} else if (counter == 0) {
					ab = this.adBreaks.get(i);
				}
			}
		}

		return ab;
	}

	/**
	 * The only way to construct an instance from outside the class.
	 */
	public static VMAP fromXML(XMLNode root) {
		return new VMAP(root);
	}

	/**
	 * Dispatches on each child's tag name and ignores unknown tags. A repeated tag overwrites the
	 * fields set by the earlier one.
	 */
	private void parseBFExtension(XMLNode bfExtension) {
		List<XMLNode> children = bfExtension.getChildren();
		int eLen = children.size();
		for (int i = 0; i < eLen; i++) {
			XMLNode child = children.get(i);
			Map<String, String> attributes = child.getAttributes();
			switch (child.getTagName()) {
				case "Site": {
					String idString = attributes.get("id");
					if (idString != null) {
						// Integer.valueOf throws NumberFormatException on a non-numeric id.
						siteId = Integer.valueOf(idString);
					}
					String nameString = attributes.get("name");
					if(nameString != null) {
						siteName = nameString;
					}
					break;
				}
				case "Content": {
					contentUri = child.getText();

					String geoblockedString = attributes.get("geoblocked");
					String usePaidGeoLocationString = attributes.get("usePaidGeoLocation");
					String usePaidGeoCodingString = attributes.get("usePaidGeoCoding");
					String allowUntrustedGeoLocationString = attributes.get("allowUntrustedGeoLocation");
					String allowIpLookupString = attributes.get("allowIpLookup");

					// Only when geoblocked is exactly "true" are the four geo flags and the key
					// read. In that case all four attributes must be present, since equals is
					// called on each. Otherwise the flags keep their current values, false by
					// default.
					if(geoblockedString != null && geoblockedString.equals("true")) {
						geoblocked = true;
						usePaidGeoLocation = usePaidGeoLocationString.equals("true");
						usePaidGeoCoding = usePaidGeoCodingString.equals("true");
						allowIpLookup = allowIpLookupString.equals("true");
						allowUntrustedGeoLocation = allowUntrustedGeoLocationString.equals("true");
						googleMapsApiKey = attributes.get("googleMapsApiKey");
					} else {
						geoblocked = false;
					}

					String durationString = attributes.get("duration");
					if(durationString != null) {
						this.duration = parseDuration(durationString);
					}

					String dvrString = attributes.get("dvr");
					if (dvrString != null) {
						// Boolean.valueOf gives true only for "true" in any letter case; any other
						// text gives false.
						this.dvr = Boolean.valueOf(dvrString);
					}

					String temporalDelayString = attributes.get("temporalDelay");
					if (temporalDelayString != null) {
						this.temporalDelay = Double.valueOf(temporalDelayString);
					}

					String streamingString = attributes.get("streaming");
					if (streamingString != null) {
						this.streaming = Boolean.valueOf(streamingString);
					}

					String audioOnlyString = attributes.get("audioOnly");
					if (audioOnlyString != null) {
						this.audioOnly = Boolean.valueOf(audioOnlyString);
					}

					String typeString = attributes.get("type");
					if (typeString != null) {
						this.contentType = typeString;
					}
					break;
				}
				case "MiscInfo": {
					this.sid = attributes.get("sid");
					// Parsed with a pattern that ends in a numeric zone offset. currentTime is
					// required, because Long.valueOf on a missing attribute throws
					// NumberFormatException.
					this.lastUpdated = DateParser.parse(attributes.get("lastUpdated"), "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZZZ");
					this.currentTime = Long.valueOf(attributes.get("currentTime"));
					if (attributes.get("prerollTimeout") != null) {
						this.prerollTimeout = Integer.valueOf(attributes.get("prerollTimeout"));
					} else {
						// A missing prerollTimeout means 0.
						prerollTimeout = 0;
					}
					this.midrollTreatment = attributes.get("midrollTreatment");
					this.uuid = attributes.get("uuid");
					break;
				}
				case "Request": {
					this.ipAddress = attributes.get("ip");
					break;
				}
				case "Customer": {
					String idString = attributes.get("id");
					if (idString != null) {
						this.customerId = Integer.valueOf(idString);
					}
					break;
				}
				case "Broadcast": {
					String idString = attributes.get("id");
					if (idString != null) {
						this.broadcastId = Long.valueOf(idString);
					}
					String titleString = attributes.get("title");
					if (titleString != null) {
						this.broadcastTitle = titleString;
					}
					String dateString = attributes.get("date");
					if (dateString != null) {
						this.broadcastStart = DateParser.parse(dateString, "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZZZ");
					}
					String statusString = attributes.get("status");
					if (statusString != null) {
						// Status.valueOf throws IllegalArgumentException unless the text exactly
						// matches a constant name.
						this.broadcastStatus = Status.valueOf(statusString);
					}
					break;
				}
				case "Splashes": {
					// Replaces any earlier list and adds each child's text in order.
					this.splashes = new ArrayList<String>();
					List<XMLNode> splashesChildren = child.getChildren();
					int sLen = splashesChildren.size();
					for(int j = 0; j < sLen; j++) {
						this.splashes.add(splashesChildren.get(j).getText());
					}
					break;
				}
				case "Poster": {
					this.poster = child.getText();
					break;
				}
				case "PreviewSets": {
					this.previewSets = new ArrayList<PreviewSet>();
					List<XMLNode> previewSetsChildren = child.getChildren();
					int psLen = previewSetsChildren.size();
					for(int j = 0; j < psLen; j++) {
						// Each child's text becomes one PreviewSet, in document order.
						this.previewSets.add(new PreviewSet(previewSetsChildren.get(j).getText()));
					}
					break;
				}
				case "Notifiers": {
					List<XMLNode> notifiersChildren = child.getChildren();
					int nLen = notifiersChildren.size();
					for(int j = 0; j < nLen; j++) {
						XMLNode notifiersChild = notifiersChildren.get(j);
						// With several File children the last one wins, and a missing attribute
						// sets its URL to null.
						if(notifiersChild.getTagName().equals("File")) {
							this.stateUrl = notifiersChild.getAttributes().get("stateUrl");
							this.eventUrl = notifiersChild.getAttributes().get("eventUrl");
						}
					}
					break;
				}
				case "Stats": {
					List<XMLNode> statsChildren = child.getChildren();
					int scLen = statsChildren.size();
					for(int j = 0; j < scLen; j++) {
						XMLNode statsChild = statsChildren.get(j);
						// Only the first Kinesis child is used.
						if(statsChild.getTagName().equals("Kinesis")) {
							this.kinesisInfo = KinesisInfo.fromXML(statsChild);
							break;
						}
					}
					break;
				}
				case "NetworkID": {
					this.networkId = child.getText();
					break;
				}
				case "Passthrough": {
					this.passthrough = attributes.get("url");
					break;
				}
				case "TrackingEvents": {
					// Each child adds one TrackingEvent built from its event attribute, js
					// attribute and text; a missing attribute is passed as null.
					this.trackingEvents = new ArrayList<TrackingEvent>();
					List<XMLNode> teChildren = child.getChildren();
					int teLen = teChildren.size();
					for(int j = 0; j < teLen; j++) {
						XMLNode teChild = teChildren.get(j);
						String trackingEvent = teChild.getAttributes().get("event");
						String trackingEventJs = teChild.getAttributes().get("js");
						String trackingEventUrl = teChild.getText();
						this.trackingEvents.add(new TrackingEvent(trackingEvent, trackingEventJs, trackingEventUrl));
					}
					break;
				}
			}
		}
	}

	/**
	 * Converts a clock-style duration to seconds. For example, "01:02:03.5" gives 1*3600 + 2*60 +
	 * 3 + 0.5 = 3723.5. Missing groups count as 0, and text that does not match gives 0.
	 */
	private double parseDuration(String durationStr) {
		Matcher m = VMAP._durationRegex.matcher(durationStr);

		if (m.matches()) {
			int hours = m.group(2) != null ? Integer.valueOf(m.group(2)) : 0;
			int minutes = m.group(4) != null ? Integer.valueOf(m.group(4)) : 0;
			int seconds = m.group(5) != null ? Integer.valueOf(m.group(5)) : 0;
			// Prefixing "0." turns the digits into a fraction, so "5" gives 0.5 and "25" gives
			// 0.25; an empty digit run yields "0.", which parses as 0.0.
			double frac = m.group(7) != null ? Double.valueOf("0." + m.group(7)) : 0;

			return hours * 3600 + minutes * 60 + seconds + frac;
		} else {
			return 0;
		}
	}

	public void setContentQueryParams(String params) {
		// A '?' after the first character means a query already exists, so the params are joined
		// with '&'. For example, "a/b?x=1" plus "y=2" gives "a/b?x=1&y=2". A '?' at index 0 counts
		// as no query. params is appended exactly as given.
		if (this.contentUri.indexOf("?") > 0) {
			this.contentUri = this.contentUri + "&" + params;
		} else {
			this.contentUri = this.contentUri + "?" + params;
		}
	}
}
