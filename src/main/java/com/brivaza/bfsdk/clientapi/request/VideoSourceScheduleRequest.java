/*
 * Query parameters for video source schedules: five id lists, a date span, a title template and
 * two tri-state flags. Each list is sent through its getJSONObjectFor method as a comma-joined
 * string. Every name is optional, so unset lists, empty strings and zeros are left out.
 */
package com.brivaza.bfsdk.clientapi.request;

import com.brivaza.bfsdk.adapters.StringUtils;

import java.util.ArrayList;
import java.util.Date;

public class VideoSourceScheduleRequest extends BaseRequest {

  protected ArrayList<Long> ids;
  protected ArrayList<Long> sites;
  protected ArrayList<Long> customers;
  protected ArrayList<Long> sections;
  protected ArrayList<Long> videoSourceIds;
  /**
   * No getJSONObjectFor method exists for dateSpan, so the Date object is stored as it is and
   * printed in its toString form.
   */
  protected Date dateSpan;
  protected String broadcastTitleTemplate;
  /**
   * These are Boolean wrappers, not primitives, and the 1/0 mapping in toDictionary applies only
   * to primitive boolean. They therefore go out as true or false, and false is kept because it is
   * not 0. A null value leaves the key out.
   */
  protected Boolean gameDetectionEnabled;
  protected Boolean productionAutomationEnabled;


  /**
   * A null list gives null and the key is dropped; ids [1, 2] becomes 1,2.
   */
  @SuppressWarnings("unused")
  public String getJSONObjectForIds() {
    if( ids != null ) {
      return StringUtils.join(ids, ",");
    }

    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForSites() {
    if( sites != null ) {
      return StringUtils.join(sites, ",");
    }

    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForCustomers() {
    if( customers != null ) {
      return StringUtils.join(customers, ",");
    }

    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForSections() {
    if( sections != null ) {
      return StringUtils.join(sections, ",");
    }

    return null;
  }

  /**
   * Sent under key video_source_ids after snake-casing.
   */
  @SuppressWarnings("unused")
  public String getJSONObjectForVideoSourceIds() {
    if( videoSourceIds != null ) {
      return StringUtils.join(videoSourceIds, ",");
    }

    return null;
  }

  public void setIds(ArrayList<Long> ids) {
    this.ids = ids;
  }

  public ArrayList<Long> getIds() {
    return ids;
  }

  public void setSites(ArrayList<Long> sites) {
    this.sites = sites;
  }

  public ArrayList<Long> getSites() {
    return sites;
  }

  public void setCustomers(ArrayList<Long> customers) {
    this.customers = customers;
  }

  public ArrayList<Long> getCustomers() {
    return customers;
  }

  public void setSections(ArrayList<Long> sections) {
    this.sections = sections;
  }

  public ArrayList<Long> getSections() {
    return sections;
  }

  public void setVideoSourceIds(ArrayList<Long> videoSourceIds) {
    this.videoSourceIds = videoSourceIds;
  }

  public ArrayList<Long> getVideoSourceIds() {
    return videoSourceIds;
  }

  public void setBroadcastTitleTemplate( String broadcastTitleTemplate ) {
    this.broadcastTitleTemplate = broadcastTitleTemplate;
  }

  public String getBroadcastTitleTemplate() {
    return broadcastTitleTemplate;
  }

  public void setDateSpan(Date dateSpan) {
    this.dateSpan = dateSpan;
  }

  public Date getDateSpan() {
    return dateSpan;
  }

  public Boolean getProductionAutomationEnabled() {
    return productionAutomationEnabled;
  }

  public void setProductionAutomationEnabled(Boolean productionAutomationEnabled) {
    this.productionAutomationEnabled = productionAutomationEnabled;
  }

  public Boolean getGameDetectionEnabled() {
    return gameDetectionEnabled;
  }

  public void setGameDetectionEnabled(Boolean gameDetectionEnabled) {
    this.gameDetectionEnabled = gameDetectionEnabled;
  }

  @Override
  public ArrayList<String> optionals() {
    ArrayList<String> o = super.optionals();
    o.add("ids");
    o.add("sites");
    o.add("customers");
    o.add("sections");
    o.add("videoSourceIds");
    o.add("broadcastTitleTemplate");
    o.add("dateSpan");
    o.add("productionAutomationEnabled");
    o.add("gameDetectionEnabled");
    return o;
  }

  @Override
  public ArrayList<String> allProperties() {
    // Builds on the base optionals list rather than allProperties. In BaseRequest both hold the
    // same four paging and sorting names, so the result is the same until one of them changes.
    ArrayList<String> a = super.optionals();
    a.add("ids");
    a.add("sites");
    a.add("customers");
    a.add("sections");
    a.add("videoSourceIds");
    a.add("broadcastTitleTemplate");
    a.add("dateSpan");
    a.add("productionAutomationEnabled");
    a.add("gameDetectionEnabled");
    return a;
  }
}
