/*
 * Stand-in for the app's backend, which is not in this repository: a small HTTP server on the
 * JDK's com.sun.net.httpserver that keeps its state in memory and its content in
 * stubs/server/data.json. Each call is "POST /<ApiService method name>" with form fields; the
 * answer is {"status":0,"code":"0","msg":"ok","data":[...]} or a refusal with status 1.
 * GET /oss/<path> serves a small placeholder PNG for each image path.
 * GET /news/<id>.html serves the page of a news item from the data file, GET /user/help the help page.
 */
package com.belretra.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class FlowServer {

    public static final String DATA_FILE = "stubs/server/data.json";

    /** An account. pwd_state is 1 while a password is set. */
    public static class User {
        public String id;
        public String phone;
        public String username;
        public String password;
        public String token;
        public String nickname;
        public String avatar = "";
        public int gender;
        public int flow;
        public int points;
        /** The WeChat id of a user who signs in with WeChat. */
        public String weixinId;
        /** The day (yyyy-MM-dd) of the last sign-in. */
        public String lastSignIn;
    }

    public static class Feedback {
        /** Null when the sender was not logged in. */
        public String userId;
        public String content;
    }

    /** One line of an account's history: a message, or a flow record (amount gained or spent). */
    public static class Entry {
        public String userId;
        public String title;
        public String content;
        public int amount;
        public long ctime;
    }

    /** One purchase: type 1 流量充值, 2 话费充值, 3 积分兑换. */
    public static class ConsumeRecord extends Entry {
        public int type;
    }

    /** A Wi-Fi network that a user shared, where it was shared. */
    public static class WifiSpot {
        public String userId;
        public String ssid;
        public String mac;
        public String password;
        public double latitude;
        public double longitude;
    }

    /** Content of the data file. */
    public final JsonObject data;
    /** Every account, in the order they were made. */
    public final List<User> users = new ArrayList<>();
    /** The SMS code sent last to each phone and not used yet. */
    public final Map<String, String> codes = new HashMap<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** The install channels reported, in order. */
    public final List<String> channelReports = new ArrayList<>();
    /** Messages to the users, oldest first. */
    public final List<Entry> messages = new ArrayList<>();
    /** Each flow gained or spent, oldest first. */
    public final List<Entry> flowRecords = new ArrayList<>();
    /** Shared Wi-Fi networks, oldest first. */
    public final List<WifiSpot> wifiSpots = new ArrayList<>();
    /** The operator portal's open sessions: token to account. */
    public final Map<String, String> portalSessions = new HashMap<>();
    /** Each purchase, oldest first. */
    public final List<ConsumeRecord> consumeRecords = new ArrayList<>();
    /** The content_ids of the ads whose flow each user (by id) has claimed. */
    public final Map<String, Set<Integer>> claimedAds = new HashMap<>();

    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Boolean> needsToken = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 10001;
    private int nextOrder = 1;
    private HttpServer http;
    private ExecutorService executor;

    /**
     * One call: reads the form (and the user when a token came) and returns the data: the rows,
     * an object, or a Bare value that is the whole answer.
     */
    interface Call {
        Object answer(Req req);
    }

    /** An answer sent as it is, without the status envelope (a bare JSON array). */
    static final class Bare {
        final Object value;

        Bare(Object value) {
            this.value = value;
        }
    }

    static final class Req {
        final Map<String, String> form;
        /** The token's user, or null. Never null on a call that needs a token. */
        final User user;
        /** Fields that the call puts at the top of the answer, beside (or over) data. */
        final Map<String, Object> top = new LinkedHashMap<>();

        Req(Map<String, String> form, User user) {
            this.form = form;
            this.user = user;
        }

        String get(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }
    }

    /** A refusal: {"status":1,"code":code,"msg":msg}. */
    static final class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private FlowServer(JsonObject data) {
        this.data = data;
        open("sendAuthCode", this::sendAuthCode);
        open("register", this::register);
        open("login", this::login);
        open("resetPassword", this::resetPassword);
        open("getRules", this::getRules);
        open("submitFeedback", this::submitFeedback);
        withToken("bindPhone", this::bindPhone);
        withToken("getUserInfo", this::getUserInfo);
        open("getWifiList", this::getWifiList);
        withToken("shareWifi", this::shareWifi);
        open("getNearbyWifi", this::getNearbyWifi);
        open("getAdvertExchange", this::getAdvertExchange);
        // The operator Wi-Fi portal (AppConfig.portalUrl is baseUrl + "/portal/").
        open("portal/cmcc/login", req -> portalLogin(req, "CMCC-WEB"));
        open("portal/chinanet/login", req -> portalLogin(req, "ChinaNet"));
        open("portal/cmcc/logout", this::portalLogout);
        withToken("getMessages", this::getMessages);
        withToken("getFlowRecord", this::getFlowRecord);
        withToken("getConsumeRecord", this::getConsumeRecord);
        open("getNews", this::getNews);
        open("payFlow", this::payFlow);
        open("payTelFare", this::payTelFare);
        open("getAdvertPayment", this::getAdvertPayment);
        open("getAdvertBoard", this::getAdvertBoard);
        open("getGames", this::getGames);
        withToken("enableScoreMall", this::enableScoreMall);
        open("disableScoreMall", this::disableScoreMall);
        withToken("exchangeScore", this::exchangeScore);
        open("checkBusWifi", this::checkBusWifi);
        open("reportSource", this::reportSource);
        open("loginWeixin", this::loginWeixin);
        withToken("changePassword", this::changePassword);
        withToken("updateUserProfile", this::updateUserProfile);
        open("getSigninAward", this::getSigninAward);
        withToken("signIn", this::signIn);
        open("queryFlowRecharge", this::queryFlowRecharge);
        open("queryPrepaidPlans", this::queryPrepaidPlans);
        open("getNewestVersion", this::getNewestVersion);
        open("getNewsTypes", this::getNewsTypes);
        open("getFlowLadder", this::getFlowLadder);
        withToken("exchangeFlow", this::exchangeFlow);
        withToken("claimAdvertFlow", this::claimAdvertFlow);
        open("getShareSnapshot", this::getShareSnapshot);
    }

    private void open(String name, Call call) {
        calls.put(name, call);
        needsToken.put(name, false);
    }

    private void withToken(String name, Call call) {
        calls.put(name, call);
        needsToken.put(name, true);
    }

    // ---- calls ----

    private List<Map<String, Object>> sendAuthCode(Req req) {
        String phone = phone(req);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS " + phone + ": " + code);
        return none();
    }

    private List<Map<String, Object>> register(Req req) {
        String phone = phone(req);
        String password = password(req);
        useCode(phone, req.get("code"));
        if (user(phone) != null) {
            throw new Refusal("E004", "该手机号已注册");
        }
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        user.phone = phone;
        user.username = phone;
        user.password = password;
        user.nickname = "用户" + phone.substring(phone.length() - 4);
        user.token = newToken();
        users.add(user);
        codes.remove(phone);
        addMessage(user, "注册成功", "欢迎加入流量共享！签到、看新闻、分享WiFi都能领取免费流量。");
        return one(row("token", user.token, "user_id", user.id, "username", user.username));
    }

    private List<Map<String, Object>> login(Req req) {
        User user = user(req.get("phone"));
        if (user == null || user.password == null || !user.password.equals(req.get("password"))) {
            throw new Refusal("E002", "账号或密码错误");
        }
        user.token = newToken();
        return one(row("token", user.token, "user_id", user.id, "username", user.username));
    }

    private List<Map<String, Object>> resetPassword(Req req) {
        String phone = phone(req);
        String password = password(req);
        useCode(phone, req.get("code"));
        User user = user(phone);
        if (user == null) {
            throw new Refusal("E005", "该手机号未注册");
        }
        user.password = password;
        codes.remove(phone);
        return none();
    }

    private List<Map<String, Object>> bindPhone(Req req) {
        String phone = phone(req);
        useCode(phone, req.get("code"));
        User holder = user(phone);
        if (holder != null && holder != req.user) {
            throw new Refusal("E018", "该手机号已被其他账号绑定");
        }
        req.user.phone = phone;
        // The bound phone becomes the account, as on register.
        req.user.username = phone;
        codes.remove(phone);
        return none();
    }

    private List<Map<String, Object>> getUserInfo(Req req) {
        User u = req.user;
        return one(row("user_id", u.id, "username", u.username, "nickname", u.nickname,
                "avatar", u.avatar, "gender", u.gender, "flow", String.valueOf(u.flow),
                "pwd_state", u.password == null ? 0 : 1, "phone", u.phone == null ? "" : u.phone,
                "point", u.points));
    }

    private List<Map<String, Object>> getRules(Req req) {
        JsonElement rule = data.getAsJsonObject("rules").get(req.get("type"));
        if (rule == null) {
            throw new Refusal("E006", "暂无该规则");
        }
        JsonObject r = rule.getAsJsonObject();
        return one(row("content", r.get("content").getAsString(), "img_url", r.get("img_url").getAsString()));
    }

    private List<Map<String, Object>> submitFeedback(Req req) {
        if (req.get("content").isEmpty()) {
            throw new Refusal("E001", "请输入反馈内容");
        }
        Feedback f = new Feedback();
        f.userId = req.user == null ? null : req.user.id;
        f.content = req.get("content");
        feedback.add(f);
        return none();
    }

    /** A data package's order for a phone. */
    private List<Map<String, Object>> payFlow(Req req) {
        String area = "1".equals(req.get("traffic_flag")) ? "本地" : "全国";
        return one(row("url", order(req, req.get("flow_id"), req.get("traffic") + "M" + area + "流量")));
    }

    /** A phone credit's order for a phone. */
    private List<Map<String, Object>> payTelFare(Req req) {
        return one(row("url", order(req, req.get("pid"), req.get("money") + "元话费")));
    }

    /** The share card and the gift after a payment: data is one object here. */
    private List<Map<String, Object>> getAdvertPayment(Req req) {
        JsonObject content = data.getAsJsonObject("advert_payment");
        req.top.put("data", row("share", rows(content.getAsJsonArray("share")),
                "advert", rows(content.getAsJsonArray("advert"))));
        return none();
    }

    private List<Map<String, Object>> getAdvertBoard(Req req) {
        JsonElement board = data.getAsJsonObject("advert_boards").get(req.get("id"));
        if (board == null) {
            throw new Refusal("E021", "暂无该广告位");
        }
        return rows(board.getAsJsonArray());
    }

    private List<Map<String, Object>> getGames(Req req) {
        List<Map<String, Object>> categories = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("games")) {
            JsonObject category = c.getAsJsonObject();
            categories.add(row("category", category.get("category"), "games", rows(category.getAsJsonArray("games"))));
        }
        return categories;
    }

    private List<Map<String, Object>> enableScoreMall(Req req) {
        return rows(data.getAsJsonObject("score_mall").getAsJsonArray("user"));
    }

    private List<Map<String, Object>> disableScoreMall(Req req) {
        return rows(data.getAsJsonObject("score_mall").getAsJsonArray("guest"));
    }

    /** Takes the item's points and gives its flow; the item is the logged-in list's by pay_code. */
    private List<Map<String, Object>> exchangeScore(Req req) {
        JsonObject item = null;
        for (JsonElement e : data.getAsJsonObject("score_mall").getAsJsonArray("user")) {
            if (e.getAsJsonObject().get("pay_code").getAsString().equals(req.get("pay_code"))) {
                item = e.getAsJsonObject();
            }
        }
        if (item == null) {
            throw new Refusal("E022", "兑换项目不存在");
        }
        int score = item.get("score").getAsInt();
        int mb = item.get("mb").getAsInt();
        if (req.user.points < score) {
            throw new Refusal("E023", "积分不足");
        }
        req.user.points -= score;
        giveFlow(req.user, mb, "积分兑换" + mb + "M流量");
        ConsumeRecord record = new ConsumeRecord();
        record.userId = req.user.id;
        record.type = 3;
        record.content = "积分兑换" + mb + "M流量，消耗" + score + "积分";
        record.ctime = System.currentTimeMillis();
        consumeRecords.add(record);
        return one(row("score", String.valueOf(req.user.points)));
    }

    /** retCode beside data: 1 when the device is on the bus Wi-Fi (set in the data file). */
    private List<Map<String, Object>> checkBusWifi(Req req) {
        req.top.put("retCode", data.getAsJsonObject("bus_wifi").get("retCode").getAsInt());
        return none();
    }

    private List<Map<String, Object>> reportSource(Req req) {
        channelReports.add(req.get("channel"));
        return none();
    }

    /** Finds or makes the user of that WeChat id. */
    private List<Map<String, Object>> loginWeixin(Req req) {
        String openId = req.get("open_id");
        if (openId.isEmpty()) {
            throw new Refusal("E001", "微信授权失败");
        }
        User user = null;
        for (User u : users) {
            if (openId.equals(u.weixinId)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.id = String.valueOf(nextUserId++);
            user.weixinId = openId;
            user.username = "";
            user.nickname = req.get("nickname");
            user.avatar = req.get("avatar");
            user.gender = "1".equals(req.get("gender")) ? 1 : 2;
            users.add(user);
        }
        user.token = newToken();
        return one(row("token", user.token, "user_id", user.id, "username", user.username));
    }

    private List<Map<String, Object>> changePassword(Req req) {
        if (req.user.password == null || !req.user.password.equals(req.get("old_password"))) {
            throw new Refusal("E007", "原密码错误");
        }
        req.form.put("password", req.form.get("new_password"));
        req.user.password = password(req);
        return none();
    }

    /** The portrait comes as Base64 text of the picture's bytes and is then served under /oss/. */
    private List<Map<String, Object>> updateUserProfile(Req req) {
        if (!req.get("portrait").isEmpty()) {
            String path = "avatar/" + req.user.id + "_" + System.currentTimeMillis() + ".png";
            synchronized (images) {
                images.put(path, Base64.getDecoder().decode(req.get("portrait")));
            }
            // A full address: the screens load the avatar as it comes (a WeChat one is a full URL).
            req.user.avatar = baseUrl() + "oss/" + path;
        }
        req.user.nickname = req.get("nickname");
        req.user.gender = Integer.parseInt(req.get("gender"));
        return none();
    }

    private List<Map<String, Object>> getSigninAward(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("awards")) {
            JsonObject a = e.getAsJsonObject();
            rows.add(row("award_id", a.get("award_id").getAsInt(), "award_name", a.get("award_name").getAsString(),
                    "award_value", a.get("award_value").getAsInt()));
        }
        return rows;
    }

    /** One sign-in a day: an award of the wheel, drawn at random, added to the balance. */
    private Map<String, Object> signIn(Req req) {
        String today = LocalDate.now().toString();
        if (today.equals(req.user.lastSignIn)) {
            throw new Refusal("E009", "今天已经签到过了，明天再来吧");
        }
        req.user.lastSignIn = today;
        List<Map<String, Object>> awards = getSigninAward(req);
        Map<String, Object> award = awards.get(random.nextInt(awards.size()));
        giveFlow(req.user, (Integer) award.get("award_value"), "签到获得" + award.get("award_name"));
        JsonObject share = data.getAsJsonObject("signInShare");
        return row("award", one(award),
                "advert", rows(data.getAsJsonArray("signInAdverts")),
                "share", one(row("title", share.get("title").getAsString(), "content", share.get("content").getAsString(),
                        "img_url", share.get("img_url").getAsString(), "html_url", baseUrl() + share.get("html_url").getAsString())));
    }

    /** The data packages for the phone's operator and province. */
    private Bare queryFlowRecharge(Req req) {
        String[] where = operatorAndProvince(phone(req));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonObject("flowPackages").getAsJsonArray(where[0])) {
            JsonObject p = e.getAsJsonObject();
            rows.add(row("llczsxid", p.get("id").getAsString(), "bdllczsxid", p.get("bdid").getAsString(),
                    "size", p.get("size").getAsString(), "bdprice", p.get("bdprice").getAsString(),
                    "price", p.get("price").getAsString(), "yysStr", where[0], "provincename", where[1],
                    "ifyh", p.get("ifyh").getAsInt()));
        }
        return new Bare(rows);
    }

    /** The phone credit packages for the phone's operator. */
    private Bare queryPrepaidPlans(Req req) {
        String[] where = operatorAndProvince(phone(req));
        return new Bare(gson.fromJson(data.getAsJsonObject("creditPackages").get(where[0]), List.class));
    }

    /** The operator from the number's first three digits, the province from its fourth. */
    private String[] operatorAndProvince(String phone) {
        JsonObject segments = data.getAsJsonObject("numberSegments");
        JsonElement operator = segments.getAsJsonObject("operators").get(phone.substring(0, 3));
        if (operator == null) {
            throw new Refusal("E008", "暂不支持该号码");
        }
        return new String[] {operator.getAsString(),
                segments.getAsJsonArray("provinces").get(phone.charAt(3) - '0').getAsString()};
    }

    /** The news channels, in the order of their tabs. */
    private List<Map<String, Object>> getNewsTypes(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("news_channels")) {
            JsonObject channel = c.getAsJsonObject();
            rows.add(row("type_name", channel.get("type_name").getAsString(), "type_alias", channel.get("type_alias").getAsString()));
        }
        return rows;
    }

    /** The newest version, with the address of its file under /download/. */
    private List<Map<String, Object>> getNewestVersion(Req req) {
        JsonObject v = data.getAsJsonObject("version");
        return one(row("version_name", v.get("version_name").getAsString(), "version_code", v.get("version_code").getAsInt(),
                "description", v.get("description").getAsString(), "download_url", baseUrl() + "download/" + v.get("file").getAsString()));
    }

    private List<Map<String, Object>> getMessages(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Entry e : page(newestFirst(messages, req.user), req)) {
            rows.add(row("title", e.title, "content", e.content, "ctime", time(e.ctime)));
        }
        return rows;
    }

    private List<Map<String, Object>> getFlowRecord(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Entry e : page(newestFirst(flowRecords, req.user), req)) {
            rows.add(row("content", e.content, "ctime", time(e.ctime)));
        }
        return rows;
    }

    private List<Map<String, Object>> getConsumeRecord(Req req) {
        int type = number(req, "type", 1);
        List<Entry> ofType = new ArrayList<>();
        for (ConsumeRecord r : consumeRecords) {
            if (r.type == type) {
                ofType.add(r);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Entry e : page(newestFirst(ofType, req.user), req)) {
            rows.add(row("content", e.content, "ctime", time(e.ctime)));
        }
        return rows;
    }

    /** Thumbnails and the page address go out whole, since the app shows them as they come. */
    private List<Map<String, Object>> getNews(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement item : page(channelNews(req.get("news_id")), req)) {
            JsonObject n = item.getAsJsonObject();
            List<String> thumbs = new ArrayList<>();
            for (JsonElement t : n.getAsJsonArray("thumb_img")) {
                thumbs.add(baseUrl() + "oss/" + t.getAsString());
            }
            rows.add(row("content_id", n.get("content_id").getAsInt(), "news_id", n.get("news_id").getAsInt(),
                    "title", n.get("title").getAsString(), "author", n.get("author").getAsString(),
                    "pub_time", n.get("pub_time").getAsString(), "syn_time", n.get("syn_time").getAsInt(),
                    "thumb_img", thumbs, "url", baseUrl() + n.get("url").getAsString()));
        }
        return rows;
    }

    /** The page of rows that the form's page (from 1) and size (20 when left out) ask for. */
    private static <T> List<T> page(List<T> all, Req req) {
        int page = number(req, "page", 1);
        int size = number(req, "size", 20);
        if (page < 1 || size < 1) {
            throw new Refusal("E001", "页码错误");
        }
        long from = (long) (page - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static int number(Req req, String name, int otherwise) {
        if (req.get(name).isEmpty()) {
            return otherwise;
        }
        try {
            return Integer.parseInt(req.get(name));
        } catch (NumberFormatException e) {
            throw new Refusal("E001", "参数错误");
        }
    }

    /** The user's entries, newest first (the later of two at the same time first). */
    private static List<Entry> newestFirst(List<Entry> entries, User user) {
        List<Entry> mine = new ArrayList<>();
        for (Entry e : entries) {
            if (e.userId.equals(user.id)) {
                mine.add(0, e);
            }
        }
        mine.sort((a, b) -> Long.compare(b.ctime, a.ctime));
        return mine;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    private List<JsonElement> channelNews(String id) {
        for (JsonElement c : data.getAsJsonArray("news_channels")) {
            if (c.getAsJsonObject().get("type_alias").getAsString().equals(id)) {
                List<JsonElement> news = new ArrayList<>();
                c.getAsJsonObject().getAsJsonArray("news").forEach(news::add);
                return news;
            }
        }
        throw new Refusal("E007", "该频道不存在");
    }

    private List<Map<String, Object>> getWifiList(Req req) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("operator_wifi")) {
            JsonObject w = e.getAsJsonObject();
            rows.add(row("wifi_id", w.get("wifi_id").getAsInt(), "wifi_icon", w.get("wifi_icon").getAsString(),
                    "wifi_ssid", w.get("wifi_ssid").getAsString(), "wifi_operator", w.get("wifi_operator").getAsString()));
        }
        return rows;
    }

    private List<Map<String, Object>> shareWifi(Req req) {
        if (req.get("ssid").isEmpty()) {
            throw new Refusal("E001", "请输入WiFi名称");
        }
        WifiSpot spot = new WifiSpot();
        try {
            spot.latitude = Double.parseDouble(req.get("latitude"));
            spot.longitude = Double.parseDouble(req.get("longitude"));
        } catch (NumberFormatException e) {
            throw new Refusal("E001", "位置信息无效");
        }
        for (WifiSpot s : wifiSpots) {
            if (s.ssid.equals(req.get("ssid")) && s.mac.equals(req.get("bssid"))) {
                throw new Refusal("E030", "该WiFi已被分享过");
            }
        }
        spot.userId = req.user.id;
        spot.ssid = req.get("ssid");
        spot.mac = req.get("bssid");
        spot.password = req.form.get("password") == null ? "" : req.form.get("password");
        wifiSpots.add(spot);
        int flow = data.get("share_wifi_flow").getAsInt();
        giveFlow(req.user, flow, "分享WiFi " + spot.ssid);
        return one(row("flow", String.valueOf(flow)));
    }

    /**
     * The ads whose flow can be claimed, with the flow and exchange_state 1 while the user has not
     * claimed it (0 once claimed); sort "time" keeps the data file's order, newest first.
     */
    private List<Map<String, Object>> getAdvertExchange(Req req) {
        Set<Integer> claimed = req.user == null ? new HashSet<Integer>() : claimedAds.getOrDefault(req.user.id, new HashSet<Integer>());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> ad : rows(data.getAsJsonArray("ads"))) {
            int id = ((JsonElement) ad.get("content_id")).getAsInt();
            rows.add(row("content_id", id, "title", ((JsonElement) ad.get("title")).getAsString(),
                    "img_url", ((JsonElement) ad.get("img_url")).getAsString(), "html_url", ad.get("html_url"),
                    "give_flow", ((JsonElement) ad.get("flow")).getAsInt(), "exchange_state", claimed.contains(id) ? 0 : 1));
        }
        return rows;
    }

    /** The shared networks nearest to the position first (longitude, latitude), paged. */
    private List<Map<String, Object>> getNearbyWifi(Req req) {
        final double lon;
        final double lat;
        try {
            lon = Double.parseDouble(req.get("longitude"));
            lat = Double.parseDouble(req.get("latitude"));
        } catch (NumberFormatException e) {
            throw new Refusal("E001", "位置信息无效");
        }
        List<WifiSpot> spots = new ArrayList<>(wifiSpots);
        spots.sort((a, b) -> Double.compare(distance(a, lon, lat), distance(b, lon, lat)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (WifiSpot spot : page(spots, req)) {
            rows.add(row("ssid", spot.ssid, "mac", spot.mac, "password", spot.password));
        }
        return rows;
    }

    private static double distance(WifiSpot spot, double lon, double lat) {
        return Math.hypot(spot.longitude - lon, spot.latitude - lat);
    }

    /** Opens a session for an account of this operator's hotspot that data.json knows. */
    private List<Map<String, Object>> portalLogin(Req req, String ssid) {
        for (JsonElement e : data.getAsJsonArray("portal_accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (ssid.equals(a.get("ssid").getAsString()) && a.get("account").getAsString().equals(req.get("account"))
                    && a.get("password").getAsString().equals(req.get("password"))) {
                String token = newToken();
                portalSessions.put(token, req.get("account"));
                return one(row("token", token));
            }
        }
        throw new Refusal("E031", "认证失败，账号或密码错误");
    }

    private List<Map<String, Object>> portalLogout(Req req) {
        if (portalSessions.remove(req.get("token")) == null) {
            throw new Refusal("E032", "下线失败，会话不存在");
        }
        return none();
    }

    private List<Map<String, Object>> getFlowLadder(Req req) {
        return rows(data.getAsJsonArray("flow_ladder"));
    }

    /** Exchanges the largest rung of the ladder that the balance allows to the phone. */
    private Map<String, Object> exchangeFlow(Req req) {
        String phone = phone(req);
        JsonObject rung = null;
        for (JsonElement e : data.getAsJsonArray("flow_ladder")) {
            if (e.getAsJsonObject().get("flow_value").getAsInt() <= req.user.flow) {
                rung = e.getAsJsonObject();
            }
        }
        if (rung == null) {
            throw new Refusal("E010", "流量余额不足");
        }
        int amount = rung.get("flow_value").getAsInt();
        String name = rung.get("flow_name").getAsString();
        giveFlow(req.user, -amount, "兑换" + name + "流量到" + phone);
        addMessage(req.user, "流量兑换成功", "您已成功兑换" + name + "流量到" + phone + "，1-3个工作日内到账。");
        return row("flow", one(row("flow", req.user.flow)), "exchange", one(row("exchange", amount)),
                "share", getShareSnapshot(req), "advert", one(rows(data.getAsJsonArray("ads")).get(0)));
    }

    /** Gives the ad's flow, once per user and ad. */
    private List<Map<String, Object>> claimAdvertFlow(Req req) {
        JsonObject ad = null;
        for (JsonElement e : data.getAsJsonArray("ads")) {
            if (e.getAsJsonObject().get("content_id").getAsString().equals(req.get("content_id"))) {
                ad = e.getAsJsonObject();
            }
        }
        if (ad == null) {
            throw new Refusal("E011", "广告不存在");
        }
        Set<Integer> claimed = claimedAds.computeIfAbsent(req.user.id, k -> new HashSet<>());
        if (!claimed.add(ad.get("content_id").getAsInt())) {
            throw new Refusal("0000", "您已领取过该广告的流量");
        }
        giveFlow(req.user, ad.get("flow").getAsInt(), "观看广告：" + ad.get("title").getAsString());
        return one(row("user_flow", req.user.flow));
    }

    /** The invite card. */
    private List<Map<String, Object>> getShareSnapshot(Req req) {
        return rows(data.getAsJsonArray("invite_card"));
    }

    // ---- helpers for the calls ----

    /**
     * The order string that PayTask pays: trade number, product, subject, amount and phone, as
     * URL-encoded pairs. Refused without a product or a price above zero.
     */
    private String order(Req req, String productId, String subject) {
        String phone = phone(req);
        String price = req.get("price");
        if (productId.isEmpty() || !price.matches("\\d+(\\.\\d+)?") || Double.parseDouble(price) <= 0) {
            throw new Refusal("E020", "订单信息有误");
        }
        try {
            return "out_trade_no=" + String.format("T%08d", nextOrder++)
                    + "&product_id=" + URLEncoder.encode(productId, "UTF-8")
                    + "&subject=" + URLEncoder.encode(subject, "UTF-8")
                    + "&total_amount=" + price + "&phone=" + phone;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data file's entries as rows; a relative html_url or game_url becomes a page here. */
    private List<Map<String, Object>> rows(JsonArray array) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : array) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                String value = field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : null;
                boolean page = ("html_url".equals(field.getKey()) || "game_url".equals(field.getKey()))
                        && value != null && !value.startsWith("http");
                row.put(field.getKey(), page ? baseUrl() + value : field.getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /** Adds amount (negative: takes it) to the user's balance and records it. */
    void giveFlow(User user, int amount, String content) {
        user.flow += amount;
        Entry e = entry(user, null, content);
        e.amount = amount;
        flowRecords.add(e);
    }

    void addMessage(User user, String title, String content) {
        messages.add(entry(user, title, content));
    }

    private static Entry entry(User user, String title, String content) {
        Entry e = new Entry();
        e.userId = user.id;
        e.title = title;
        e.content = content;
        e.ctime = System.currentTimeMillis();
        return e;
    }

    private static String phone(Req req) {
        String phone = req.get("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Refusal("E001", "请输入正确的手机号码");
        }
        return phone;
    }

    private static String password(Req req) {
        String password = req.get("password");
        if (password.length() < 6 || password.length() > 16) {
            throw new Refusal("E001", "密码长度为6-16个字符");
        }
        return password;
    }

    /** Refuses unless code is the one sent last to phone; the caller removes it once used. */
    private void useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            throw new Refusal("E003", "验证码错误");
        }
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    static List<Map<String, Object>> one(Map<String, Object> row) {
        return Collections.singletonList(row);
    }

    static List<Map<String, Object>> none() {
        return Collections.emptyList();
    }

    // ---- state that tests read ----

    /** The account that holds this phone, or null. */
    public synchronized User user(String phone) {
        for (User u : users) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByToken(String token) {
        for (User u : users) {
            if (token != null && token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    /** The code sent last to this phone and not used yet, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    // ---- HTTP ----

    /** Starts on port (0 = a free one) with the content of DATA_FILE. */
    public static FlowServer start(int port) {
        FlowServer server;
        try (Reader in = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            server = new FlowServer(new Gson().fromJson(in, JsonObject.class));
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FlowServer");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/oss/", server::serveImage);
        server.http.createContext("/page/", server::servePage);
        server.http.createContext("/download/", server::serveDownload);
        server.http.createContext("/news/", server::serveNewsPage);
        server.http.createContext("/user/help", server::serveHelp);
        server.http.createContext("/", server::serveCall);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void serveCall(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), form);
        try (InputStream in = ex.getRequestBody()) {
            parseForm(new String(readAll(in), StandardCharsets.UTF_8), form);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (this) {
            try {
                Call call = calls.get(name);
                if (call == null) {
                    throw new Refusal("E404", "接口不存在");
                }
                User user = userByToken(ex.getRequestHeaders().getFirst("token"));
                if (user == null && needsToken.get(name)) {
                    throw new Refusal("E401", "请先登录");
                }
                Req req = new Req(form, user);
                Object rows = call.answer(req);
                if (rows instanceof Bare) {
                    send(ex, 200, "application/json; charset=UTF-8", gson.toJson(((Bare) rows).value).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer.put("status", 0);
                answer.put("code", "0");
                answer.put("msg", "ok");
                answer.put("data", rows);
                answer.putAll(req.top);
            } catch (Refusal r) {
                answer.put("status", 1);
                answer.put("code", r.code);
                answer.put("msg", r.getMessage());
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/oss/".length());
        if (path.isEmpty()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] png;
        synchronized (images) {
            png = images.get(path);
            if (png == null) {
                png = solidPng(96, 64, path.hashCode() & 0xFFFFFF);
                images.put(path, png);
            }
        }
        send(ex, 200, "image/png", png);
    }

    /**
     * The web pages that html_url and game_url name: a title, the page's name, and lines enough
     * to scroll (an ad's page shows its claim button once scrolled to the end).
     */
    private void servePage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/page/".length());
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            lines.add(name + " · " + i);
        }
        sendPage(ex, name, lines);
    }

    /** The help page (AppConfig.baseUrl + "/user/help"): its title and paragraphs from the data file. */
    private void serveHelp(HttpExchange ex) throws IOException {
        JsonObject help = data.getAsJsonObject("help");
        List<String> paragraphs = new ArrayList<>();
        for (JsonElement p : help.getAsJsonArray("paragraphs")) {
            paragraphs.add(p.getAsString());
        }
        sendPage(ex, help.get("title").getAsString(), paragraphs);
    }

    /** An HTML page with the title as its heading and one paragraph per line. */
    private static void sendPage(HttpExchange ex, String title, List<String> paragraphs) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h3>").append(title).append("</h3>");
        for (String p : paragraphs) {
            html.append("<p>").append(p).append("</p>");
        }
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file of the newest version: bytes made from its name, so that a download has a size. */
    private void serveDownload(HttpExchange ex) throws IOException {
        byte[] body = new byte[64 * 1024];
        byte[] name = ex.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < body.length; i++) {
            body[i] = name[i % name.length];
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment");
        send(ex, 200, "application/vnd.android.package-archive", body);
    }

    /** The page of a news item (its "url"): the title, the source and the time. */
    private void serveNewsPage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        for (JsonElement c : data.getAsJsonArray("news_channels")) {
            for (JsonElement item : c.getAsJsonObject().getAsJsonArray("news")) {
                JsonObject n = item.getAsJsonObject();
                if (n.get("url").getAsString().equals(path)) {
                    String html = "<html><head><meta charset=\"utf-8\"></head><body><h2>" + n.get("title").getAsString()
                            + "</h2><p>" + n.get("author").getAsString() + " " + n.get("pub_time").getAsString()
                            + "</p></body></html>";
                    send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> form) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A width x height PNG of one RGB colour, written by hand. */
    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(9))) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                for (int x = 0; x < width; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8090);
        FlowServer server = start(port);
        System.out.println("FlowServer on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
