/*
 * Query parameters for broadcast listings, filtered by list type, playlist, sites, sections,
 * dates, flags and viewer status. The id lists and dates have getJSONObjectFor methods that
 * BaseRequest.toDictionary finds by reflection and uses instead of the raw fields. These methods
 * turn lists into comma-joined strings and dates into formatted timestamps. Every name except
 * siteId is optional, so zero, false and empty values are left out of the query.
 */
package com.brivaza.bfsdk.clientapi.request;

import com.brivaza.bfsdk.adapters.DateParser;
import com.brivaza.bfsdk.adapters.StringUtils;
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch;
import com.brivaza.bfsdk.models.general.BFBroadcastEnums;

import java.util.ArrayList;
import java.util.Date;

public class BroadcastRequest extends BaseRequest {

  /**
   * Sent under key list in the enum's string form; null leaves it out.
   */
  protected BFBroadcastEnums.ListType list;
  /**
   * Primitive booleans here are sent as 1 when true. False becomes 0 and, being optional, is not
   * sent.
   */
  protected boolean autoplay;
  /**
   * Read through getJSONObjectForSectionId, not as a field, because the property name is
   * sectionId.
   */
  protected ArrayList<Long> sectionIds;
  protected long playlistId;
  protected long id;
  protected String streamName;
  protected String title;
  protected boolean volume;
  protected int embedWidth;
  /**
   * Dates go out through standardizeDate and never as Date objects, because the getJSONObjectFor
   * methods below take precedence over these fields.
   */
  protected Date before;
  protected Date after;
  protected Date dateModifiedBefore;
  protected Date dateModifiedAfter;
  protected boolean shared;
  protected boolean includeDeletions;
  protected boolean includeUnavailable;
  protected int deletedPage;
  protected ArrayList<Long> siteIds;
  protected int viewerStatus;
  protected int defaultVideoSource;

  public BroadcastRequest() {
    super();
  }

  /**
   * Copies list, playlist, site and section ids, viewer status and sort settings from a search,
   * which must not be null. Other fields keep their defaults, so the zero and false ones are
   * omitted.
   */
  public BroadcastRequest(BFBroadcastSearch search) {
    super();
    this.list = search.getList();
    this.playlistId = search.getPlaylistId();
    this.siteIds = search.getSiteIds();
    this.sectionIds = search.getSectionIds();
    this.viewerStatus = search.getViewerStatus();
    // sortBy and sortDir are inherited fields, reached by the superclass walk in toDictionary.
    this.sortBy = search.getSortBy();
    this.sortDir = search.getSortDir();
  }

  /**
   * Supplies the siteId property, found only by reflection: siteIds [3, 7] becomes 3,7 under key
   * site_id. An unset list returns null, which omits the key.
   */
  @SuppressWarnings("unused")
  public String getJSONObjectForSiteId() {
    if (this.siteIds != null) {
      return StringUtils.join(this.siteIds, ",");
    }

    return null;
  }

  /**
   * Counterpart of the site join for key section_id. Its name must stay in step with the sectionId
   * entry in allProperties.
   */
  @SuppressWarnings("unused")
  public String getJSONObjectForSectionId() {
    if( this.sectionIds != null ) {
      return StringUtils.join( this.sectionIds, "," );
    }

    return null;
  }

