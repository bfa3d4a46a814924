/*
 * Answers HipChat /v2 REST calls from memory using the JDK's built-in HTTP server. Each request
 * goes through the synchronized handle, which checks the request limit and the bearer token, reads
 * the query and body, and hands them to route. route matches the method and a path pattern, with
 * ids replaced by *, and calls one builder; any Fail it throws becomes a JSON error body with its
 * code. Rooms, users, emoticons and histories are linked maps shared by the handler and the public
 * getters, and getRoom and getUser hand back the stored objects themselves.
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, NOT A HIPCHAT SERVER. A small in-memory server that answers the /v2 REST requests
 * the client's helpers send, so the client can be tried and tested where no HipChat server can
 * be had. Everything is kept in memory and every answer is computed from what was sent. It
 * starts with one administrator user who owns the token and a few emoticons of its own.
 *
 * Start by hand: java -cp "target/test-classes:target/lib/*" stub.HipchatServer PORT TOKEN [LIMIT [SECONDS]]
 * where LIMIT, when given, is the number of requests answered in each period of SECONDS
 * (default 60) before it answers 429.
 */
public class HipchatServer
{
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    static final String BOUNDARY = "--boundary123456789";
    static final List<String> COLORS = List.of("yellow", "green", "red", "purple", "gray", "random");
    static final List<String> SHOWS = List.of("away", "chat", "dnd", "xa");

    /** An error answer */
    static class Fail extends RuntimeException
    {
        final int code;
        final String type;

