/*
 * Builds a ChinaNet portal login as a form posted to portalUrl + "chinanet/login", and turns the
 * two PortalRequest outcome hooks into message codes for the open screens.
 */
package com.belretra.traffic.request;

import com.belretra.traffic.AppConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs an account into the ChinaNet portal. Accepted: 1016; otherwise 1017.
 */
public class ChinaNetLoginRequest extends PortalRequest {

    private final String account;
    private final String password;

    public ChinaNetLoginRequest(String account, String password) {
        this.account = account;
        this.password = password;
    }

    @Override
    public String getUrl() {
        return AppConfig.portalUrl + "chinanet/login";
    }

    @Override
    public List<? extends NameValuePair> getParams() {
        // The form carries only these two pairs, account first.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", password));
        return params;
    }

    /**
     * row goes unread, since an accepted login keeps nothing, so screens get 1016 with a null obj.
     */
    @Override
    protected void onAccepted(JSONObject row) {
        report(1016, null);
    }

    /**
     * The refusal text rides along as the message obj, so a screen handling 1017 can show it.
     */
    @Override
    protected void onRefused(String msg) {
        report(1017, msg);
    }
}
