/*
 * Handles four unrelated callbacks with one object whose three fields mean different things in
 * each method. a stores a freshly fetched messaging token in shared preferences and, for the
 * default app, broadcasts a new-token intent when it differs from the saved token. apply serves a
 * SQLite event store: op 3 inserts an event with its context, payload chunks and metadata; op 4
 * rebuilds persisted events from a cursor; any other op groups dropped-event counts into a metrics
 * object. call posts a support message with device diagnostics and returns text holding the ticket
 * id. execute logs an event, stores it through a new op-3 instance, then schedules its context.
 */
package com.google.firebase.messaging;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import app.norlanor.FlowActivity;
import app.norlanor.KlykVpnService;

import app.core.util.Analytics;
import app.core.util.ApiCall;
import app.core.util.ApiClient;
import app.core.util.ErrorMessages;
import app.core.util.ProfileStore;
import app.core.util.ServerEntry;
import app.core.util.SupportLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves several callbacks. The meaning of owner, data and extra depends on which
 * interface method runs, and, for apply, on opType.
 */
public final class n_2 implements b1.g_2, ApiCall, y0.b, x0.f {
    /**
     * Selects the branch in apply; the other interface methods ignore it.
     */
    public final int opType;
    /**
     * Cast to a different type by each method, for example the messaging instance in a, the event
     * store in apply, the activity in call and the scheduler in execute.
     */
    public final Object owner;
    public final Object data;
    public final Object extra;

    /**
     * Argument order is owner, data, extra, op code. For example, execute passes (store, event,
     * context, 3), so in case 3 data is the event and extra is the context.
     */
    public n_2(Object owner, Object data, Object extra, int opType) {
        this.opType = opType;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Saves the token before any broadcast. With the default app and serial "s", the key is
     * "|T|s|*"; any other app puts its e() value in front of "|T|".
     */
    @Override // b1.g_2
    public b1.o_2 a(Object result) {
        FirebaseMessaging messaging = (FirebaseMessaging) owner;
        String serial = (String) data;
        v_2 savedToken = (v_2) extra;
        String token = (String) result;
        b2.c_2 store = FirebaseMessaging.c(messaging.b_2);
        F1.g_2 app = messaging.a;
        app.a();
        // The prefix is empty only for the app named "[DEFAULT]".
        String appPrefix = "[DEFAULT]".equals(app.b_2) ? "" : app.e();
        String procId = messaging.h.a();
        // Locks the store object so the build and write of the record happen together for callers
        // that also lock it.
        synchronized (store) {
            // When v_2.a returns null, nothing is written, but the comparison and broadcast below
            // still run.
            String tokenRecord = v_2.a(token, procId, System.currentTimeMillis());
            if (tokenRecord != null) {
                SharedPreferences sharedPreferences = (SharedPreferences) store.d;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String key = appPrefix + "|T|" + serial + "|*";
                editor.putString(key, tokenRecord);
                // commit writes synchronously, so the record is on disk before the method goes on.
                editor.commit();
            }
        }
        // With no saved token, the comparison is against null, which is false for any token, so
        // the token counts as new.
        boolean notTheSame = !token.equals(savedToken == null ? null : savedToken.a);
        if (notTheSame) {
            F1.g_2 app1 = messaging.a;
            app1.a();
            // Apps other than the default one get their token saved but no broadcast.
            if ("[DEFAULT]".equals(app1.b_2)) {
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    app1.a();
                    Log.d("FirebaseMessaging", "Invoking onNewToken for app: " + app1.b_2);
                }
                Intent putExtra = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
                new j_2(messaging.b_2).b(putExtra);
            }
        }
        // Passes the token to m3.d_2.x and returns what it builds.
        return m3.d_2.x(token);
    }

