/*
 * Supplies the portal's logout address and the three form pairs for one session. PortalRequest
 * reads the answer and calls onAccepted or onRefused here, and each of these reports its code.
 */
package com.belretra.traffic.request;

import com.belretra.traffic.AppConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends a CMCC-WEB portal session with the token that its login stored. Ended: 1014; otherwise
 * 1015 with the reason as a String.
 */
public class LogoutRequest extends PortalRequest {

    private final String account;
    private final String token;
    private final String ip;

    public LogoutRequest(String account, String token, String ip) {
        this.account = account;
        this.token = token;
        this.ip = ip;
    }

    @Override
    public String getUrl() {
        // The path is added with no separator, so portalUrl has to end with a slash.
        return AppConfig.portalUrl + "cmcc/logout";
    }

    @Override
    public List<? extends NameValuePair> getParams() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("ip", ip));
        return params;
    }

    @Override
    protected void onAccepted(JSONObject row) {
        // The accepted row is not read, and no message goes with the code.
        report(1014, null);
    }

    @Override
    protected void onRefused(String msg) {
        // msg may be the portal's text, a JSON parse message or a network failure text, as
        // PortalRequest passes them on.
        report(1015, msg);
    }
}
