/*
 * Plain holder extending BFModel for four string values and three int values, each exposed through
 * a getter and setter that store and return the value unchanged, with no validation.
 */
package com.brivaza.bfsdk.models.api;

import com.brivaza.bfsdk.models.general.BFModel;

public class AppAuthLimits extends BFModel {

    /**
     * String fields stay null until set.
     */
    private String orderNumber;
    /**
     * serviceUrl is kept as a String rather than a Uri, so nothing is parsed when it is set.
     */
    private String serviceUrl;
    private String signature;
    /**
     * The int fields default to 0 when not set, and the setters accept any value, including
     * negatives. No unit is fixed by this class.
     */
    private int concurrentViewers;
    private int timeout;
    private int heartbeatInterval;
    private String playerFingerprint;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getConcurrentViewers() {
        return concurrentViewers;
    }

    public void setConcurrentViewers(int concurrentViewers) {
        this.concurrentViewers = concurrentViewers;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public String getPlayerFingerprint() {
        return playerFingerprint;
    }

    public void setPlayerFingerprint(String playerFingerprint) {
        this.playerFingerprint = playerFingerprint;
    }
}
