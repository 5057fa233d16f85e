/*
 * Collects playback analytics as JSON messages, queues them and ships them in batches to an Amazon
 * Kinesis stream through a hand-signed AWS Signature Version 4 PutRecord POST. setup must run
 * first: it copies identifiers from the VMAP, queues a first-load message and starts a repeating
 * timer whose ticks call heartbeat. Until playContent has been called, heartbeat returns without
 * doing anything. Each later tick queues a heartbeat message and calls sendMessages, which moves a
 * size-capped prefix of the queue into pendingMessages; no new batch starts while that list is
 * non-empty, and the HTTP callbacks clear it. messageLock guards the queue during batching, while
 * kinesisLock guards timer creation.
 */
package com.brivaza.bfsdk.player;

import android.content.Context;

import com.brivaza.bfsdk.SettingsManager;
import com.brivaza.bfsdk.VVPlayer;
import com.brivaza.bfsdk.adapters.Crypto;
import com.brivaza.bfsdk.adapters.DateParser;
import com.brivaza.bfsdk.adapters.HTTPClient;
import com.brivaza.bfsdk.adapters.Log;
import com.brivaza.bfsdk.adapters.Timer;
import com.brivaza.bfsdk.models.vmap.KinesisInfo;
import com.brivaza.bfsdk.models.vmap.VMAP;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KinesisManager {
    private final String TAG = "KinesisManager";
    /**
     * kinesisLock serializes the check-and-create of the timer in setup; messageLock guards
     * appends to messages and the whole batch-building step in sendMessages.
     */
    private final Object kinesisLock = new Object();
    private final Object messageLock = new Object();

    private Timer kinesisTimer;
    private KinesisInfo kinesisInfo;
    private String broadcastUUID;
    private String playerUUID;
    private String phpSessionID;
    private String playbackType;
    /**
     * Difference between the VMAP's local load time and its reported current time, added to every
     * message timestamp.
     */
    private long timeOffset;
    /**
     * Queue of unsent messages; not final because sendMessages replaces it with a trimmed copy
     * when it exceeds _maxMessageQueue.
     */
    private List<BaseMessage> messages = new ArrayList<>();
    /**
     * Messages included in the request currently in flight; while non-empty, sendMessages returns
     * immediately.
     */
    private final List<BaseMessage> pendingMessages = new ArrayList<>();
    private final HTTPClient httpClient;
    /**
     * Count of errored sends since the last success, reset in onSuccess and reported in each meta
     * message.
     */
    private int kinesisIngestFailures = 0;
    /**
     * Budget of 51200 for the estimated base64 size of one batch's records.
     */
    private static final int _maxMessageSize = 50 * 1024;
    /**
     * Queue cap; beyond it the oldest messages are discarded before batching.
     */
    private static final int _maxMessageQueue = 1000;
    /**
     * Set when a batch stopped at the byte budget, so onSuccess immediately sends the remainder
     * instead of waiting for the next tick.
     */
    private boolean sizeLimitedRequest = false;

    private String purchaseOrderNumber;

    private boolean hasAddedFirstPlay = false; // have we ever called play
    private String domain;
    private int customerID;
    private long broadcastID;
    private int siteID;

    private BFPlayer player;

    /**
     * The settings GUID becomes playerUUID, which is copied into every message and used as the
     * Kinesis PartitionKey.
     */
    public KinesisManager(Context context) {
        httpClient = new HTTPClient(context);
        playerUUID = SettingsManager.INSTANCE.getGUID(context);
    }

    /**
     * player and kinesisInfo are overwritten on every call, but the timer and first-load message
     * are only created once, by the first call whose KinesisInfo passes canSetup.
     */
    public void setup(BFPlayer player, VMAP vmap) {
        Log.debug(TAG, "Setting up KinesisManager");
        this.player = player;
        kinesisInfo = vmap.getKinesisInfo();
        synchronized (kinesisLock) {
            if (kinesisTimer != null) {
                Log.debug(TAG, "Kinesis is already set up.");
            } else if (canSetup(kinesisInfo)) {
                try {
                    broadcastUUID = vmap.getUuid();
                    phpSessionID = vmap.getSid();
                    // Any content type other than "live" is reported as "archived"; a null content
                    // type throws here, the catch logs it, and no timer is started.
                    playbackType = vmap.getContentType().equals("live") ? "live" : "archived";
                    // Example: local load time 1000 and VMAP current time 990 give an offset of
                    // 10, so each timestamp is shifted forward by 10.
                    timeOffset = vmap.getLocalLoadTime() - vmap.getCurrentTime();
                    domain = vmap.getDomain();
                    customerID = vmap.getCustomerId();
                    broadcastID = vmap.getBroadcastId();
                    siteID = vmap.getSiteId();
                    // Queued before any heartbeat, so it is sent in the first batch, which is only
                    // sent once playback has started.
                    addMessage(new FirstLoadMessage(this));
                    // The tick interval is the VMAP heartbeat value, which canSetup requires to be
                    // at least 1000.
                    kinesisTimer = new Timer(kinesisInfo.getHeartbeat(), Timer.INFINITE_DURATION, new Timer.TimerCallback() {
                        @Override
                        public void onTick() {
                            heartbeat();
                        }
                    });
                } catch (Throwable e) {
                    Log.debug(TAG, "Failed to set up Kinesis. Error: " + e.toString());
                }
            } else {
                Log.debug(TAG, "Failed to set up Kinesis. Missing required parameters.");
            }
        }
    }

    /**
     * Requires key, secret, region and stream name to be non-null and non-empty, and a heartbeat
     * of at least 1000; a heartbeat of 500, for example, rejects setup.
     */
    private boolean canSetup(KinesisInfo kinesisInfo) {
        return kinesisInfo != null &&
                kinesisInfo.getKey() != null && !kinesisInfo.getKey().isEmpty() &&
                kinesisInfo.getSecret() != null && !kinesisInfo.getSecret().isEmpty() &&
                kinesisInfo.getRegion() != null && !kinesisInfo.getRegion().isEmpty() &&
                kinesisInfo.getStreamName() != null && !kinesisInfo.getStreamName().isEmpty() &&
                kinesisInfo.getHeartbeat() >= 1000;
    }

    /**
     * Appends without any size check; the queue cap is applied only when sendMessages runs.
     */
    private void addMessage(BaseMessage msg) {
        synchronized (messageLock) {
            messages.add(msg);
        }
    }

    private void heartbeat() {
        Log.debug(TAG, "---- kinesis heartbeat ----");
        if (!hasAddedFirstPlay) {
            Log.debug(TAG, "Have not started playing. Skipping heartbeat!");
            return; // We cannot send a valid heartbeat if we haven't streamed any time.
        }
        // The cast truncates the fractional part, so 99.9 is reported as 99.
        Integer playbackTime = (int) player.getCurrentTime();
        boolean isLive = playbackType.equals("live");
        // Example: duration 120.5 and current time 100.2 give 20.3, which becomes delayFromLive 20
        // for live content; archived content always gets null.
        float delayDouble = (player.getDuration() - player.getCurrentTime());
        // delay from live is only reported for live content with a non-negative delay
        Integer delayFromLive = (isLive && !(delayDouble < 0)) ? (int) Math.max(0, delayDouble) : null;
        Float bufferDuration = null; // TODO: figure out buffer check
        Float timeSpentBuffering = 0F; // TODO: figure out total buffer time
        // purchaseOrderNumber may still be null here; HeartbeatMessage serializes nulls, so the
        // key is present either way.
        this.addMessage(new HeartbeatMessage(this, playbackTime, bufferDuration, delayFromLive, timeSpentBuffering, this.purchaseOrderNumber));
        // Called on every tick, but it does nothing while a previous batch is still pending.
        this.sendMessages();
    }

    /**
     * The flag makes FirstPlay a one-time message and also unblocks heartbeat, which skips every
     * tick until this runs.
     */
    public void playContent() {
        if (!hasAddedFirstPlay) {
            hasAddedFirstPlay = true;
            addMessage(new FirstPlayMessage(this));
        }
    }

    private void sendMessages() {
        List<String> jsonStrings = new ArrayList<>();
        int bytesSending = 0;

        synchronized (messageLock) {
            // we haven't received an onSuccess or onError callback since last payload
            // lets not make another request
            if (pendingMessages.size() > 0) {
                return;
            }
            // Cleared after the early return, so a pending batch keeps its flag for onSuccess.
            sizeLimitedRequest = false; // clear from previous request.

            // check if we are at max backlog of messages.
            // meaning we have to truncate our messages and send a meta message with number of lost messages
            if (messages.size() > _maxMessageQueue) {
                // Example: with 1005 queued messages, the last 1000 are kept and the 5 oldest are
                // discarded.
                messages = new ArrayList<>(messages.subList(messages.size() - _maxMessageQueue, messages.size()));
            }

            // Every batch starts with a meta message whose backlog is the queue size after
            // trimming, so that meta message also counts toward the byte budget.
            BaseMessage msg = new MetaMessage(this, messages.size(), kinesisIngestFailures);
            String jsonString = msg.toString();
            // Estimates base64 output size as ceil(length / 3) * 4; a 100-character string adds 34
            // * 4 = 136.
            bytesSending += Math.ceil(jsonString.length()/3.0) * 4;
            jsonStrings.add(jsonString);

            int i = 0;
            for (BaseMessage message : messages) {
                jsonString = message.toString();
                // The total includes the current message before the check, so the message that
                // crosses the budget is not added and stays queued for the next request.
                bytesSending += Math.ceil(jsonString.length()/3.0) * 4;

                // max kinesis put-record base64 encoded payload is 50kb (not including the json template of the request)
                if (bytesSending > _maxMessageSize) {
                    sizeLimitedRequest = true;
                    break;
                }
                // i counts only messages that fit, and the loop below moves exactly that many from
                // the queue's front.
                i++;

                jsonStrings.add(jsonString);
            }

            // we have successfully processed i number of messages at this point. Lets add them to our
            // pending messages list and remove them from our message list
            for (int index = 0; index < i; ++index) {
                // Always taking index 0 keeps the pending messages in their original queue order.
                pendingMessages.add(messages.get(0));
                messages.remove(0);
            }

            // The meta message is always present, so every call that passes the pending check
            // sends a request, even when no queued message fit.
            if (jsonStrings.size() > 0) {
                HTTPClient.Request request = new HTTPClient.Request("https://kinesis." + kinesisInfo.getRegion() + ".amazonaws.com");

                StringBuilder sb = new StringBuilder();
                sb.append('[');
                for (String json : jsonStrings) {
                    sb.append(json).append(',');
                }
                // The array is never empty here, so there is always a trailing comma to drop.
                sb.deleteCharAt(sb.length() - 1); // remove the last comma
                sb.append(']'); // add json array close

                String recordsArray = sb.toString();
                Log.debug(TAG, recordsArray);
                // The whole JSON array is base64-encoded into a single Data field, so the batch
                // becomes one Kinesis record.
                String data = Crypto.base64(recordsArray);

                // Every record from this device uses the same PartitionKey, playerUUID.
                String postData = "{" +
                        "\"Data\":\"" + data + "\"," +
                        "\"PartitionKey\":\"" + playerUUID + "\"," +
                        "\"StreamName\":\"" + kinesisInfo.getStreamName() + "\"" +
                        "}";

                request.setMethod(HTTPClient.RequestMethod.POST);
                request.setBody(postData);

                // make the awsv4 request
                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                // format date according to amazon's specifications
                String yyyyMMdd = DateParser.format(currentDate, "yyyyMMdd", "GMT");
                String yyyyMMddT = DateParser.format(currentDate, "yyyyMMdd'T'HHmmss'Z'", "GMT");

                // Credential scope of date, region, service and terminator; it appears both in the
                // string to sign and in the Authorization header.
                String scope = yyyyMMdd + "/" + kinesisInfo.getRegion() + "/kinesis/aws4_request";

                request.addHeader("Content-Type", "application/x-amz-json-1.1");
                request.addHeader("X-Amz-Date", yyyyMMddT);
                request.addHeader("X-Amz-Target", "Kinesis_20131202.PutRecord");

                // Canonical request: method, path "/", empty query string, the four signed headers
                // in lowercase and sorted, their name list, then the hex SHA-256 of the exact
                // body; these must match the headers actually added or the signature will not
                // verify.
                String canonical = "POST\n/\n\ncontent-type:application/x-amz-json-1.1\nhost:kinesis." + kinesisInfo.getRegion() + ".amazonaws.com\nx-amz-date:" + yyyyMMddT + "\nx-amz-target:Kinesis_20131202.PutRecord\n\ncontent-type;host;x-amz-date;x-amz-target\n" + Crypto.hex(Crypto.sha256(postData));
                canonical = Crypto.hex(Crypto.sha256(canonical));

                // String to sign: algorithm, timestamp, scope and the hex hash of the canonical
                // request, one per line.
                String stringToSign = "AWS4-HMAC-SHA256\n" + yyyyMMddT + "\n" + scope + "\n" + canonical;

                Crypto.ByteArray date = Crypto.hmac(Crypto.bytes("AWS4" + kinesisInfo.getSecret()), yyyyMMdd); // create date signature using AWS4.SECRETKEY as initial HMAC key
                Crypto.ByteArray regionKey = Crypto.hmac(date, kinesisInfo.getRegion()); // HMAC region using date signature as key
                Crypto.ByteArray serviceKey = Crypto.hmac(regionKey, "kinesis"); // HMAC service using region signature as key
                Crypto.ByteArray signedKey = Crypto.hmac(serviceKey, "aws4_request"); // HMAC string "aws4_request" using serviceKey signature as key

                Crypto.ByteArray signature = Crypto.hmac(signedKey, stringToSign); // HMAC stringToSign using signedKey as key

                // The SignedHeaders list must name the same headers, in the same order, as the
                // canonical request.
                String credential = "AWS4-HMAC-SHA256 Credential=" + kinesisInfo.getKey() + "/" + scope +
                        ", SignedHeaders=content-type;host;x-amz-date;x-amz-target, Signature=" + Crypto.hex(signature);

                request.addHeader("Authorization", credential);

                httpClient.send(request, new HTTPClient.Callback() {

                    @Override
                    public void onSuccess(HTTPClient.Response response) {
                        // Clearing pendingMessages lets the next sendMessages call proceed; a
                        // size-limited batch triggers the follow-up send from here.
                        kinesisIngestFailures = 0;
                        pendingMessages.clear();
                        if (sizeLimitedRequest) { // we only sent partial message list, lets send another immediately
                            sendMessages();
                        }
                    }

                    @Override
                    public void onError(HTTPClient.Error error) {
                        Log.debug(TAG, Integer.toString(error.getStatusCode()));
                        Log.debug(TAG, error.getMessage());
                        Log.debug(TAG, error.getData());
                        kinesisIngestFailures++;
                        pendingMessages.clear();
                    }
                });
            }
        }
    }

    /**
     * Read at each heartbeat, so a new value appears from the next heartbeat message on.
     */
    public void setPurchaseOrderNumber(String purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    /**
     * Stopping and nulling the timer lets a later setup call create a new one; the queue and the
     * first-play flag are left as they are.
     */
    public void dispose() {
        Log.debug(TAG, "Disposing Analytics");
        if (kinesisTimer != null) {
            kinesisTimer.stopTimer();
            kinesisTimer = null;
        }
    }


    /**
     * The SerializedName values are what Gson writes into each message's action field, for example
     * Heartbeat becomes "heartbeat".
     */
    private enum MessageType {
        @SerializedName("firstload") FirstLoad,
        @SerializedName("m3u8download") M3U8Download,
        @SerializedName("tsdownload") TSDownload,
        @SerializedName("firstplay") FirstPlay,
        @SerializedName("heartbeat") Heartbeat,
        @SerializedName("meta") Meta
    }

    /**
     * Captures the manager's identifiers at construction, so a message keeps the values current
     * when it was queued; version is always 6.
     */
    private static class BaseMessage {
        private final MessageType action;
        private final int version;
        private final long timestamp;
        private final String playerUUID;
        private final String broadcastUUID;
        private final String phpSessionID;
        private final String playbackType;

        BaseMessage(KinesisManager kinesisManager, MessageType action) {
            this.action = action;
            this.version = 6;
            this.playerUUID = kinesisManager.playerUUID;
            this.broadcastUUID = kinesisManager.broadcastUUID;
            this.phpSessionID = kinesisManager.phpSessionID;
            this.playbackType = kinesisManager.playbackType;
            // Seconds since the epoch plus timeOffset; for example, 1700000000500 ms with an
            // offset of 10 gives 1700000010.
            this.timestamp = (Calendar.getInstance().getTimeInMillis() / 1000) + kinesisManager.timeOffset;
        }

        @Override
        public String toString() {
            // Gson serializes the runtime object's fields, superclass fields included, and omits
            // null fields by default.
            return new GsonBuilder().create().toJson(this);
        }
    }

    private static class FirstPlayMessage extends BaseMessage {
        public FirstPlayMessage(KinesisManager kinesisManager) {
            super(kinesisManager, MessageType.FirstPlay);
        }

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this);
        }
    }

    /**
     * The numeric identifiers are stored as decimal strings, so they serialize as JSON strings.
     */
    private static class FirstLoadMessage extends BaseMessage {
        private final String vmapDomain;
        private final String customerID;
        private final String broadcastID;
        private final String siteID;
        private final String embedURL;
        private final String platform;
        private final int loadTime;
        private final boolean lastHopIsAnonProxy;
        private final boolean lastHopIsSat;

        FirstLoadMessage(KinesisManager kinesisManager) {
            super(kinesisManager, MessageType.FirstLoad);
            this.vmapDomain = kinesisManager.domain;
            this.customerID = Integer.toString(kinesisManager.customerID);
            this.broadcastID = Long.toString(kinesisManager.broadcastID);
            this.siteID = Integer.toString(kinesisManager.siteID);
            this.embedURL = ""; // deprecated (TODO: investigate if still needed)
            this.loadTime = 0; // not implemented (TODO: investigate if still needed)

            this.lastHopIsAnonProxy = false; // not implemented (TODO: investigate if still needed)
            this.lastHopIsSat = false; // not implemented (TODO: investigate if still needed)
            // The platform description comes from VVPlayer's info string.
            this.platform = VVPlayer.INSTANCE.info();
        }

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this);
        }
    }

    private static class HeartbeatMessage extends BaseMessage {
        private Integer playbackTime; // seconds played
        private Float bufferDuration; // buffer duration
        private Integer delayFromLive; // delay from live
        private Float timeSpentBuffering;
        private String purchaseOrderNumber; // poNumber

        HeartbeatMessage(KinesisManager kinesisManager, Integer playbackTime, Float bufferDuration, Integer delayFromLive, Float timeSpentBuffering, String purchaseOrderNumber) {
            super(kinesisManager, MessageType.Heartbeat);
            this.playbackTime = playbackTime;
            this.bufferDuration = bufferDuration;
            this.delayFromLive = delayFromLive;
            this.timeSpentBuffering = timeSpentBuffering;
            this.purchaseOrderNumber = purchaseOrderNumber;
        }

        @Override
        public String toString() {
            // serializeNulls keeps null fields such as bufferDuration and delayFromLive in the
            // JSON as null instead of omitting them.
            return new GsonBuilder().serializeNulls().create().toJson(this);
        }
    }

    private static class MetaMessage extends BaseMessage {
        private final int msgBacklog; // number of messages in queue
        /**
         * Copied from kinesisIngestFailures when the batch is built.
         */
        private final int ingestFailures; // kinesis put failures since the last successful put
        private final boolean usingPassthru;

        MetaMessage(KinesisManager kinesisManager, int msgBacklog, int ingestFailures) {
            super(kinesisManager, MessageType.Meta);
            this.msgBacklog = msgBacklog;
            this.ingestFailures = ingestFailures;
            this.usingPassthru = false; // not implemented
        }

        @Override
        public String toString() {
            return new GsonBuilder().create().toJson(this);
        }
    }
}
