package com.belretra.traffic.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the operator Wi-Fi portal (AppConfig.portalUrl). The portal answers
 * {"status":0,"data":[{...}]} when it accepts, or {"status":1,"msg":"..."} when it refuses.
 */
abstract class PortalRequest extends HttpRequest {

    /** Called with the first data row of an accepted answer. */
    protected abstract void onAccepted(JSONObject row) throws JSONException;

    /** Called with the portal's message of a refusal, or why the request failed. */
    protected abstract void onRefused(String msg);

    @Override
    public void onSuccess(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.optInt("status", -1) == 0) {
                onAccepted(json.getJSONArray("data").optJSONObject(0));
            } else {
                onRefused(json.optString("msg"));
            }
        } catch (JSONException e) {
            onRefused(e.getMessage());
        }
    }

    @Override
    public void onFailure(String reason) {
        onRefused(reason);
    }

    @Override
    public void onError() {
        onRefused("网络异常");
    }
}
