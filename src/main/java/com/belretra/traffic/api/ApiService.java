package com.belretra.traffic.api;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.image.net.NetClient;
import com.image.net.api.RequestCallback;
import com.image.net.api.RequestOptions;
import com.image.net.http.NetworkResponse;
import com.image.net.http.Request;
import com.image.net.http.RequestError;
import com.image.net.http.Response;
import com.image.net.util.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The app's backend: one static call per server function. Each posts its arguments as a form to
 * AppConfig.baseUrl + the call's name through com.image.net, with the stored token when the user
 * is logged in, and hands the answer to the ApiCallback on the main thread.
 */
public class ApiService {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void sendAuthCode(String phone, ApiCallback callback) {
        post("sendAuthCode", callback, "phone", phone);
    }

    public static void resetPassword(String phone, String password, String code, ApiCallback callback) {
        post("resetPassword", callback, "phone", phone, "password", password, "code", code);
    }

    public static void bindPhone(String phone, String code, ApiCallback callback) {
        post("bindPhone", callback, "phone", phone, "code", code);
    }

    /** The logged-in user's profile. */
    public static void getAppUpgradeInfo(ApiCallback callback) {
        post("getAppUpgradeInfo", callback);
    }

    public static void getRules(int type, ApiCallback callback) {
        post("getRules", callback, "type", type);
    }

    public static void submitFeedback(String content, ApiCallback callback) {
        post("submitFeedback", callback, "content", content);
    }

    /** The operator hotspots. */
    public static void getWifiList(ApiCallback callback) {
        post("getWifiList", callback);
    }

    /** Shares a Wi-Fi network at a position; the answer names the flow given for it. */
    public static void shareWifi(String ssid, String bssid, String password, String latitude, String longitude,
                                 int type, ApiCallback callback) {
        post("shareWifi", callback, "ssid", ssid, "bssid", bssid, "password", password,
                "latitude", latitude, "longitude", longitude, "type", type);
    }

    public static void getAdvertBoard(String id, ApiCallback callback) {
        post("getAdvertBoard", callback, "id", id);
    }

    /** params are name, value pairs; a null value is left out. */
    private static void post(String name, final ApiCallback callback, Object... params) {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(String.valueOf(params[i]), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        App app = App.getInstance();
        String token = app != null && app.isLoggedIn() ? App.getToken() : null;
        RequestOptions options = new RequestOptions();
        options.url = AppConfig.baseUrl + name;
        callback.onStart();
        NetClient.getRequestQueue().add(new ApiRequest(options, form.toString(), token, callback));
    }

    private static class ApiRequest extends Request<String> {

        private final byte[] body;
        private final String token;
        private final ApiCallback apiCallback;

        ApiRequest(RequestOptions options, String form, String token, final ApiCallback apiCallback) {
            super(options, new RequestCallback() {
                @Override
                public void onError(int code, String msg) {
                    apiCallback.fail(code, new RequestError(msg));
                }
            });
            this.body = form.getBytes(UTF8);
            this.token = token;
            this.apiCallback = apiCallback;
        }

        @Override
        public String getMethod() {
            return "POST";
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        public ArrayList<Header> getHeaders() {
            ArrayList<Header> headers = new ArrayList<>();
            if (token != null) {
                headers.add(new Header("token", token));
            }
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return Response.success(new String(response.data, UTF8), response.headers, null);
        }

        @Override
        protected void deliverResponse(ArrayList<Header> headers, String response) {
            apiCallback.deliver(response);
        }
    }
}
