package com.brivaza.bfsdk.models.vmap;

import com.brivaza.bfsdk.adapters.DateParser;
import com.brivaza.bfsdk.adapters.XML;
import com.brivaza.bfsdk.models.general.BFModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This holds ads from a VMAP ad break
 */
public class AdBreak extends BFModel {
    //region Private Enums
    /**
     * This is a private enum for what we support right now
     */
    private enum BreakType {
        Linear
    };

    /**
     * This is a private enum for what we support right now
     */
    private enum RollType {
        Preroll,
        Midroll,
        Postroll
    };
    //endregion

    //region Private variables
    /**
     * The contained ad sources
     */
    private final List<AdSource> sources = new ArrayList<>();

    /**
     * The type of ad break
     */
    private final BreakType breakType;

    /**
     * The ad break time offset
     */
    private final long timeOffset;

    /**
     * The break id
     */
    private final String breakId;

    /**
     * How many times this can be repeated
     */
    private int count;

    /**
     * How often to repeat
     */
    private long interval;

    /**
     * The point in the source media to skip for content
     */
    private long contentSkip;

    private RollType roll;
    //endregion

    //region Construction
    public AdBreak(XML.XMLNode node) {
        Map<String, String> attr = node.getAttributes();

        // Linear is the only break type, and it is set no matter what the XML says.
        breakType = BreakType.Linear;

        String offset = attr.get("timeOffset");
        if (offset != null) {
            // The offset must match HH:mm:ss.SS, and getTime() of the parsed Date is stored.
            Date date = DateParser.parse(offset, "HH':'mm':'ss'.'SS");
            timeOffset = date.getTime();
        } else {
            // -1 means the timeOffset attribute was absent.
            timeOffset = -1;
        }

        breakId = attr.get("breakId");

        List<XML.XMLNode> nodes = node.getChildren();
        int len = nodes.size();
        for (int i = 0; i < len; i++) {
            XML.XMLNode child = nodes.get(i);
            if (child.getTagName().equals("Extensions")) {
                List<XML.XMLNode> extensions = child.getChildren();
                // This local count shadows the field, so it does not change getCount().
                int count = extensions.size();
                for (int j = 0; j < count; j++) {
                    XML.XMLNode ext = extensions.get(j);
                    Map<String, String> attributes = ext.getAttributes();
                    String type = attributes.get("type");
                    if (type.equals("VolarAdBreakExtension")) {
                        parseBFExtension(ext);
                        // Only the first VolarAdBreakExtension in each Extensions element is
                        // parsed; later ones are ignored.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Internal method for parsing our proprietary values
     *
     * @param node The node to parse
     */
    private void parseBFExtension(XML.XMLNode node) {
        List<XML.XMLNode> children = node.getChildren();
        int len = children.size();
        for (int i = 0; i < len; i++) {
            XML.XMLNode child = children.get(i);
            Map<String, String> attributes = child.getAttributes();

            // Tags other than these five are ignored.
            switch (child.getTagName()) {
                case "Roll":
                    String type = child.getText();
                    // Any Roll text other than "pre-roll" or "post-roll" becomes Midroll. Both
                    // isPreroll and isMidroll are false for a post-roll or when there is no Roll
                    // child.
                    if (type.equals("pre-roll")) {
                        roll = RollType.Preroll;
                    } else if (type.equals("post-roll")) {
                        roll = RollType.Postroll;
                    } else {
                        roll = RollType.Midroll;
                    }
                    break;
                case "AdSource":
                    // The weight attribute must be an integer string, otherwise Integer.valueOf
                    // throws NumberFormatException.
                    int weight = Integer.valueOf(attributes.get("weight"));
                    // The ad URL is the text of the first child of AdSource.
                    XML.XMLNode urlNode = child.getChildren().get(0);
                    String url = urlNode.getText();
                    sources.add(new AdSource(weight, url));
                    break;
                case "Count":
                    count = Integer.valueOf(child.getText());
                    break;
                case "Interval":
                    // Uses the same HH:mm:ss.SS format as timeOffset.
                    interval = DateParser.parse(child.getText(), "HH':'mm':'ss'.'SS").getTime();
                    break;
                case "ContentSkip":
                    contentSkip = DateParser.parse(child.getText(), "HH':'mm':'ss'.'SS").getTime();
                    break;
            }
        }
    }
    //endregion

    //region Methods
    /**
     * This returns true if the roll type is set to pre-roll
     */
    public boolean isPreroll() {
        return (roll == RollType.Preroll);
    }

    /**
     * This returns true if the roll type is set to mid-roll
     */
    public boolean isMidroll() {
        return (roll == RollType.Midroll);
    }

    /**
     * This returns the break type
     */
    public BreakType getBreakType() {
        return breakType;
    }

    /**
     * This returns the time offset in milliseconds
     */
    public long getTimeOffset() {
        return timeOffset;
    }

    /**
     * This returns the break id
     */
    public String getBreakId() {
        return breakId;
    }

    /**
     * This returns the number of times to repeat the ad
     */
    public int getCount() {
        return count;
    }

    /**
     * This returns the interval that it is repeated
     */
    public long getInterval() {
        return interval;
    }

    /**
     * This skips to a specific point in the recorded file for a broadcast played after the ad
     */
    public long getContentSkip() {
        return contentSkip;
    }

    /**
     * This returns the VAST url of a source picked at random by weight, or null when the break has
     * no source
     */
    public String getVAST() {
        double total = 0;
        int len = sources.size();
        for (int i = 0; i < len; i++) {
            AdSource source = sources.get(i);
            total += source.getWeight();
        }

        // Weighted pick: rand lies in [0, total), and each step subtracts one weight until rand is
        // at or above what remains. With weights 1 and 3 (total 4), the first source wins only for
        // rand in [3, 4), which is a 1 in 4 chance.
        double rand = (new Random()).nextDouble() * total;
        AdSource source = null;
        for (int i = 0; i < len; i++) {
            source = sources.get(i);
            total -= source.getWeight();
            if (rand >= total) {
                break;
            }
        }

        if (source == null) {
            return null;
        }

        // Fill the URL placeholders
        String url = source.getUrl();
        // replaceAll takes a regex, so the opening bracket is escaped. The timestamp is the current
        // time and the cache breaker a random number, so each call makes a new request.
        url = url.replaceAll("\\[referrer_url]", "bfsdk")
                .replaceAll("\\[description_url]", "bfsdk")
                .replaceAll("\\[timestamp]", String.valueOf(System.currentTimeMillis()))
                .replaceAll("\\[CACHEBREAKER]", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));

        return url;
    }
    //endregion

    /**
     * Internal weight = url pair
     */
    private class AdSource {
        /**
         * The weight of this source
         */
        private final int weight;

        /**
         * The url for this source
         */
        private final String url;

        /**
         * Construction. Stores data
         *
         * @param weight The weight of this source
         * @param url    The url of this source
         */
        AdSource(int weight, String url) {
            this.weight = weight;
            this.url = url;
        }

        public int getWeight() {
            return weight;
        }

        /**
         * This returns the url of this source
         */
        String getUrl() {
            return url;
        }
    }
}
