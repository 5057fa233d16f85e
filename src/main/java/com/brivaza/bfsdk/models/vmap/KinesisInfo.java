package com.brivaza.bfsdk.models.vmap;

import com.brivaza.bfsdk.adapters.XML;
import com.brivaza.bfsdk.models.general.BFModel;

import java.util.Map;

/**
 * This holds kinesis info
 */
public class KinesisInfo extends BFModel {
    //region Private variables
    /**
     * The stream name on Kinesis
     */
    private final String streamName;

    /**
     * The Kinesis Region
     */
    private final String region;

    /**
     * The API Key
     */
    private final String key;

    /**
     * The API Secret
     */
    private final String secret;

    /**
     * The heartbeat to use
     */
    private final int heartbeat;
    //endregion

    //region Construction
    private KinesisInfo(String streamName, String region, String key, String secret, int heartbeat) {
        // Private, so fromXML is the only way to build one from code. Gson sets the final fields
        // directly when unparcelling.
        this.streamName = streamName;
        this.region = region;
        this.key = key;
        this.secret = secret;
        this.heartbeat = heartbeat;
    }

    /**
     * This builds the object from XML
     */
    public static KinesisInfo fromXML(XML.XMLNode node) {
        Map<String, String> attr = node.getAttributes();

        String streamName = attr.get("streamName");
        String region = attr.get("region");
        String key = attr.get("key");
        String secret = attr.get("secret");
        String heartbeat = attr.get("heartbeat");
        // heartbeat must be present and an integer string, or Integer.valueOf throws
        // NumberFormatException. The other four attributes may be null.
        return new KinesisInfo(streamName, region, key, secret, Integer.valueOf(heartbeat));
    }
    //endregion

    //region Methods
    /**
     * This returns the stream name on Amazon Kinesis
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * This returns the Kinesis region (where it is deployed)
     */
    public String getRegion() {
        return region;
    }

    /**
     * This returns the Amazon API Key to authorize against Kinesis
     */
    public String getKey() {
        return key;
    }

    /**
     * This returns the Amazon API Secret to authorize against Kinesis
     */
    public String getSecret() {
        return secret;
    }

    /**
     * This returns the rate of which heartbeat messages are sent
     */
    public int getHeartbeat() {
        return heartbeat;
    }
    //endregion
}
