package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.VideoService.ids;
import static stubs.VideoService.num;

/**
 * Replaces the video service for local runs: the parts the content rows call besides the viewer
 * API. Video source schedules and their current broadcast, the geo check of a region-blocked
 * broadcast, the signed-in viewer's access to a broadcast with its limits, and the concurrency
 * service those limits point at, which counts the players watching on each order.
 */
final class Rows implements VideoService.Handler {

    private static final String GEO_CHECK = "/api/broadcast/auth/";
    private static final String CONCURRENCY = "/api/client/concurrency";

    private final VideoService service;
    /** Order number to the fingerprints of the players watching on it, with when each stops counting. */
    private final Map<String, Map<String, Long>> players = new HashMap<>();

    Rows(VideoService service) {
        this.service = service;
    }

    @Override
    public Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
        if (path.startsWith(GEO_CHECK)) {
            return geoCheck(Long.parseLong(path.substring(GEO_CHECK.length())), body);
        }
        switch (path) {
            case "/api/client/videoSourceSchedule":
                return Viewer.page(query, "video_source_schedules", schedules(query));
            case "/api/client/videoSourceSchedule/currentBroadcast":
                return currentBroadcast(Long.parseLong(query.get("id")));
            case "/api/client/app/auth":
                return auth(String.valueOf(body.get("token")), num(body.get("broadcast_id")));
            case CONCURRENCY:
                return concurrency(body);
            default:
                return null;
        }
    }

    private List<Map<String, Object>> schedules(Map<String, String> query) throws IOException {
        List<Map<String, Object>> schedules = service.list("videoSourceSchedules.json");
        String[][] filters = {{"ids", "id"}, {"sites", "site_id"}, {"sections", "section_id"},
                {"customers", "customer_id"}, {"video_source_ids", "video_source_id"}};
        for (String[] filter : filters) {
            Set<Long> wanted = ids(query.get(filter[0]));
            schedules.removeIf(s -> !wanted.isEmpty() && !wanted.contains(num(s.get(filter[1]))));
        }
        return schedules;
    }

    /** What the schedule's video source streams now: its site's streaming broadcast, if any. */
    private Object currentBroadcast(long id) throws IOException {
        Map<String, Object> schedule = service.item("videoSourceSchedules.json", id);
        if (schedule == null) return null;
        long site = num(schedule.get("site_id"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("video_source_schedule", id);
        service.list("broadcasts.json").stream()
                .filter(b -> num(b.get("site_id")) == site && "Streaming".equals(b.get("status")))
                .max(Comparator.comparing(b -> String.valueOf(b.get("start_date"))))
                .ifPresentOrElse(b -> answer.put("broadcast", b),
                        () -> answer.put("message", "Nothing is streaming on " + schedule.get("broadcast_title_template") + " now"));
        return answer;
    }

    /**
     * Blocked when the broadcast lists the posted location's country or region among its
     * blocked_regions; a forced check (no location) always fails with the broadcast's message.
     */
    private Object geoCheck(long id, Map<String, Object> location) throws IOException {
        Map<String, Object> broadcast = service.item("broadcasts.json", id);
        if (broadcast == null) return null;
        Object regions = broadcast.get("blocked_regions");
        List<?> blocked = regions instanceof List ? (List<?>) regions : new ArrayList<>();
        boolean isBlocked = location.containsKey("force_fail")
                || blocked.contains(location.get("country_code")) || blocked.contains(location.get("region_name"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("geoBlocked", isBlocked ? 1 : 0);
        answer.put("contentUrl", isBlocked ? "" : broadcast.get("embed_src_url"));
        answer.put("blockMessage", isBlocked ? broadcast.get("block_message") : null);
        return answer;
    }

    /**
     * A Login broadcast is open to any signed-in viewer, a Purchase one to viewers whose
     * purchases list it. Limits name the viewer's order and the concurrency service.
     */
    private Object auth(String token, long broadcastId) throws IOException {
        Map<String, Object> broadcast = service.item("broadcasts.json", broadcastId);
        if (broadcast == null) return null;
        Map<String, Object> user = service.tokens.get(token);
        Object login = broadcast.get("require_login");
        Object purchases = user == null ? null : user.get("purchases");
        boolean authorized = "No".equals(login) || (user != null && ("Login".equals(login)
                || (purchases instanceof List && ((List<?>) purchases).contains(broadcastId))));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("authorized", authorized);
        if (authorized && user != null) {
            Map<String, Object> limit = new LinkedHashMap<>();
            limit.put("order_number", "order-" + user.get("id") + "-" + broadcastId);
            limit.put("service_url", "https://localhost" + CONCURRENCY);
            Object viewers = user.get("concurrent_viewers");
            limit.put("concurrent_viewers", viewers instanceof Number ? viewers : 2);
            limit.put("timeout", 60);
            limit.put("heartbeat_interval", 30);
            answer.put("limit", limit);
        }
        return answer;
    }

    /**
     * Kicks a player that would go over the order's concurrent viewer limit; a player no longer
     * counts once its own timeout (seconds) has passed since it last checked in.
     */
    private Object concurrency(Map<String, Object> limits) {
        Map<String, Long> watching = players.computeIfAbsent(String.valueOf(limits.get("orderNumber")), k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        watching.values().removeIf(until -> until < now);
        String player = String.valueOf(limits.get("playerFingerprint"));
        boolean kick = !watching.containsKey(player) && watching.size() >= num(limits.get("concurrentViewers"));
        if (!kick) watching.put(player, now + num(limits.get("timeout")) * 1000);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kick", kick);
        return answer;
    }
}
