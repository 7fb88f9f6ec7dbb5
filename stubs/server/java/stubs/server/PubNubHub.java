// Stand-in for PubNub's REST API (time, publish, subscribe long-poll, presence), which cannot be had here.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Channels keyed by subscribe key, each keeping its recent messages with their timetokens. A
 * subscribe with a timetoken gets every kept message newer than it on its channels, at once if
 * there are any, else as soon as one is published or after {@link #HOLD_MILLIS}.
 */
final class PubNubHub {

    /**
     * How long an empty subscribe is held. PNConfiguration's subscribeTimeout (the client's read
     * timeout for subscribe) defaults to 310 s, far above this.
     */
    static final long HOLD_MILLIS = 10_000;
    private static final int KEPT_PER_CHANNEL = 1000;
    private static final Gson GSON = new Gson();

    private record Message(long timetoken, String subKey, String channel, String publisher, JsonElement payload) {
    }

    record Reply(int status, String json) {
    }

    private final Map<String, List<Message>> channels = new HashMap<>();
    /** "client uuid/channel" of each channel that a client polls with a timetoken, so a message published now reaches it. */
    private final Set<String> listening = new HashSet<>();
    private long lastTimetoken;
    private boolean closed;

    // ---- state ---------------------------------------------------------------------------------

    /** 17-digit timetokens (tenths of microseconds since the epoch), strictly increasing. */
    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000L);
        return lastTimetoken;
    }

    /** Stores the payload on the channel and wakes waiting subscribes; returns its timetoken. */
    synchronized long publish(String subKey, String channel, JsonElement payload, String publisher) {
        long tt = nextTimetoken();
        List<Message> list = channels.computeIfAbsent(subKey + "/" + channel, k -> new ArrayList<>());
        list.add(new Message(tt, subKey, channel, publisher, payload));
        if (list.size() > KEPT_PER_CHANNEL) {
            list.remove(0);
        }
        notifyAll();
        return tt;
    }

    /** Every payload kept for the channel, whatever the subscribe key, oldest first. */
    synchronized List<JsonElement> payloads(String channel) {
        List<Message> all = new ArrayList<>();
        for (List<Message> list : channels.values()) {
            for (Message m : list) {
                if (m.channel.equals(channel)) {
                    all.add(m);
                }
            }
        }
        all.sort(Comparator.comparingLong(m -> m.timetoken));
        List<JsonElement> out = new ArrayList<>();
        for (Message m : all) {
            out.add(m.payload);
        }
        return out;
    }

    synchronized boolean isListening(String uuid, String channel) {
        return listening.contains(uuid + "/" + channel);
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** Waits for messages newer than tt on the channels; answers the subscribe envelope. */
    private synchronized JsonObject poll(String subKey, List<String> names, long tt) throws InterruptedException {
        long deadline = System.currentTimeMillis() + HOLD_MILLIS;
        List<Message> found = newer(subKey, names, tt);
        while (found.isEmpty() && !closed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
            found = newer(subKey, names, tt);
        }
        JsonArray m = new JsonArray();
        for (Message msg : found) {
            JsonObject o = new JsonObject();
            o.addProperty("a", "1");
            o.addProperty("f", 0);
            o.addProperty("i", msg.publisher);
            JsonObject p = new JsonObject();
            p.addProperty("t", String.valueOf(msg.timetoken));
            p.addProperty("r", 1);
            o.add("p", p);
            o.addProperty("k", msg.subKey);
            o.addProperty("c", msg.channel);
            o.add("d", msg.payload);
            o.addProperty("b", msg.channel);
            m.add(o);
        }
        // Every message up to lastTimetoken has been looked at, so the client goes on from there.
        return envelope(Math.max(tt, lastTimetoken), m);
    }

    private List<Message> newer(String subKey, List<String> names, long tt) {
        List<Message> out = new ArrayList<>();
        for (String name : names) {
            for (Message msg : channels.getOrDefault(subKey + "/" + name, List.of())) {
                if (msg.timetoken > tt) {
                    out.add(msg);
                }
            }
        }
        out.sort(Comparator.comparingLong(msg -> msg.timetoken));
        return out;
    }

    private static JsonObject envelope(long tt, JsonArray messages) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(tt));
        t.addProperty("r", 1);
        JsonObject o = new JsonObject();
        o.add("t", t);
        o.add("m", messages);
        return o;
    }

    // ---- REST ----------------------------------------------------------------------------------

    /** Answers one PubNub REST call, or null when the path is not PubNub's. */
    Reply handle(String method, String rawPath, Map<String, String> query, String body) {
        String[] seg = rawPath.split("/");
        for (int i = 0; i < seg.length; i++) {
            seg[i] = TaxiServer.decodePath(seg[i]);
        }
        // seg[0] is the empty text before the leading '/'.
        if (seg.length == 3 && seg[1].equals("time") && seg[2].equals("0")) {
            return new Reply(200, "[" + nextTimetoken() + "]");
        }
        if (seg.length >= 6 && seg[1].equals("publish")) {
            return publishCall(method, rawPath, seg, query, body);
        }
        if (seg.length >= 5 && seg[1].equals("v2") && seg[2].equals("subscribe")) {
            return subscribeCall(seg, query);
        }
        if (seg.length >= 2 && seg[1].equals("v2") && rawPath.startsWith("/v2/presence/")) {
            JsonObject o = ok("Presence");
            String last = seg[seg.length - 1];
            if (last.equals("leave")) {
                o.addProperty("action", "leave");
                synchronized (this) {
                    for (String name : seg[seg.length - 2].split(",")) {
                        listening.remove(query.getOrDefault("uuid", "") + "/" + name);
                    }
                }
            } else if (!last.equals("heartbeat")) {
                o.add("payload", new JsonObject());
            }
            return new Reply(200, o.toString());
        }
        if (seg.length >= 2 && (seg[1].equals("v1") || seg[1].equals("v2") || seg[1].equals("v3"))) {
            JsonObject o = ok("stand-in");
            o.add("payload", new JsonObject());
            return new Reply(200, o.toString());
        }
        return null;
    }

    /** GET /publish/{pub}/{sub}/0/{channel}/0/{json}  or  POST /publish/{pub}/{sub}/0/{channel}/0 */
    private Reply publishCall(String method, String rawPath, String[] seg, Map<String, String> query, String body) {
        String subKey = seg[3];
        String channel = seg[5];
        String text;
        if (method.equalsIgnoreCase("POST")) {
            text = body;
        } else if (seg.length >= 8) {
            // The message is one encoded segment; join in case a '/' arrived unencoded.
            String[] raw = rawPath.split("/", 8);
            text = TaxiServer.decodePath(raw[7]);
        } else {
            return new Reply(400, "[0,\"Missing message\",\"0\"]");
        }
        JsonElement payload;
        try {
            payload = GSON.fromJson(text, JsonElement.class);
        } catch (JsonParseException e) {
            payload = null;
        }
        if (payload == null) {
            return new Reply(400, "[0,\"Invalid JSON\",\"0\"]");
        }
        long tt = publish(subKey, channel, payload, query.getOrDefault("uuid", ""));
        JsonArray a = new JsonArray();
        a.add(new JsonPrimitive(1));
        a.add(new JsonPrimitive("Sent"));
        a.add(new JsonPrimitive(String.valueOf(tt)));
        return new Reply(200, a.toString());
    }

    /** GET /v2/subscribe/{sub}/{channel,channel}/0?tt=..&tr=..&uuid=..&heartbeat=.. */
    private Reply subscribeCall(String[] seg, Map<String, String> query) {
        String subKey = seg[3];
        List<String> names = new ArrayList<>();
        for (String c : Arrays.asList(seg[4].split(","))) {
            if (!c.isEmpty()) {
                names.add(c);
            }
        }
        long tt;
        try {
            tt = Long.parseLong(query.getOrDefault("tt", "0"));
        } catch (NumberFormatException e) {
            tt = 0;
        }
        if (tt == 0) {
            // A first subscribe only learns where "now" is.
            return new Reply(200, envelope(nextTimetoken(), new JsonArray()).toString());
        }
        synchronized (this) {
            for (String name : names) {
                listening.add(query.getOrDefault("uuid", "") + "/" + name);
            }
        }
        try {
            return new Reply(200, poll(subKey, names, tt).toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Reply(200, envelope(tt, new JsonArray()).toString());
        }
    }

    private static JsonObject ok(String service) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("message", "OK");
        o.addProperty("service", service);
        o.addProperty("error", false);
        return o;
    }
}
