package com.belretra.traffic.api;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.image.net.NetClient;
import com.image.net.api.RequestCallback;
import com.image.net.api.RequestOptions;
import com.image.net.http.HttpStack;
import com.image.net.http.NetworkResponse;
import com.image.net.http.Request;
import com.image.net.http.RequestError;
import com.image.net.http.Response;
import com.image.net.util.Header;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The app's backend: one static call per server function. Each posts its arguments as a form to
 * AppConfig.baseUrl + "/" + the call's name through com.image.net, with the token when one is stored
 * (login stores it before the profile call that marks the session), and hands the answer to the
 * ApiCallback on the main thread.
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
    public static void getUserInfo(ApiCallback callback) {
        post("getUserInfo", callback);
    }

    public static void getRules(int type, ApiCallback callback) {
        post("getRules", callback, "type", type);
    }

    public static void submitFeedback(String content, ApiCallback callback) {
        post("submitFeedback", callback, "content", content);
    }

    /** The order of a data package for phone: the string that PayTask pays. */
    public static void payFlow(String price, String flowId, int payType, String phone, String traffic, String trafficFlag, ApiCallback callback) {
        post("payFlow", callback, "price", price, "flow_id", flowId, "pay_type", payType, "phone", phone, "traffic", traffic, "traffic_flag", trafficFlag);
    }

    /** The order of phone credit for phone: the string that PayTask pays. */
    public static void payTelFare(String price, String pid, int payType, String phone, String money, ApiCallback callback) {
        post("payTelFare", callback, "price", price, "pid", pid, "pay_type", payType, "phone", phone, "money", money);
    }

    /** The share card and the gift shown after a payment. */
    public static void getAdvertPayment(ApiCallback callback) {
        post("getAdvertPayment", callback);
    }

    public static void getAdvertBoard(String id, ApiCallback callback) {
        post("getAdvertBoard", callback, "id", id);
    }

    public static void getGames(ApiCallback callback) {
        post("getGames", callback);
    }

    /** The points mall's items for the logged-in user. */
    public static void enableScoreMall(ApiCallback callback) {
        post("enableScoreMall", callback);
    }

    /** The points mall's items shown while nobody is logged in. */
    public static void disableScoreMall(ApiCallback callback) {
        post("disableScoreMall", callback);
    }

    public static void exchangeScore(String score, String mb, String payCode, ApiCallback callback) {
        post("exchangeScore", callback, "score", score, "mb", mb, "pay_code", payCode);
    }

    /** Whether the device is on the bus Wi-Fi: retCode 1 when it is. */
    public static void checkBusWifi(ApiCallback callback) {
        post("checkBusWifi", callback);
    }

    /** The install channel, reported on the first start. */
    public static void reportSource(String channel, ApiCallback callback) {
        post("reportSource", callback, "channel", channel);
    }

    public static void login(String phone, String password, ApiCallback callback) {
        post("login", callback, "phone", phone, "password", password);
    }

    /** Signs in the user of that WeChat id (gender 1 male, 2 female), made on the first sign-in. */
    public static void loginWeixin(String openId, int gender, String avatar, String nickname, ApiCallback callback) {
        post("loginWeixin", callback, "open_id", openId, "gender", gender, "avatar", avatar, "nickname", nickname);
    }

    public static void register(String phone, String password, String code, ApiCallback callback) {
        post("register", callback, "phone", phone, "password", password, "code", code);
    }

    public static void changePassword(String oldPassword, String newPassword, ApiCallback callback) {
        post("changePassword", callback, "old_password", oldPassword, "new_password", newPassword);
    }

    /** portrait is null when it stays; otherwise its bytes go as Base64 text. */
    public static void updateUserProfile(File portrait, String nickname, int gender, ApiCallback callback) {
        String encoded = null;
        if (portrait != null) {
            try {
                encoded = Base64.encodeToString(HttpStack.readAll(new FileInputStream(portrait)), Base64.NO_WRAP);
            } catch (IOException e) {
                callback.onStart();
                callback.fail(-1, new RequestError(e));
                return;
            }
        }
        post("updateUserProfile", callback, "portrait", encoded, "nickname", nickname, "gender", gender);
    }

    /** The awards of the lucky wheel, in its order. */
    public static void getSigninAward(ApiCallback callback) {
        post("getSigninAward", callback);
    }

    /** Today's sign-in: the award won, an ad and a share card. */
    public static void signIn(ApiCallback callback) {
        post("signIn", callback);
    }

    /** The data packages for the phone's operator and province (a bare JSON array). */
    public static void queryFlowRecharge(String phone, ApiCallback callback) {
        post("queryFlowRecharge", callback, "phone", phone);
    }

    /** The phone credit packages for the phone's operator (a bare JSON array). */
    public static void queryPrepaidPlans(String phone, ApiCallback callback) {
        post("queryPrepaidPlans", callback, "phone", phone);
    }

    /** The news channels: type_name and type_alias (the id that getNews takes). */
    public static void getNewsTypes(ApiCallback callback) {
        post("getNewsTypes", callback);
    }

    /** The newest version of the app and the address of its file. */
    public static void getNewestVersion(ApiCallback callback) {
        post("getNewestVersion", callback);
    }

    /** The logged-in user's messages, newest first; page counts from 1. */
    public static void getMessages(int page, int size, ApiCallback callback) {
        post("getMessages", callback, "page", page, "size", size);
    }

    /** The logged-in user's flow gained or exchanged, newest first. */
    public static void getFlowRecord(int page, int size, ApiCallback callback) {
        post("getFlowRecord", callback, "page", page, "size", size);
    }

    /** The logged-in user's purchases of one type (1, 2 or 3), newest first. */
    public static void getConsumeRecord(int page, int size, int type, ApiCallback callback) {
        post("getConsumeRecord", callback, "page", page, "size", size, "type", type);
    }

    /** The news of one channel. */
    public static void getNews(String newsId, int page, int size, ApiCallback callback) {
        post("getNews", callback, "news_id", newsId, "page", page, "size", size);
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

    public static void getFlowLadder(ApiCallback callback) {
        post("getFlowLadder", callback);
    }

    /** Exchanges the largest rung that the balance allows to this phone. */
    public static void exchangeFlow(String phone, ApiCallback callback) {
        post("exchangeFlow", callback, "phone", phone);
    }

    public static void claimAdvertFlow(int contentId, ApiCallback callback) {
        post("claimAdvertFlow", callback, "content_id", contentId);
    }

    public static void getShareSnapshot(ApiCallback callback) {
        post("getShareSnapshot", callback);
    }

    /** The shared Wi-Fi networks nearest to the position, paged. */
    public static void getNearbyWifi(String longitude, String latitude, int page, int size, ApiCallback callback) {
        post("getNearbyWifi", callback, "longitude", longitude, "latitude", latitude, "page", page, "size", size);
    }

    /** The ads whose flow can be claimed, with the user's claimed state; sort "time". */
    public static void getAdvertExchange(String sort, ApiCallback callback) {
        post("getAdvertExchange", callback, "sort", sort);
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
        String token = app != null ? App.getToken() : null;
        RequestOptions options = new RequestOptions();
        options.url = AppConfig.baseUrl + "/" + name;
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