  /**
   * Each of the four date getters returns null for an unset date, which omits the key.
   */
  @SuppressWarnings("unused")
  public String getJSONObjectForBefore() {
    return this.standardizeDate(before);
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForAfter() {
    return this.standardizeDate(after);
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForDateModifiedBefore() {
    return this.standardizeDate(this.dateModifiedBefore);
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForDateModifiedAfter() {
    return this.standardizeDate(this.dateModifiedAfter);
  }

  public ArrayList<Long> getSiteIds() {
    return siteIds;
  }

  public void setSiteIds(ArrayList<Long> siteIds) {
    this.siteIds = siteIds;
  }

  public BFBroadcastEnums.ListType getList() {
    return list;
  }

  public void setList(BFBroadcastEnums.ListType list) {
    this.list = list;
  }

  public boolean isAutoplay() {
    return autoplay;
  }

  public void setAutoplay(boolean autoplay) {
    this.autoplay = autoplay;
  }

  public ArrayList<Long> getSectionIds() {
    return sectionIds;
  }

  public void setSectionIds(ArrayList<Long> sectionIds) {
    this.sectionIds = sectionIds;
  }

  public long getPlaylistId() {
    return playlistId;
  }

  public void setPlaylistId(long playlistId) {
    this.playlistId = playlistId;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getStreamName() {
    return streamName;
  }

  public void setStreamName(String streamName) {
    this.streamName = streamName;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isVolume() {
    return volume;
  }

  public void setVolume(boolean volume) {
    this.volume = volume;
  }

  public int getEmbedWidth() {
    return embedWidth;
  }

  public void setEmbedWidth(int embedWidth) {
    this.embedWidth = embedWidth;
  }

  public Date getBefore() {
    return before;
  }

  public void setBefore(Date before) {
    this.before = before;
  }

  public Date getAfter() {
    return after;
  }

  public void setAfter(Date after) {
    this.after = after;
  }

  public Date getDateModifiedBefore() {
    return dateModifiedBefore;
  }

  public void setDateModifiedBefore(Date dateModifiedBefore) {
    this.dateModifiedBefore = dateModifiedBefore;
  }

  public Date getDateModifiedAfter() {
    return dateModifiedAfter;
  }

  public void setDateModifiedAfter(Date dateModifiedAfter) {
    this.dateModifiedAfter = dateModifiedAfter;
  }

  public boolean isShared() {
    return shared;
  }

  public void setShared(boolean shared) {
    this.shared = shared;
  }

  public boolean isIncludeDeletions() {
    return includeDeletions;
  }

  public void setIncludeDeletions(boolean includeDeletions) {
    this.includeDeletions = includeDeletions;
  }

  public boolean isIncludeUnavailable() {
    return includeUnavailable;
  }

  public void setIncludeUnavailable(boolean includeUnavailable) {
    this.includeUnavailable = includeUnavailable;
  }

  public int getDeletedPage() {
    return deletedPage;
  }

  public void setDeletedPage(int deletedPage) {
    this.deletedPage = deletedPage;
  }

  public int getViewerStatus() {
    return viewerStatus;
  }

  public void setViewerStatus(int viewerStatus) {
    this.viewerStatus = viewerStatus;
  }

  public int getDefaultVideoSource() {
    return defaultVideoSource;
  }

  public void setDefaultVideoSource(int defaultVideoSource) {
    this.defaultVideoSource = defaultVideoSource;
  }

  @Override
  public ArrayList<String> allProperties() {
    ArrayList<String> p = super.allProperties();
    // siteId and sectionId have no fields of that name and resolve only through their
    // getJSONObjectFor methods, so renaming either side breaks the link.
    p.add("siteId");
    p.add("list");
    p.add("autoplay");
    p.add("sectionId");
    p.add("playlistId");
    p.add("id");
    p.add("streamName");
    p.add("title");
    p.add("volume");
    p.add("embedWidth");
    p.add("before");
    p.add("after");
    p.add("dateModifiedBefore");
    p.add("dateModifiedAfter");
    p.add("shared");
    p.add("includeDeletions");
    p.add("includeUnavailable");
    p.add("deletedPage");
    p.add("viewerStatus");
    p.add("defaultVideoSource");
    return p;
  }

  @Override
  public ArrayList<String> optionals() {
    // siteId is the one name not listed here, so siteIds [0], joined to 0, is still sent.
    ArrayList<String> o = super.optionals();
    o.add("list");
    o.add("autoplay");
    o.add("sectionId");
    o.add("playlistId");
    o.add("id");
    o.add("streamName");
    o.add("title");
    o.add("volume");
    o.add("embedWidth");
    o.add("before");
    o.add("after");
    o.add("dateModifiedBefore");
    o.add("dateModifiedAfter");
    o.add("shared");
    o.add("includeDeletions");
    o.add("includeUnavailable");
    o.add("deletedPage");
    o.add("viewerStatus");
    o.add("defaultVideoSource");
    return o;
  }

  /**
   * Formats with year-month-day, a literal T, hours-minutes-seconds and an XXX zone offset. A null
   * input gives null, so the key is omitted.
   */
  private String standardizeDate( Date date ) {
    if( date != null ) {
      return DateParser.format(date, "yyyy'-'MM'-'dd'T'HH':'mm':'ssXXX");
    }
    return null;
  }
}
