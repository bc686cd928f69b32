/*
 * Builds a CMCC-WEB portal login as a form of account, password and ip posted to portalUrl +
 * "cmcc/login", and turns the two PortalRequest outcome hooks into message codes.
 */
package com.belretra.traffic.request;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs an account into the CMCC-WEB portal from the device's Wi-Fi address. Accepted: the session
 * token is stored as "cmcc-web-token" (the logout sends it) and 1012 goes out; otherwise 1013.
 */
public class CmccLoginRequest extends PortalRequest {

    private final String account;
    private final String password;
    private final String ip;

    public CmccLoginRequest(String account, String password, String ip) {
        this.account = account;
        this.password = password;
        this.ip = ip;
    }

    @Override
    public String getUrl() {
        return AppConfig.portalUrl + "cmcc/login";
    }

    @Override
    public List<? extends NameValuePair> getParams() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("account", account));
        params.add(new BasicNameValuePair("password", password));
        // The caller supplies ip; it is forwarded unchanged as the third form field.
        params.add(new BasicNameValuePair("ip", ip));
        return params;
    }

    @Override
    protected void onAccepted(JSONObject row) throws JSONException {
        // getString throws JSONException when row has no "token", before anything is saved, so
        // 1012 is then not reported. The token is stored before report posts 1012, so a screen
        // handling 1012 can already read it.
        App.getInstance().saveValue("cmcc-web-token", row.getString("token"));
        report(1012, null);
    }

    @Override
    protected void onRefused(String msg) {
        // The refusal text rides along as obj with 1013.
        report(1013, msg);
    }
}
