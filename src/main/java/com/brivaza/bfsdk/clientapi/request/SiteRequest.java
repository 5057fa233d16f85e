/*
 * Query parameters for site lookups. The four getJSONObjectFor methods set a precedence among the
 * filters: siteIds first, then site names, then customerId, then title. Each is sent only when
 * every stronger filter is absent. The modification dates are read straight from their fields.
 */
package com.brivaza.bfsdk.clientapi.request;

import com.brivaza.bfsdk.adapters.StringUtils;
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch;

import java.util.ArrayList;
import java.util.Date;

public class SiteRequest extends BaseRequest {

  protected String title;
  protected long customerId;
  protected ArrayList<Long> siteIds;
  protected ArrayList<String> sites;
  protected Date dateModifiedBefore;
  protected Date dateModifiedAfter;

  public SiteRequest() {
    super();
  }

  /**
   * Starts from the search's default site ids, so the other site filters are suppressed unless
   * those ids are null.
   */
  public SiteRequest(BFSiteSearch search) {
    super();
    this.siteIds = search.getDefaultSiteIds();
    this.sortBy = search.getSortBy();
    this.sortDir = search.getSortDir();
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForTitle() {
    // With title x, customerId 0 and both lists null, title=x is sent. Set customerId to 12 and
    // only customer_id=12 goes out.
    if (customerId < 1 && sites == null && siteIds == null && title != null) {
      return this.title;
    }

    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForCustomerId() {
    // customerId is sent as a string, and a value of 0 or below counts as unset.
    if (sites == null && siteIds == null && customerId > 0) {
      return Long.toString(customerId);
    }
    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForSite() {
    // Joined under key site, not sites, to match the name in allProperties.
    if (siteIds == null && sites != null) {
      return StringUtils.join(sites, ",");
    }

    return null;
  }

  @SuppressWarnings("unused")
  public String getJSONObjectForSiteIds() {
    if (siteIds != null) {
      return StringUtils.join(siteIds,",");
    }

    return null;
  }

  public ArrayList<String> getSites() {
    return sites;
  }

  public void setSites(ArrayList<String> sites) {
    this.sites = sites;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getCustomerId() {
    return customerId;
  }

  public void setCustomerId(long customerId) {
    this.customerId = customerId;
  }

  public  ArrayList<Long> getSiteIds() { return siteIds; }

  public void setSiteIds( ArrayList<Long> siteIds ) { this.siteIds = siteIds; }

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

  @Override
  public ArrayList<String> allProperties() {
    ArrayList<String> p = super.allProperties();
    p.add("title");
    p.add("customerId");
    p.add("site");
    p.add("siteIds");
    // These dates have no getJSONObjectFor method, so toDictionary stores the Date objects and the
    // query uses their toString form.
    p.add("dateModifiedBefore");
    p.add("dateModifiedAfter");
    return p;
  }

  @Override
  public ArrayList<String> optionals() {
    ArrayList<String> o = super.optionals();
    o.add("title");
    o.add("customerId");
    o.add("site");
    o.add("siteIds");
    o.add("dateModifiedBefore");
    o.add("dateModifiedAfter");
    return o;
  }

}
