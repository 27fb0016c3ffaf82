package io.appmetrica.analytics.impl;

import app.core.util.ApiCall;
import app.core.util.ApiClient;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

/**
 * Loads the referral info (kind 11) as the JSON text that ReferralInfoConsumer kind 0 parses.
 * Kinds 9 and 10 are only built, never called.
 */
public final class ReferralInfoCall implements ApiCall {
    public final int kind;

    public ReferralInfoCall(int kind) {
        this.kind = kind;
    }

    @Override
    public String call(ApiClient client) throws IOException, InterruptedException, URISyntaxException, JSONException {
        return client.send(null, "GET", "/v1/referrals").toString();
    }
}
