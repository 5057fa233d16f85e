package stubs;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static stubs.VideoService.ids;
import static stubs.VideoService.num;

/** The viewer API of the video service replacement: sites, sections, playlists and broadcasts. */
final class Viewer implements VideoService.Handler {

    private final VideoService service;

    Viewer(VideoService service) {
        this.service = service;
    }

    @Override
    public Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
        switch (path) {
            case "/api/viewer/site":
                return page(query, "sites", filter(service.list("sites.json"), query, "site_ids", "title"));
            case "/api/viewer/section":
                return page(query, "sections", filter(service.list("sections.json"), query, "section_ids", "title"));
            case "/api/viewer/playlist":
                return page(query, "playlists", playlists(query));
            case "/api/viewer/broadcast":
                return page(query, "broadcasts", broadcasts(query));
            default:
                return null;
        }
    }

    private List<Map<String, Object>> playlists(Map<String, String> query) throws IOException {
        List<Map<String, Object>> playlists = filter(service.list("playlists.json"), query, "id", "title");
        Set<Long> sites = ids(query.get("site_id"));
        if (!sites.isEmpty()) {
            playlists.removeIf(p -> !sites.contains(num(p.get("site_id"))));
        }
        return playlists;
    }

    private List<Map<String, Object>> broadcasts(Map<String, String> query) throws IOException {
        List<Map<String, Object>> broadcasts = filter(service.list("broadcasts.json"), query, "id", "title");
        Set<Long> sites = ids(query.get("site_id"));
        Set<Long> sections = ids(query.get("section_id"));
        long playlist = query.containsKey("playlist_id") ? Long.parseLong(query.get("playlist_id")) : 0;
        Predicate<Map<String, Object>> keep = b ->
                (sites.isEmpty() || sites.contains(num(b.get("site_id"))))
                        && (sections.isEmpty() || sections.contains(num(b.get("section_id"))))
                        && (playlist == 0 || playlist == num(b.get("playlist_id")))
                        && (query.get("before") == null || start(b).isBefore(OffsetDateTime.parse(query.get("before"))))
                        && (query.get("after") == null || start(b).isAfter(OffsetDateTime.parse(query.get("after"))))
                        && ("1".equals(query.get("include_unavailable")) || !Boolean.TRUE.equals(b.get("unavailable")))
                        && listed(b, query.get("list"));
        broadcasts.removeIf(keep.negate());
        if (query.get("sort_by") == null) {
            // Newest first unless the request sorts otherwise
            broadcasts.sort(Comparator.comparing((Map<String, Object> b) -> start(b)).reversed());
        }
        return broadcasts;
    }

    private static boolean listed(Map<String, Object> broadcast, String list) {
        String status = String.valueOf(broadcast.get("status"));
        if (list == null || list.equals("All") || list.equals("Unset")) return true;
        switch (list) {
            case "Archived": return status.equals("Archived");
            case "Upcoming": case "Scheduled": return status.equals("Upcoming");
            case "UpcomingOrStreaming": return status.equals("Upcoming") || status.equals("Streaming");
            default: return status.equals("Streaming");
        }
    }

    private static OffsetDateTime start(Map<String, Object> broadcast) {
        return OffsetDateTime.parse((String) broadcast.get("start_date"));
    }

    /** Applies the id list, title and sort parameters that every listing shares. */
    static List<Map<String, Object>> filter(List<Map<String, Object>> items, Map<String, String> query,
                                                    String idsKey, String titleKey) {
        Set<Long> ids = ids(query.get(idsKey));
        ids.addAll(ids(query.get("id")));
        String title = query.get(titleKey);
        items.removeIf(item -> (!ids.isEmpty() && !ids.contains(num(item.get("id"))))
                || (title != null && !title.isEmpty()
                && !String.valueOf(item.get("title")).toLowerCase().contains(title.toLowerCase())));
        String sortBy = query.get("sort_by");
        if (sortBy != null) {
            String key = sortBy.equals("date") ? "start_date" : sortBy.equals("playlist") ? "playlist_position" : sortBy;
            Comparator<Map<String, Object>> order = Comparator.comparing(item -> String.valueOf(item.get(key)));
            if (key.equals("id") || key.equals("playlist_position")) {
                order = Comparator.comparingLong(item -> num(item.get(key)));
            }
            items.sort("desc".equals(query.get("sort_dir")) ? order.reversed() : order);
        }
        return items;
    }

    /** One page of the items with page and num_pages, 25 to a page unless per_page says otherwise. */
    static Map<String, Object> page(Map<String, String> query, String name, List<Map<String, Object>> items) {
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 25;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int pages = Math.max(1, (items.size() + perPage - 1) / perPage);
        int from = Math.min(items.size(), (page - 1) * perPage);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("page", page);
        answer.put("num_pages", pages);
        answer.put(name, new ArrayList<>(items.subList(from, Math.min(items.size(), from + perPage))));
        return answer;
    }
}