        Fail(int code, String type, String message)
        {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    protected final HttpServer http;
    protected final String token;
    protected final int requestLimit;
    protected final long periodMillis;
    protected long periodStart = 0;
    protected int periodCount = 0;
    protected long nextId = 1;
    protected final long adminId;
    protected String base;

    protected final Map<Long, JSONObject> users = new LinkedHashMap<>();
    protected final Map<Long, JSONObject> rooms = new LinkedHashMap<>();
    protected final Map<Long, JSONObject> emoticons = new LinkedHashMap<>();
    protected final Map<Long, List<JSONObject>> roomHistory = new HashMap<>();
    protected final Map<Long, List<JSONObject>> privateHistory = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("Usage: stub.HipchatServer PORT TOKEN [REQUEST_LIMIT [PERIOD_SECONDS]]");
            System.exit(1);
        }
        HipchatServer server = new HipchatServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? Integer.parseInt(args[3]) : 60);
        System.out.println("HipChat stand-in server on http://localhost:" + server.getPort() + " with token " + args[1]);
    }

    /**
     * Start the server.
     *
     * @param port          port, 0 for a free one
     * @param token         the administrator's token
     * @param requestLimit  requests answered in each period, 0 for no limit
     * @param periodSeconds length of the period
     */
    public HipchatServer(int port, String token, int requestLimit, int periodSeconds) throws IOException
    {
        this.token = token;
        this.requestLimit = requestLimit;
        this.periodMillis = periodSeconds * 1000L;
        adminId = addUser("Administrator", "admin", "admin@example.com", "Administrator", true).longValue();
        JSONObject admin = users.get(adminId);
        ((JSONObject) admin.get("presence")).put("show", "chat");
        ((JSONObject) admin.get("presence")).put("is_online", true);
        addEmoticon("smile", "global", 25, 25);
        addEmoticon("wink", "global", 25, 25);
        addEmoticon("coffee", "global", 30, 28);
        addEmoticon("ellaria", "group", 40, 30);
        addEmoticon("deploy", "group", 32, 32);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    /** A room as stored, by id or name, or null */
    public synchronized JSONObject getRoom(String key)
    {
        for (JSONObject room : rooms.values())
        {
            if (room.get("id").toString().equals(key) || room.get("name").toString().equals(key))
            {
                return room;
            }
        }
        return null;
    }

    /** A user as stored, by id, email or @mention name, or null */
    public synchronized JSONObject getUser(String key)
    {
        for (JSONObject user : users.values())
        {
            if (user.get("id").toString().equals(key) || key.equals(user.get("email"))
                    || key.equals("@" + user.get("mention_name")))
            {
                return user;
            }
        }
        return null;
    }

    /** History entries of a room, oldest first */
    public synchronized List<JSONObject> getRoomHistory(String room)
    {
        return new ArrayList<>(roomHistory.get((Long) getRoom(room).get("id")));
    }

    /** Entries of the administrator's private chat with a user, oldest first */
    public synchronized List<JSONObject> getPrivateHistory(String user)
    {
        return new ArrayList<>(privateHistory.getOrDefault((Long) getUser(user).get("id"), List.of()));
    }

    protected Long addUser(String name, String mention, String email, String title, boolean admin)
    {
        long id = nextId++;
        JSONObject user = new JSONObject();
        user.put("id", id);
        user.put("name", name);
        user.put("mention_name", mention);
        user.put("email", email);
        user.put("title", title);
        user.put("timezone", "UTC");
        user.put("is_group_admin", admin);
        user.put("is_guest", false);
        user.put("is_deleted", false);
        user.put("created", now());
        user.put("last_active", null);
        user.put("photo_url", null);
        user.put("xmpp_jid", "1_" + id + "@chat.localhost");
        JSONObject presence = new JSONObject();
        presence.put("is_online", false);
        user.put("presence", presence);
        users.put(id, user);
        return id;
    }

    protected void addEmoticon(String shortcut, String type, int width, int height)
    {
        long id = 100 + emoticons.size();
        JSONObject emoticon = new JSONObject();
        emoticon.put("id", id);
        emoticon.put("shortcut", shortcut);
        emoticon.put("type", type);
        emoticon.put("width", width);
        emoticon.put("height", height);
        emoticon.put("creator_id", type.equals("group") ? adminId : null);
        emoticons.put(id, emoticon);
    }

    protected static String now()
    {
        return format(new Date());
    }

    protected static String format(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A date as sent: the JSON format, or yyyy-MM-dd'T'HH:mm:ss taken as UTC */
    protected static Date parseDate(String text)
    {
        for (String pattern : new String[] { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss" })
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                return format.parse(text);
            }
            catch (ParseException exception)
            {
                // try the next pattern
            }
        }
        throw new Fail(400, "Bad Request", "Invalid date: " + text);
    }

    protected synchronized void handle(HttpExchange exchange) throws IOException
    {
        int code;
        Object answer;
        try
        {
            base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            checkRequestLimit();
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/v2/"))
            {
                throw new Fail(404, "Not Found", "The requested URL was not found on this server.");
            }
            List<String> parts = new ArrayList<>(List.of(path.substring(4).split("/")));
            // Only a bearer token in the Authorization header is accepted, and only the single
            // token given at start. HipChat also accepted the token as an auth_token query
            // parameter and issued tokens per user.
            if (!parts.get(0).equals("capabilities") && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                throw new Fail(401, "Unauthorized", "Invalid OAuth session");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            answer = route(exchange.getRequestMethod(), parts, query, body, exchange);
            code = answer == null ? 204 : exchange.getRequestMethod().equals("POST") ? 201 : 200;
            if (answer instanceof Object[])
            {
                code = (Integer) ((Object[]) answer)[0];
                answer = ((Object[]) answer)[1];
            }
        }
        catch (Fail fail)
        {
            code = fail.code;
            JSONObject error = new JSONObject();
            error.put("code", fail.code);
            error.put("message", fail.getMessage());
            error.put("type", fail.type);
            JSONObject json = new JSONObject();
            json.put("error", error);
            answer = json;
        }
        byte[] bytes = answer == null ? new byte[0] : toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    protected static String toJson(Object answer)
    {
        return answer instanceof JSONArray ? ((JSONArray) answer).toJSONString() : ((JSONObject) answer).toJSONString();
    }

    protected void checkRequestLimit()
    {
        if (requestLimit <= 0)
        {
            return;
        }
        long time = System.currentTimeMillis();
        if (time - periodStart >= periodMillis)
        {
            periodStart = time;
            periodCount = 0;
        }
        // Going over the limit gives only a 429 with a JSON error. HipChat also reported the
        // limit, the remaining count and the reset time in X-Ratelimit headers, which this stub
        // never sends.
        if (++periodCount > requestLimit)
        {
            throw new Fail(429, "Too Many Requests", "You have exceeded the rate limit of " + requestLimit
                    + " requests in " + periodMillis / 1000 + " seconds.");
        }
    }

    protected static Map<String, String> parseQuery(String query)
    {
        Map<String, String> map = new HashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int index = pair.indexOf('=');
                if (index > 0)
                {
                    map.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    protected static JSONObject parseJson(String body)
    {
        try
        {
            Object value = body.isBlank() ? new JSONObject() : new JSONParser().parse(body);
            if (value instanceof JSONObject)
            {
                return (JSONObject) value;
            }
        }
        catch (org.json.simple.parser.ParseException exception)
        {
            // reported below
        }
        throw new Fail(400, "Bad Request", "Invalid JSON body");
    }

    protected Object route(String method, List<String> parts, Map<String, String> query, String body, HttpExchange exchange)
    {
        String resource = parts.get(0);
        String route = method + " " + resource + (parts.size() > 2 ? "/*/" + String.join("/", parts.subList(2, parts.size())) : parts.size() > 1 ? "/*" : "");
        String key = parts.size() > 1 ? parts.get(1) : "";
        if (resource.equals("room") && parts.size() > 3 && !parts.get(2).equals("share"))
        {
            route = method + " room/*/" + parts.get(2) + "/*";
        }
        boolean multipart = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/related");
        switch (route)
        {
            case "GET capabilities": return capabilities();
            case "GET room": return list(rooms.values(), query, this::roomSummary, room -> (Boolean.parseBoolean(query.get("include-private")) || room.get("privacy").equals("public"))
                    && (Boolean.parseBoolean(query.get("include-archived")) || !(Boolean) room.get("is_archived")));
            case "POST room": return createRoom(parseJson(body));
            case "GET room/*": return roomJson(findRoom(key));
            case "PUT room/*": return updateRoom(findRoom(key), parseJson(body));
            case "DELETE room/*": rooms.remove(findRoom(key).get("id")); return null;
            case "GET room/*/statistics": return statistics(findRoom(key));
            case "GET room/*/member": return list(members(findRoom(key)), query, this::userSummary, user -> true);
            case "GET room/*/participant": return list(members(findRoom(key)), query, this::userSummary,
                    user -> Boolean.parseBoolean(query.get("include-offline")) || (Boolean) ((JSONObject) user.get("presence")).get("is_online"));
            case "PUT room/*/member/*": return addMember(findRoom(key), findUser(parts.get(3)));
            case "DELETE room/*/member/*": memberIds(findRoom(key)).remove(findUser(parts.get(3)).get("id")); return null;
            case "POST room/*/invite/*": return invite(findRoom(key), findUser(parts.get(3)));
            case "POST room/*/message": return roomMessage(findRoom(key), parseJson(body));
            case "POST room/*/notification": return notification(findRoom(key), parseJson(body));
            case "POST room/*/share/link": return share(roomHistory.get((Long) findRoom(key).get("id")), parseJson(body), null);
            case "POST room/*/share/file": return share(roomHistory.get((Long) findRoom(key).get("id")), null, parseFileBody(body, multipart));
            case "GET room/*/history": return history(roomHistory.get((Long) findRoom(key).get("id")), query);
            case "GET user": return list(users.values(), query, this::userSummary, user -> (Boolean.parseBoolean(query.get("include-guests")) || !(Boolean) user.get("is_guest"))
                    && (Boolean.parseBoolean(query.get("include-deleted")) || !(Boolean) user.get("is_deleted")));
            case "POST user": return createUser(parseJson(body));
            case "GET user/*": return userJson(findUser(key));
            case "PUT user/*": return updateUser(findUser(key), parseJson(body));
            case "DELETE user/*": findUser(key).put("is_deleted", true); return null;
            case "PUT user/*/photo": return photo(findUser(key), parseJson(body));
            case "DELETE user/*/photo": findUser(key).put("photo_url", null); return null;
            case "POST user/*/message": return privateMessage(findUser(key), parseJson(body));
            case "POST user/*/share/link": return share(privateChat(findUser(key)), parseJson(body), null);
            case "POST user/*/share/file": return share(privateChat(findUser(key)), null, parseFileBody(body, multipart));
            case "GET user/*/history/latest": return privateHistory(findUser(key), query);
            case "POST invite/*": return inviteUser(parseJson(body));
            case "GET emoticon": return emoticonList(query);
            case "GET emoticon/*": return emoticonJson(findEmoticon(key));
            default: throw new Fail(404, "Not Found", "The requested URL was not found on this server.");
        }
    }

    protected JSONObject capabilities()
    {
        JSONObject links = new JSONObject();
        links.put("homepage", base);
        links.put("self", base + "/v2/capabilities");
        links.put("api", base + "/v2");
        JSONObject json = new JSONObject();
        json.put("name", "HipChat stand-in");
        json.put("links", links);
        return json;
    }

    protected static JSONObject links(String... pairs)
    {
        JSONObject links = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2)
        {
            links.put(pairs[i], pairs[i + 1]);
        }
        return links;
    }

    interface Summary
    {
        JSONObject of(JSONObject item);
    }

    interface Filter
    {
        boolean keep(JSONObject item);
    }

    /** A page of items: start-index and max-results over the items that the filter keeps */
    protected JSONObject list(Iterable<JSONObject> all, Map<String, String> query, Summary summary, Filter filter)
    {
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject item : all)
        {
            if (filter.keep(item))
            {
                kept.add(item);
            }
        }
        int start = intParameter(query, "start-index", 0);
        int max = intParameter(query, "max-results", 100);
        JSONArray items = new JSONArray();
        for (JSONObject item : kept.subList(Math.min(start, kept.size()), Math.min(start + max, kept.size())))
        {
            items.add(summary.of(item));
        }
        // The page carries no links object, whereas HipChat list answers add a self link and,
        // where more items exist, next and prev links.
        JSONObject json = new JSONObject();
        json.put("items", items);
        json.put("startIndex", start);
        json.put("maxResults", max);
        return json;
    }

    protected static int intParameter(Map<String, String> query, String name, int defaultValue)
    {
        try
        {
            return query.containsKey(name) ? Integer.parseInt(query.get(name)) : defaultValue;
        }
        catch (NumberFormatException exception)
        {
            throw new Fail(400, "Bad Request", "Invalid " + name + ": " + query.get(name));
        }
    }

    protected JSONObject findRoom(String key)
    {
        JSONObject room = getRoom(key);
        if (room == null)
        {
            throw new Fail(404, "Not Found", "Room not found");
        }
        return room;
    }

    protected JSONObject findUser(String key)
    {
        JSONObject user = getUser(key);
        if (user == null || (Boolean) user.get("is_deleted"))
        {
            throw new Fail(404, "Not Found", "User not found: " + key);
        }
        return user;
    }

    protected JSONObject findEmoticon(String key)
    {
        for (JSONObject emoticon : emoticons.values())
        {
            if (emoticon.get("id").toString().equals(key) || emoticon.get("shortcut").equals(key))
            {
                return emoticon;
            }
        }
        throw new Fail(404, "Not Found", "Emoticon not found: " + key);
    }

    protected JSONObject roomSummary(JSONObject room)
    {
        JSONObject json = new JSONObject();
        String self = base + "/v2/room/" + room.get("id");
        json.put("id", room.get("id"));
        json.put("name", room.get("name"));
        json.put("privacy", room.get("privacy"));
        json.put("is_archived", room.get("is_archived"));
        json.put("links", links("self", self, "members", self + "/member", "participants", self + "/participant"));
        return json;
    }

    protected JSONObject roomJson(JSONObject room)
    {
        JSONObject json = roomSummary(room);
        String self = base + "/v2/room/" + room.get("id");
        json.put("topic", room.get("topic"));
        json.put("created", room.get("created"));
        json.put("xmpp_jid", room.get("id") + "_" + room.get("name").toString().toLowerCase().replaceAll("\\W", "_") + "@conf.localhost");
        json.put("is_guest_accessible", room.get("is_guest_accessible"));
        json.put("guest_access_url", (Boolean) room.get("is_guest_accessible") ? base + "/guest/" + room.get("id") : null);
        json.put("owner", userSummary(users.get((Long) room.get("owner_id"))));
        JSONObject links = (JSONObject) json.get("links");
        links.put("webhooks", self + "/webhook");
        JSONObject statistics = new JSONObject();
        statistics.put("links", links("self", self + "/statistics"));
        json.put("statistics", statistics);
        return json;
    }

    protected JSONObject userSummary(JSONObject user)
    {
        JSONObject json = new JSONObject();
        json.put("id", user.get("id"));
        json.put("name", user.get("name"));
        json.put("mention_name", user.get("mention_name"));
        json.put("links", links("self", base + "/v2/user/" + user.get("id")));
        return json;
    }

    protected JSONObject userJson(JSONObject user)
    {
        JSONObject json = userSummary(user);
        for (String name : new String[] { "email", "title", "timezone", "is_group_admin", "is_guest", "is_deleted",
                "created", "last_active", "photo_url", "xmpp_jid", "presence" })
        {
            json.put(name, user.get(name));
        }
        return json;
    }

    protected static String requiredString(JSONObject json, String name, int maxLength)
    {
        Object value = json.get(name);
        if (value == null || value.toString().isBlank())
        {
            throw new Fail(400, "Bad Request", "Missing required field: " + name);
        }
        if (value.toString().length() > maxLength)
        {
            throw new Fail(400, "Bad Request", "Value of " + name + " is longer than " + maxLength + " characters.");
        }
        return value.toString();
    }

    protected void checkRoomName(String name, Object id)
    {
        for (JSONObject room : rooms.values())
        {
            if (room.get("name").toString().equalsIgnoreCase(name) && !room.get("id").equals(id))
            {
                throw new Fail(400, "Bad Request", "Another room exists with that name.");
            }
        }
    }

    protected static String privacy(Object value)
    {
        String privacy = value == null ? "public" : value.toString();
        if (!privacy.equals("public") && !privacy.equals("private"))
        {
            throw new Fail(400, "Bad Request", "Invalid privacy: " + privacy + ". Valid values are public, private.");
        }
        return privacy;
    }

    /** An owner sent as an object with an id, or as an id, email or @mention name */
    protected Long ownerId(Object owner)
    {
        if (owner == null)
        {
            return adminId;
        }
        String key = owner instanceof JSONObject ? String.valueOf(((JSONObject) owner).get("id")) : owner.toString();
        JSONObject user = getUser(key);
        if (user == null)
        {
            throw new Fail(400, "Bad Request", "Owner not found: " + key);
        }
        return (Long) user.get("id");
    }

    protected Object createRoom(JSONObject json)
    {
        String name = requiredString(json, "name", 50);
        checkRoomName(name, null);
        JSONObject room = new JSONObject();
        long id = nextId++;
        room.put("id", id);
        room.put("name", name);
        room.put("topic", json.containsKey("topic") ? json.get("topic") : "");
        room.put("privacy", privacy(json.get("privacy")));
        room.put("owner_id", ownerId(json.get("owner")));
        room.put("is_guest_accessible", Boolean.TRUE.equals(json.get("guest_access")));
        room.put("is_archived", false);
        room.put("created", now());
        room.put("member_ids", new ArrayList<>(List.of(room.get("owner_id"))));
        room.put("invited_ids", new ArrayList<>());
        rooms.put(id, room);
        roomHistory.put(id, new ArrayList<>());
        JSONObject answer = new JSONObject();
        answer.put("id", id);
        answer.put("links", links("self", base + "/v2/room/" + id));
        return answer;
    }

    protected Object updateRoom(JSONObject room, JSONObject json)
    {
        String name = requiredString(json, "name", 50);
        checkRoomName(name, room.get("id"));
        String privacy = privacy(json.get("privacy"));
        Long owner = ownerId(json.get("owner"));
        room.put("name", name);
        room.put("privacy", privacy);
        room.put("owner_id", owner);
        room.put("topic", json.containsKey("topic") ? json.get("topic") : room.get("topic"));
        room.put("is_guest_accessible", Boolean.TRUE.equals(json.get("is_guest_accessible")));
        room.put("is_archived", Boolean.TRUE.equals(json.get("is_archived")));
        return null;
    }

    protected JSONObject statistics(JSONObject room)
    {
        List<JSONObject> history = roomHistory.get((Long) room.get("id"));
        JSONObject json = new JSONObject();
        json.put("messages_sent", history.size());
        json.put("last_active", history.isEmpty() ? null : history.get(history.size() - 1).get("date"));
        json.put("links", links("self", base + "/v2/room/" + room.get("id") + "/statistics"));
        return json;
    }

    @SuppressWarnings("unchecked")
    protected static List<Long> memberIds(JSONObject room)
    {
        return (List<Long>) room.get("member_ids");
    }

    protected List<JSONObject> members(JSONObject room)
    {
        List<JSONObject> list = new ArrayList<>();
        for (Long id : memberIds(room))
        {
            list.add(users.get(id));
        }
        return list;
    }

    protected Object addMember(JSONObject room, JSONObject user)
    {
        if (!memberIds(room).contains(user.get("id")))
        {
            memberIds(room).add((Long) user.get("id"));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected Object invite(JSONObject room, JSONObject user)
    {
        ((List<Long>) room.get("invited_ids")).add((Long) user.get("id"));
        return null;
    }

    /** A new history entry from the administrator */
    protected JSONObject entry(String message, String type)
    {
        JSONObject entry = new JSONObject();
        entry.put("id", UUID.randomUUID().toString());
        entry.put("date", now());
        entry.put("type", type);
        entry.put("message", message);
        entry.put("from", userSummary(users.get(adminId)));
        JSONArray mentions = new JSONArray();
        Matcher matcher = Pattern.compile("@(\\w+)").matcher(message);
        while (matcher.find())
        {
            JSONObject user = getUser("@" + matcher.group(1));
            if (user != null)
            {
                mentions.add(userSummary(user));
            }
        }
        entry.put("mentions", mentions);
        users.get(adminId).put("last_active", entry.get("date"));
        return entry;
    }

    protected static String message(JSONObject json, int maxLength)
    {
        String message = requiredString(json, "message", Integer.MAX_VALUE);
        if (message.length() > maxLength)
        {
            throw new Fail(400, "Bad Request", "Message is too long. The limit is " + maxLength + " characters.");
        }
        return message;
    }

    protected Object roomMessage(JSONObject room, JSONObject json)
    {
        JSONObject entry = entry(message(json, 1000), "message");
        roomHistory.get((Long) room.get("id")).add(entry);
        JSONObject answer = new JSONObject();
        answer.put("id", entry.get("id"));
        answer.put("timestamp", entry.get("date"));
        return answer;
    }

    protected Object notification(JSONObject room, JSONObject json)
    {
        String color = json.get("color") == null ? "yellow" : json.get("color").toString();
        if (!COLORS.contains(color))
        {
            throw new Fail(400, "Bad Request", "Invalid color: " + color + ". Valid values are " + COLORS + ".");
        }
        String format = json.get("message_format") == null ? "html" : json.get("message_format").toString();
        if (!format.equals("html") && !format.equals("text"))
        {
            throw new Fail(400, "Bad Request", "Invalid message_format: " + format);
        }
        JSONObject entry = entry(message(json, 10000), "notification");
        entry.put("from", json.get("from") == null ? users.get(adminId).get("name") : json.get("from"));
        entry.put("color", color);
        entry.put("message_format", format);
        entry.put("notify", Boolean.TRUE.equals(json.get("notify")));
        roomHistory.get((Long) room.get("id")).add(entry);
        return null;
    }

    /**
     * Add a shared link (json with link and message) or file (parsed multipart body) to a history.
     */
    protected Object share(List<JSONObject> history, JSONObject json, Object[] file)
    {
        JSONObject entry;
        if (file != null)
        {
            entry = entry(message((JSONObject) file[0], 1000, true), "message");
            byte[] content = (byte[]) file[2];
            JSONObject fileJson = new JSONObject();
            fileJson.put("name", file[1]);
            fileJson.put("size", content.length);
            fileJson.put("url", base + "/files/" + entry.get("id") + "/" + file[1]);
            fileJson.put("content", new String(content, StandardCharsets.UTF_8));
            entry.put("file", fileJson);
        }
        else
        {
            String link = requiredString(json, "link", 2000);
            if (!link.matches("(?i)https?://\\S+"))
            {
                throw new Fail(400, "Bad Request", "Link must be an absolute http or https URL: " + link);
            }
            entry = entry(message(json, 1000, true), "message");
            JSONObject linkJson = new JSONObject();
            linkJson.put("url", link);
            linkJson.put("title", link.replaceFirst("(?i)https?://", ""));
            JSONObject messageLink = new JSONObject();
            messageLink.put("type", "link");
            messageLink.put("url", link);
            messageLink.put("link", linkJson);
            JSONArray messageLinks = new JSONArray();
            messageLinks.add(messageLink);
            entry.put("message_links", messageLinks);
        }
        history.add(entry);
        return null;
    }

    protected static String message(JSONObject json, int maxLength, boolean optional)
    {
        return json.get("message") == null || json.get("message").toString().isEmpty() ? "" : message(json, maxLength);
    }

    /**
     * The metadata JSON, file name and decoded content of a multipart/related body.
     */
    protected static Object[] parseFileBody(String body, boolean multipart)
    {
        if (!multipart)
        {
            throw new Fail(400, "Bad Request", "A file is shared as multipart/related content");
        }
        JSONObject metadata = null;
        String name = null;
        byte[] content = null;
        for (String part : body.split(Pattern.quote(BOUNDARY)))
        {
            int split = part.indexOf("\n\n");
            if (split < 0)
            {
                continue;
            }
            String headers = part.substring(0, split);
            String data = part.substring(split + 2).trim();
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find())
            {
                name = fileName.group(1);
                try
                {
                    content = headers.contains("base64") ? Base64.getMimeDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
                }
                catch (IllegalArgumentException exception)
                {
                    throw new Fail(400, "Bad Request", "Invalid base64 file content");
                }
            }
            else if (headers.contains("application/json"))
            {
                metadata = parseJson(data);
            }
        }
        if (content == null)
        {
            throw new Fail(400, "Bad Request", "No file part in the request");
        }
        return new Object[] { metadata == null ? new JSONObject() : metadata, name, content };
    }

    /**
     * History entries: date "recent" (the default) gives the newest; a date gives those at or
     * before it, newest first, from start-index. Oldest first unless reverse is false.
     */
    protected JSONObject history(List<JSONObject> history, Map<String, String> query)
    {
        String date = query.getOrDefault("date", "recent");
        int max = intParameter(query, "max-results", 75);
        int start = date.equals("recent") ? 0 : intParameter(query, "start-index", 0);
        List<JSONObject> selected = new ArrayList<>();
        Date before = date.equals("recent") ? null : parseDate(date);
        for (JSONObject entry : history)
        {
            if (before == null || !parseDate(entry.get("date").toString()).after(before))
            {
                selected.add(entry);
            }
        }
        Collections.reverse(selected);
        JSONArray items = new JSONArray();
        items.addAll(selected.subList(Math.min(start, selected.size()), Math.min(start + max, selected.size())));
        if (!"false".equals(query.get("reverse")))
        {
            Collections.reverse(items);
        }
        JSONObject json = new JSONObject();
        json.put("items", items);
        json.put("startIndex", start);
        json.put("maxResults", max);
        return json;
    }

    protected List<JSONObject> privateChat(JSONObject user)
    {
        return privateHistory.computeIfAbsent((Long) user.get("id"), id -> new ArrayList<>());
    }

    protected Object privateMessage(JSONObject user, JSONObject json)
    {
        JSONObject entry = entry(message(json, 10000), "message");
        if (json.get("message_format") != null)
        {
            entry.put("message_format", json.get("message_format"));
        }
        privateChat(user).add(entry);
        return null;
    }

    protected Object privateHistory(JSONObject user, Map<String, String> query)
    {
        List<JSONObject> history = privateHistory.get((Long) user.get("id"));
        if (history == null)
        {
            throw new Fail(404, "Not Found", "The private chat did not exist");
        }
        return history(history, query);
    }

    protected void checkUnique(String field, String value, Object id)
    {
        for (JSONObject user : users.values())
        {
            if (value.equalsIgnoreCase(String.valueOf(user.get(field))) && !user.get("id").equals(id)
                    && !(Boolean) user.get("is_deleted"))
            {
                throw new Fail(400, "Bad Request", "The " + field + " " + value + " is already in use.");
            }
        }
    }

    protected String email(JSONObject json, Object id)
    {
        String email = requiredString(json, "email", 100);
        if (!email.matches("[^@\\s]+@[^@\\s]+"))
        {
            throw new Fail(400, "Bad Request", "Invalid email: " + email);
        }
        checkUnique("email", email, id);
        return email;
    }

    protected String mentionName(JSONObject json, String name, Object id)
    {
        String mention = json.get("mention_name") == null || json.get("mention_name").toString().isBlank()
                ? name.replaceAll("\\W", "") : json.get("mention_name").toString();
        if (!mention.matches("\\w+"))
        {
            throw new Fail(400, "Bad Request", "Invalid mention_name: " + mention);
        }
        checkUnique("mention_name", mention, id);
        return mention;
    }

    protected Object createUser(JSONObject json)
    {
        JSONObject user = newUser(json);
        JSONObject answer = new JSONObject();
        answer.put("id", user.get("id"));
        answer.put("mention_name", user.get("mention_name"));
        answer.put("links", links("self", base + "/v2/user/" + user.get("id")));
        return answer;
    }

    protected JSONObject newUser(JSONObject json)
    {
        String name = requiredString(json, "name", 50);
        String email = email(json, null);
        String mention = mentionName(json, name, null);
        JSONObject user = users.get(addUser(name, mention, email, json.containsKey("title") ? json.get("title").toString() : "",
                Boolean.TRUE.equals(json.get("is_group_admin"))));
        if (json.get("timezone") != null)
        {
            user.put("timezone", json.get("timezone"));
        }
        user.put("password", json.get("password") == null ? UUID.randomUUID().toString() : json.get("password"));
        return user;
    }

    protected Object updateUser(JSONObject user, JSONObject json)
    {
        String name = requiredString(json, "name", 50);
        String email = email(json, user.get("id"));
        String mention = mentionName(json, name, user.get("id"));
        Object admin = json.get("is_group_admin");
        if (admin != null && user.get("id").equals(adminId) && !admin.equals(user.get("is_group_admin")))
        {
            throw new Fail(403, "Forbidden", "You cannot change the admin status of yourself.");
        }
        JSONObject presence = (JSONObject) json.get("presence");
        if (presence != null && presence.get("show") != null && !SHOWS.contains(presence.get("show")))
        {
            throw new Fail(400, "Bad Request", "Invalid presence show: " + presence.get("show") + ". Valid values are " + SHOWS + ".");
        }
        user.put("name", name);
        user.put("email", email);
        user.put("mention_name", mention);
        for (String field : new String[] { "title", "timezone", "password", "is_group_admin" })
        {
            if (json.get(field) != null)
            {
                user.put(field, json.get(field));
            }
        }
        if (presence != null)
        {
            JSONObject stored = (JSONObject) user.get("presence");
            for (String field : new String[] { "show", "status" })
            {
                if (presence.get(field) != null)
                {
                    stored.put(field, presence.get(field));
                }
            }
            stored.put("is_online", stored.get("show") != null);
        }
        return null;
    }

    protected Object photo(JSONObject user, JSONObject json)
    {
        byte[] image;
        try
        {
            image = Base64.getMimeDecoder().decode(requiredString(json, "photo", Integer.MAX_VALUE));
        }
        catch (IllegalArgumentException exception)
        {
            throw new Fail(400, "Bad Request", "Invalid base64 photo");
        }
        String type = image.length > 3 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G' ? "png"
                : image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 ? "jpg" : null;
        if (type == null)
        {
            throw new Fail(400, "Bad Request", "Photo must be a PNG or JPEG image");
        }
        user.put("photo_url", base + "/photos/" + user.get("id") + "-" + image.length + "." + type);
        return null;
    }

    protected Object inviteUser(JSONObject json)
    {
        return userJson(newUser(json));
    }

    protected JSONObject emoticonSummary(JSONObject emoticon)
    {
        JSONObject json = new JSONObject();
        json.put("id", emoticon.get("id"));
        json.put("shortcut", emoticon.get("shortcut"));
        json.put("url", base + "/emoticons/" + emoticon.get("shortcut") + ".png");
        json.put("links", links("self", base + "/v2/emoticon/" + emoticon.get("id")));
        return json;
    }

    protected JSONObject emoticonJson(JSONObject emoticon)
    {
        JSONObject json = emoticonSummary(emoticon);
        json.put("type", emoticon.get("type"));
        json.put("width", emoticon.get("width"));
        json.put("height", emoticon.get("height"));
        json.put("creator", emoticon.get("creator_id") == null ? null : userSummary(users.get((Long) emoticon.get("creator_id"))));
        return json;
    }

    protected JSONObject emoticonList(Map<String, String> query)
    {
        String type = query.getOrDefault("type", "all");
        if (!List.of("all", "global", "group").contains(type))
        {
            throw new Fail(400, "Bad Request", "Invalid type: " + type);
        }
        return list(emoticons.values(), query, this::emoticonSummary, emoticon -> type.equals("all") || type.equals(emoticon.get("type")));
    }
}