    /**
     * The cursor or database arrives as result. Which fields are the event, the context or the
     * collector depends on opType.
     */
    @Override // y0.b
    public Object apply(Object result) {
        long insert;
        // Starts as CACHE_FULL: op 3 records it when storage is full, and the default branch maps
        // reason code 2 to it.
        t0.c_2 cause = t0.c_2.CACHE_FULL;
        Object param = extra;
        Object param1 = data;
        Object thisObj = owner;
        switch (this.opType) {
            case 3: {
                SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) result;
                x0.h_2 store = (x0.h_2) thisObj;
                // Database size is page count times page size, e.g. 100 pages of 4096 bytes gives
                // 409600 bytes.
                long usedBytes = store.f().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.f().compileStatement("PRAGMA page_size").simpleQueryForLong();
                x0.a_2 config = store.f;
                long maxBytes = config.a;
                String transportName = ((q0.h_2) param1).a;
                // At or over the limit, one dropped event is recorded for the transport with
                // CACHE_FULL, and -1 is returned with no row inserted.
                if (usedBytes >= maxBytes) {
                    store.p(1L, cause, transportName);
                    insert = -1;
                }
                else {
                    q0.i_2 transportContext = (q0.i_2) param;
                    // Reuses the row id of a matching transport context when one exists, so each
                    // context is inserted only once.
                    Long l = x0.h_2.h(sqLiteDatabase, transportContext);
                    if (l != null) {
                        insert = l.longValue();
                    }
                    else {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("backend_name", transportContext.a);
                        contentValues.put("priority", Integer.valueOf(A0.a_2.a(transportContext.c)));
                        contentValues.put("next_request_ms", Integer.valueOf(0));
                        byte[] extras = transportContext.b;
                        if (extras != null) {
                            // Extras are kept as Base64 text with the default flags; when null,
                            // the column is left out.
                            contentValues.put("extras", Base64.encodeToString(extras, 0));
                        }
                        insert = sqLiteDatabase.insert("transport_contexts", null, contentValues);
                    }
                    q0.k_2 payload = ((q0.h_2) param1).c;
                    byte[] bytes = payload.b;
                    int payloadLength = bytes.length;
                    int maxInlineSize = config.e;
                    // A payload exactly as long as the limit still counts as inline.
                    boolean z = payloadLength <= maxInlineSize;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("context_id", Long.valueOf(insert));
                    contentValues.put("transport_name", transportName);
                    contentValues.put("timestamp_ms", Long.valueOf(((q0.h_2) param1).d));
                    contentValues.put("uptime_ms", Long.valueOf(((q0.h_2) param1).e));
                    contentValues.put("payload_encoding", payload.a.a);
                    contentValues.put("code", ((q0.h_2) param1).b);
                    contentValues.put("num_attempts", Integer.valueOf(0));
                    contentValues.put("inline", Boolean.valueOf(z));
                    // Non-inline events keep an empty blob here; their bytes go only to
                    // event_payloads.
                    contentValues.put("payload", z ? bytes : new byte[0]);
                    long eventId = sqLiteDatabase.insert("events", null, contentValues);
                    if (!z) {
                        // Payloads too large to store inline are split into numbered chunks.
                        int chunkCount = (int) Math.ceil((double) bytes.length / (double) maxInlineSize);
                        for (int chunk = 1; chunk <= chunkCount; ++chunk) {
                            byte[] copyOfRange = Arrays.copyOfRange(bytes, (chunk - 1) * maxInlineSize, Math.min(chunk * maxInlineSize, bytes.length));
                            ContentValues contentValues2 = new ContentValues();
                            contentValues2.put("event_id", Long.valueOf(eventId));
                            contentValues2.put("sequence_num", Integer.valueOf(chunk));
                            contentValues2.put("bytes", copyOfRange);
                            sqLiteDatabase.insert("event_payloads", null, contentValues2);
                        }
                    }
                    // Writes one event_metadata row per entry of the event's map, keyed by the new
                    // event id.
                    for (Object item : Collections.unmodifiableMap(((q0.h_2) param1).f).entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        ContentValues contentValues3 = new ContentValues();
                        contentValues3.put("event_id", Long.valueOf(eventId));
                        contentValues3.put("name", (String) entry.getKey());
                        contentValues3.put("value", (String) entry.getValue());
                        sqLiteDatabase.insert("event_metadata", null, contentValues3);
                    }
                    // Returns the events row id, not the context id.
                    insert = eventId;
                }
                return insert;
            }
            // Expects cursor columns id, transport name, two timestamps, encoding, inline payload,
            // nullable code and inline flag. Each row becomes one persisted event appended to the
            // list in data, and null is returned.
            case 4: {
                Cursor cursor = (Cursor) result;
                x0.h_2 store = (x0.h_2) thisObj;
                while (cursor.moveToNext()) {
                    long eventId = cursor.getLong(0);
                    boolean inline = cursor.getInt(7) != 0;
                    J0.c_2 builder = new J0.c_2();
                    builder.e = new HashMap<>();
                    String transportName = cursor.getString(1);
                    Objects.requireNonNull(transportName, "Null transportName");
                    builder.c = transportName;
                    builder.b_2 = cursor.getLong(2);
                    builder.d = cursor.getLong(3);
                    if (inline) {
                        String encodingName = cursor.getString(4);
                        // A null encoding name falls back to the default encoding x0.h_2.h.
                        n0.c_2 encoding = (encodingName == null) ? x0.h_2.h : new n0.c_2(encodingName);
                        byte[] blob = cursor.getBlob(5);
                        builder.a = new q0.k_2(encoding, blob);
                    }
                    else {
                        String encodingName = cursor.getString(4);
                        n0.c_2 encoding = (encodingName == null) ? x0.h_2.h : new n0.c_2(encodingName);
                        // Chunks are read ordered by sequence_num, so concatenating them in list
                        // order restores the original byte order.
                        try (Cursor cursor2 = store.f().query("event_payloads", new String[] { "bytes" }, "event_id = ?", new String[] { String.valueOf(eventId) }, null, (String) null, "sequence_num")) {
                            ArrayList list = new ArrayList();
                            // The first pass sums chunk lengths so the buffer can be sized exactly
                            // before copying. No chunks yields an empty payload.
                            int totalLength = 0;
                            while (cursor2.moveToNext()) {
                                byte[] blob2 = cursor2.getBlob(0);
                                list.add(blob2);
                                totalLength += blob2.length;
                            }
                            final byte[] payload = new byte[totalLength];
                            int offset = 0;
                            for (int i = 0; i < list.size(); ++i) {
                                final byte[] chunk = (byte[]) list.get(i);
                                System.arraycopy(chunk, 0, payload, offset, chunk.length);
                                offset += chunk.length;
                            }
                            builder.a = new q0.k_2(encoding, payload);
                        }
                    }
                    // The code is set only when the column is not SQL NULL, so the builder keeps
                    // its default otherwise.
                    if (!cursor.isNull(6)) {
                        builder.f_2 = cursor.getInt(6);
                    }
                    q0.h_2 event = builder.c();
                    q0.i_2 transportContext = (q0.i_2) param;
                    final x0.b persisted = new x0.b(eventId, transportContext, event);
                    ((ArrayList) param1).add(persisted);
                }
                return null;
            }
            // Reads rows of transport name, reason code and count, groups them per transport in
            // the map passed as data, then fills the collector in extra and builds the result from
            // it.
            default: {
                Cursor cursor = (Cursor) result;
                x0.h_2 store = (x0.h_2) thisObj;
                while (cursor.moveToNext()) {
                    String transportName = cursor.getString(0);
                    int reasonCode = cursor.getInt(1);
                    t0.c_2 reason = t0.c_2.REASON_UNKNOWN;
                    // Codes 0 to 6 map to fixed reasons. Code 0 and any unknown code leave
                    // REASON_UNKNOWN, and unknown codes are also logged.
                    switch (reasonCode) {
                        case 0: {
                            break;
                        }
                        case 1: {
                            reason = t0.c_2.MESSAGE_TOO_OLD;
                            break;
                        }
                        case 2: {
                            // Code 2 takes cause, which still holds CACHE_FULL, so the
                            // reassignment leaves it unchanged.
                            reason = cause;
                            cause = reason;
                            break;
                        }
                        case 3: {
                            reason = t0.c_2.PAYLOAD_TOO_BIG;
                            break;
                        }
                        case 4: {
                            reason = t0.c_2.MAX_RETRIES_REACHED;
                            break;
                        }
                        case 5: {
                            reason = t0.c_2.INVALID_PAYLOD;
                            break;
                        }
                        case 6: {
                            reason = t0.c_2.SERVER_ERROR;
                            break;
                        }
                        default: {
                            k0.i_2.j("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", reasonCode);
                            break;
                        }
                    }
                    long count = cursor.getLong(2);
                    // Creates the list the first time a transport name appears, so several reasons
                    // for one transport gather in one list.
                    if (!((HashMap) param1).containsKey(transportName)) {
                        ((HashMap) param1).put(transportName, new ArrayList());
                    }
                    ((List) ((HashMap) param1).get(transportName)).add(new t0.d_2(count, reason));
                }
                u_2 stats = (u_2) param;
                // Each transport becomes one entry in the collector's list, with a read-only view
                // of its reasons.
                for (Object item : ((HashMap) param1).entrySet()) {
                    Map.Entry entry2 = (Map.Entry) item;
                    ((ArrayList) stats.e).add(new t0.e((String) entry2.getKey(), Collections.unmodifiableList((List) entry2.getValue())));
                }
                long now = store.d.a();
                x0.e windowQuery = new x0.e(now);
                // The time window is read through the store with a query built from the clock's
                // current value.
                stats.d = (t0.g_2) store.n(windowQuery);
                long usedBytes = store.f().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.f().compileStatement("PRAGMA page_size").simpleQueryForLong();
                // Unlike op 3, the maximum comes from the static x0.a_2.f, not from the store's
                // own config.
                long maxBytes = x0.a_2.f.a;
                t0.f storageMetrics = new t0.f(usedBytes, maxBytes);
                stats.f = new t0.b(storageMetrics);
                stats.c = (String) store.g.get();
                return new t0.a_2((t0.g_2) stats.d, Collections.unmodifiableList((ArrayList) stats.e), (t0.b) stats.f, (String) stats.c);
            }
        }
    }

    /**
     * Sends the user's message and contact with a diagnostics object to POST /v1/support, records
     * an analytics event, and returns fixed text ending in the server's ticket id.
     */
    @Override
    public String call(ApiClient api) throws IOException, InterruptedException, JSONException, URISyntaxException {
        FlowActivity activity = (FlowActivity) owner;
        String message = (String) data;
        String contact = (String) extra;
        JSONObject body = new JSONObject().put("message", message).put("contact", contact);
        ProfileStore store;
        // If building the store with true throws, a store built with false is used instead.
        try {
            store = new ProfileStore(activity, true);
        } catch (Exception e) {
            store = new ProfileStore(activity, false);
        }
        // Any service state other than "running" or "starting" is reported as "disconnected".
        String vpnStatus = KlykVpnService.state.equals("running") ? "connected"
                : KlykVpnService.state.equals("starting") ? "connecting" : "disconnected";
        Object[] statuses = {"ready", "blocked", "provisioning"};
        HashSet knownStatuses = new HashSet(3);
        Collections.addAll(knownStatuses, statuses);
        // A profile status outside the three listed values is reported as "unknown".
        String profileStatus = Collections.unmodifiableSet(knownStatuses).contains(store.status) ? store.status : "unknown";
        String deviceModel = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        ServerEntry server = store.singleServer();
        String protocol = "";
        if (server != null) {
            Object[] protocols = {"vless", "hysteria2"};
            HashSet knownProtocols = new HashSet(2);
            Collections.addAll(knownProtocols, protocols);
            // Only the two listed protocols are reported. Anything else, or no single server,
            // leaves an empty string.
            if (Collections.unmodifiableSet(knownProtocols).contains(server.protocol)) {
                protocol = server.protocol;
            }
        }
        String countryCode = server == null ? "" : server.countryCode.trim().toUpperCase(Locale.ROOT);
        String country;
        // Only a two-letter country code is reported.
        if (!countryCode.matches("[A-Z]{2}")) {
            country = "";
        } else {
            country = countryCode;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService("connectivity");
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // Uses the platform transport constants VPN 4, WIFI 1, CELLULAR 0 and ETHERNET 3, checked
        // in that order, so a VPN running over Wi-Fi reports "vpn". No active capabilities gives
        // "unknown".
        String netType = networkCapabilities == null ? "unknown"
                : networkCapabilities.hasTransport(4) ? "vpn"
                : networkCapabilities.hasTransport(1) ? "wifi"
                : networkCapabilities.hasTransport(0) ? "cellular"
                : networkCapabilities.hasTransport(3) ? "ethernet" : "other";
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService("phone");
        String carrier = telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
        BatteryManager batteryManager = (BatteryManager) activity.getSystemService("batterymanager");
        // -1 stands for a missing battery service. Only values 0 to 100 are reported, e.g. 57
        // becomes "57%", and anything else is "unknown".
        int batteryLevel = batteryManager == null ? -1 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        String battery = "unknown";
        if (batteryLevel >= 0 && batteryLevel <= 100) {
            battery = batteryLevel + "%";
        }
        JSONObject events = new JSONObject().put("events", SupportLog.events(activity));
        JSONObject diagnostics;
        // Holds the SupportLog class lock while the truncation marker is read.
        synchronized (SupportLog.class) {
            long now = System.currentTimeMillis() / 1000L;
            long truncatedAt = activity.getSharedPreferences("support_log", 0).getLong("truncated_at", 0L);
            SharedPreferences prefs = activity.getSharedPreferences("support_log", 0);
            // A truncation only counts if it happened within the last hour.
            boolean truncated = prefs.contains("truncated_at") && truncatedAt >= now - 3600L && truncatedAt <= now;
            // put returns the same object, so diagnostics and events are one JSON object.
            diagnostics = events.put("events_truncated", truncated);
        }
        StringBuilder builder = new StringBuilder();
        String release = Build.VERSION.RELEASE;
        if (release.isEmpty()) {
            release = "unknown";
        }
        // os_version reads like "14 (API 34)", built from the release string and SDK level.
        diagnostics.put("network", netType).put("carrier", carrier == null ? "" : carrier).put("battery", battery).put("access_until", store.accessUntil).put("platform", "android").put("app_version", "0.18.2").put("app_build", Integer.toString(26)).put("os_version", builder.append(release).append(" (API ").append(Build.VERSION.SDK_INT).append(")").toString()).put("device_model", deviceModel.isEmpty() ? "unknown" : deviceModel).put("vpn_status", vpnStatus).put("profile_status", profileStatus).put("vpn_protocol", protocol).put("server_country", country).put("smart_mode", activity.settings.getBoolean("smart")).put("access", store.access).put("access_pending", store.accessPending).put("reward_available", store.rewardAvailable).put("hour_pending", store.hourPending);
        // The response must hold a string "id", or getString throws JSONException.
        String ticketId = api.send(body.put("diagnostics", diagnostics), "POST", "/v1/support").getString("id");
        Map.Entry[] entries = {new AbstractMap.SimpleEntry("outcome", "success")};
        HashMap properties = new HashMap(1);
        Map.Entry entry = entries[0];
        Object key = entry.getKey();
        // A non-null return from putEntry is treated as a duplicate key and throws. With a single
        // entry, the map starts empty.
        if (ErrorMessages.putEntry(key, entry, properties, key) != null) {
            throw new IllegalArgumentException(ErrorMessages.prefixed(key, "duplicate key: "));
        }
        Analytics.track("support_send", Collections.unmodifiableMap(properties));
        // The fixed text is followed directly by the ticket id.
        return "\u041e\u0431\u0440\u0430\u0449\u0435\u043d\u0438\u0435 \u043f\u0440\u0438\u043d\u044f\u0442\u043e. \u041d\u043e\u043c\u0435\u0440: " + ticketId;
    }

    /**
     * Logs the event at debug level when enabled, stores it through the store's transaction
     * helper, and only then calls the scheduler with the context.
     */
    @Override // x0.f
    public Object execute() {
        v0.a_2 scheduler = (v0.a_2) owner;
        x0.h_2 store = (x0.h_2) scheduler.d;
        q0.i_2 context = (q0.i_2) data;
        final q0.h_2 event = (q0.h_2) extra;
        // The tag becomes "TRuntime.SQLiteEventStore".
        String tag = "TRuntime.".concat("SQLiteEventStore");
        if (Log.isLoggable(tag, 3)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Storing event with priority=");
            sb.append(context.c);
            sb.append(", name=");
            sb.append(event.a);
            sb.append(" for destination ");
            sb.append(context.a);
            Log.d(tag, sb.toString());
        }
        // Argument order makes data the event and extra the context, as case 3 expects.
        store.n(new n_2(store, event, context, 3));
        // Runs after store.n returns, so the event has been written before this call.
        scheduler.a.a(context, 1, false);
        return null;
    }
}
