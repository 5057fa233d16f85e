/*
 * Answers the broadcast playback paths matched by PATH: it looks up the broadcast by the id in the
 * path and gives a 404 XML error for a missing or Deleted one. Otherwise it builds a VMAP
 * document, a one-ad VAST, an HLS playlist or a one-letter state code from that broadcast's
 * fields.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.VideoService.num;

/**
 * Replaces the video service's playback part for local runs and tests: each broadcast's VMAP
 * document (content source, state file, geoblock settings, pre-roll), the VAST of its pre-roll, its
 * HLS playlist and the live state file, all computed from stubs/data/broadcasts.json.
 */
final class Playback implements VideoService.Handler {

    private static final Pattern PATH = Pattern.compile("/api/broadcast/(vmap|vast|state|stream)/(\\d+)(\\.m3u8|/\\d+\\.ts)?");
    private static final int SEGMENT_SECONDS = 10;
    private static final String BASE = "https://localhost/api/broadcast/";

    private final VideoService service;

    Playback(VideoService service) {
        this.service = service;
    }

    @Override
    public Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
        Matcher m = PATH.matcher(path);
        if (!m.matches()) return null;
        Map<String, Object> b = service.item("broadcasts.json", Long.parseLong(m.group(2)));
        if (b == null || "Deleted".equals(b.get("status"))) {
            return new VideoService.Reply(404, "<Error>Broadcast not found</Error>", "application/xml");
        }
        switch (m.group(1) + (m.group(3) == null ? "" : m.group(3).startsWith(".") ? ".m3u8" : ".ts")) {
            case "vmap": return xml(vmap(b));
            case "vast": return xml(vast(b));
            case "state": return new VideoService.Reply(200, stateCode(String.valueOf(b.get("status"))), "text/plain");
            case "stream.m3u8": return new VideoService.Reply(200, playlist(b), "application/vnd.apple.mpegurl");
            // Segment paths such as stream/7/0.ts match PATH but land here, so the server goes on
            // to its data folder and answers 404 unless a file sits at that path. This stub serves
            // playlists without media, unlike an HLS server, which answers each listed segment
            // with media data.
            default: return null;
        }
    }

    private static boolean live(Map<String, Object> b) {
        String status = String.valueOf(b.get("status"));
        return !status.equals("Archived") && !status.equals("Archiving");
    }

    private static long seconds(Map<String, Object> b) {
        return b.get("duration") == null ? 60 : num(b.get("duration"));
    }

    private String vmap(Map<String, Object> b) throws IOException {
        long id = num(b.get("id"));
        String type = Boolean.TRUE.equals(b.get("unavailable")) ? "unavailable" : live(b) ? "live" : "vod";
        long duration = seconds(b);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        if (!Boolean.FALSE.equals(b.get("preroll"))) {
            x.append(" <vmap:AdBreak timeOffset=\"00:00:00.00\" breakType=\"linear\" breakId=\"preroll\">\n")
                    .append("  <vmap:AdSource id=\"preroll\"><vmap:AdTagURI templateType=\"vast3\">")
                    .append(BASE).append("vast/").append(id).append("</vmap:AdTagURI></vmap:AdSource>\n")
                    .append("  <vmap:Extensions><vmap:Extension type=\"VolarAdBreakExtension\">\n")
                    .append("   <Roll>pre-roll</Roll><Count>1</Count>\n")
                    .append("   <AdSource weight=\"1\"><AdTagURI>").append(BASE).append("vast/").append(id)
                    .append("?ts=[timestamp]</AdTagURI></AdSource>\n")
                    .append("  </vmap:Extension></vmap:Extensions>\n </vmap:AdBreak>\n");
        }
        x.append(" <vmap:Extensions><vmap:Extension type=\"VolarVMAPExtension\">\n");
        Map<String, Object> site = service.item("sites.json", num(b.get("site_id")));
        x.append("  <Site id=\"").append(num(b.get("site_id"))).append("\" name=\"")
                .append(esc(site == null ? "" : String.valueOf(site.get("title")))).append("\"/>\n");
        x.append("  <Content type=\"").append(type).append("\" duration=\"")
                .append(String.format("%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60))
                .append("\" dvr=\"false\" streaming=\"").append("Streaming".equals(b.get("status")))
                .append("\" audioOnly=\"").append(Boolean.TRUE.equals(b.get("audio_only"))).append('"');
        Object geo = b.get("geoblock");
        if (geo instanceof Map) {
            // The broadcast's geoblock settings, one attribute each, as the service sends them.
            x.append(" geoblocked=\"true\"");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) geo).entrySet()) {
                x.append(' ').append(e.getKey()).append("=\"").append(esc(String.valueOf(e.getValue()))).append('"');
            }
        }
        x.append('>').append(BASE).append("stream/").append(id).append(".m3u8</Content>\n");
        String now = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).replaceFirst("\\.\\d+", "");
        x.append("  <MiscInfo sid=\"").append(UUID.randomUUID()).append("\" lastUpdated=\"").append(now.replace("Z", "+00:00"))
                .append("\" currentTime=\"").append(System.currentTimeMillis() / 1000)
                .append("\" prerollTimeout=\"").append(num(b.get("preroll_timeout")))
                .append("\" uuid=\"").append(UUID.nameUUIDFromBytes(("broadcast" + id).getBytes(StandardCharsets.UTF_8))).append("\"/>\n");
        // The caller's address, which signs its location for geoblocked content; callers are local.
        x.append("  <Request ip=\"").append(InetAddress.getLoopbackAddress().getHostAddress()).append("\"/>\n");
        x.append("  <Customer id=\"").append(num(b.get("site_id"))).append("\"/>\n");
        x.append("  <Broadcast id=\"").append(id).append("\" title=\"").append(esc(String.valueOf(b.get("title"))))
                .append("\" date=\"").append(b.get("start_date")).append("\" status=\"").append(b.get("status")).append("\"/>\n");
        if (b.get("large_image") != null) x.append("  <Poster>").append(esc(String.valueOf(b.get("large_image")))).append("</Poster>\n");
        x.append("  <Notifiers><File stateUrl=\"").append(BASE).append("state/").append(id).append("\"/></Notifiers>\n");
        x.append(" </vmap:Extension></vmap:Extensions>\n</vmap:VMAP>\n");
        return x.toString();
    }

    /** One linear ad of five seconds. */
    private static String vast(Map<String, Object> b) {
        long id = num(b.get("id"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"preroll-" + id + "\"><InLine>"
                + "<AdSystem>stub</AdSystem><AdTitle>Pre-roll for " + esc(String.valueOf(b.get("title"))) + "</AdTitle>"
                + "<Impression>" + BASE + "vast/" + id + "?event=impression</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:05</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + BASE + "stream/" + id + "/0.ts</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>\n";
    }

    /** The broadcast as segments of ten seconds; a live one has no end yet. */
    private static String playlist(Map<String, Object> b) {
        long id = num(b.get("id"));
        StringBuilder p = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (!live(b)) p.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (long n = 0; n * SEGMENT_SECONDS < seconds(b); n++) {
            p.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds(b) - n * SEGMENT_SECONDS)).append(".0,\n")
                    .append(BASE).append("stream/").append(id).append('/').append(n).append(".ts\n");
        }
        if (!live(b)) p.append("#EXT-X-ENDLIST\n");
        return p.toString();
    }

    /** The state file's one-letter code for a broadcast status. */
    private static String stateCode(String status) {
        switch (status) {
            case "Streaming": return "L";
            case "Stopped": return "X";
            case "Archiving": case "Archived": return "A";
            case "Testing": return "T";
            default: return "S";
        }
    }

    private static VideoService.Reply xml(String body) {
        return new VideoService.Reply(200, body, "application/xml");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
