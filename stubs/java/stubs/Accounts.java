package stubs;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replaces the video service's app sign-in for local runs and tests: the sign-in page, which signs
 * the device it is opened for in as the first test user of users.json, and the app's token, code
 * and logout endpoints. Users carry their entitlements (purchases: ids of the broadcasts they
 * bought; concurrent_viewers: their order's limit); a signed-in user is kept in the service's
 * devices and tokens maps.
 */
final class Accounts implements VideoService.Handler {

    private static final DateTimeFormatter EXPIRES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final VideoService service;

    Accounts(VideoService service) {
        this.service = service;
    }

    @Override
    public Object route(String path, Map<String, String> query, Map<String, Object> body) throws IOException {
        switch (path) {
            case "/auth/app":
                return signIn(query.get("device_guid"), query.get("redirect"));
            case "/api/client/app/token":
                return token((String) body.get("device_guid"));
            case "/api/client/app/code":
                return code((String) body.get("device_guid"));
            case "/api/client/app/logout":
                return logout((String) body.get("token"));
            default:
                return null;
        }
    }

    /** The sign-in page: signs the device in as the first test user. */
    private Object signIn(String device, String redirect) throws IOException {
        if (device == null || device.isEmpty()) {
            return new VideoService.Reply(400, "<html><body><p>No device to sign in.</p></body></html>", "text/html");
        }
        Map<String, Object> user = new LinkedHashMap<>(service.list("users.json").get(0));
        user.put("token", UUID.randomUUID().toString());
        user.put("expires", LocalDateTime.now().plusDays(30).format(EXPIRES));
        Map<String, Object> old = service.devices.put(device, user);
        if (old != null) service.tokens.remove(old.get("token"));
        service.tokens.put((String) user.get("token"), user);
        // A plain page: it tells who signed in and links (and refreshes) back to the app's redirect.
        String back = redirect == null ? "" : "<meta http-equiv=\"refresh\" content=\"0; url=" + redirect + "\">"
                + "<a href=\"" + redirect + "\">Back to the app</a>";
        return new VideoService.Reply(200, "<html><body><p>Signed in as " + user.get("name") + ".</p>" + back
                + "</body></html>", "text/html");
    }

    private Object token(String device) {
        Map<String, Object> user = device == null ? null : service.devices.get(device);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", user != null);
        if (user != null) answer.put("user", user);
        return answer;
    }

    /** A short code for the device, the same each time it asks. */
    private Object code(String device) {
        if (device == null) return new VideoService.Reply(400, "{\"code\":400,\"message\":\"No device_guid\"}", "application/json");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", String.format("%06d", Math.floorMod(device.hashCode(), 1000000)));
        return answer;
    }

    private Object logout(String token) {
        Map<String, Object> user = token == null ? null : service.tokens.remove(token);
        if (user != null) service.devices.values().remove(user);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", user != null);
        return answer;
    }
}
