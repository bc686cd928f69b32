/*
 * Shows whether the device is on Wi-Fi, gets a location fix, fetches nearby hotspots for those
 * coordinates from the server, lists them, and on older Android versions connects to a tapped
 * hotspot and reports the result in a notification. onResume, onHiddenChanged(false) and
 * pull-to-refresh or load-more start the shared location service. mListener stores the coordinates
 * and posts message 3, and the handler then calls loadWiFiData and stops location. A tapped item
 * is connected on a background thread, which posts message 2 back to the handler after a delay.
 * The fields shared across these paths are wifiUtil, latitude/lontitude, mBuilder and
 * messageNotificationID, and init() replaces wifiUtil each time it runs.
 */
package com.belretra.traffic.view.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.image.net.http.RequestError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.Poi;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.belretra.traffic.App;
import com.belretra.traffic.Main2Activity;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.adapter.WifiListAdapter;
import com.belretra.traffic.bean.LoadlWifiBean;
import com.belretra.traffic.util.WifiHelper;
import com.belretra.traffic.services.LocationHelper;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseFragment;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.OperatorWifiActivity;
import com.belretra.traffic.view.activities.ShareWifiActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包含了一些界面功能的实现，实际功能管理在WifiHelper类中实现
 * RecyclerView的列表功能也在该类中实现，Adapter在adapter包中
 */
public class WiFiFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Starts with an empty list in initView and is refilled through replaceData each time a server
     * response has status 0.
     */
    private WifiListAdapter adapter;
    /**
     * Holds the parsed "data" array from the most recent successful response; each such response
     * replaces it.
     */
    private JSONArray array;
    private LinearLayout llayout_operatorHot;
    /**
     * Replaced on every startWifi call with the list WifiHelper returns from getAvailableSsids().
     */
    private List<String> listSSID = new ArrayList<>();
    /**
     * Re-read from WifiHelper at the start of every loadWiFiData call.
     */
    private List<ScanResult> scanResults;// wifi列表
    private XRecyclerView mRecyclerView;
    private LocationHelper locationService;

    /**
     * Null until startWifi runs, and replaced by a new instance on every init(); initView, the
     * refresh listener, onResume and the connect thread all dereference it, so startWifi must have
     * run before any of them.
     */
    private WifiHelper wifiUtil = null;

    /**
     * The same list instance is cleared and refilled for each successful response and then passed
     * to the adapter.
     */
    List<LoadlWifiBean> nearbyWifis = new ArrayList<>();

    public TextView tv_curr_wifi, tv_wifi_state;
    private TextView tvWiFiNot;
    private boolean BRefresh = true;

    /**
     * Both coordinates stay 0.0 until a fix passes the check in mListener, and loadWiFiData sends
     * whatever values they hold at that moment.
     */
    private double latitude = 0.0;
    private double lontitude = 0.0;
    /**
     * Incremented after every notify, so each post gets a new id; for example, a tap posts id 1000
     * and its success notification posts 1001.
     */
    private int messageNotificationID = 1000;

    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;

    private long sleep = 2000;  //连接wifi后发送连接结果的延时(毫秒)

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that creates the
     * fragment; the connect thread posts here instead of touching views itself.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other what value fall through and are ignored.
            switch (msg.what) {
                //连接结果
                case 2:
                    connectWifiSuccess(msg.arg1 == 1, (String) msg.obj);
                    break;
                //定位完成后回调
                case 3:
                    loadWiFiData();
                    // Location stays stopped after a load; refresh, load-more, onResume and
                    // onHiddenChanged(false) start it again.
                    locationService.stop();
                    break;
            }
        }
    };
    /**
     * Registered once on the shared location service in initView; its only effect on the screen is
     * message 3.
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        /**
         * 定位请求回调函数
         * @param location 定位结果
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Coordinates are stored only for a non-null result whose getLocType() is not a failure (167,
            // 63 or 62), and only then is message 3 sent. Any other result leaves latitude and
            // lontitude unchanged and loads nothing.
            if (null != location && location.getLocType() != 167 && location.getLocType() != 63 && location.getLocType() != 62) {
                StringBuffer sb = new StringBuffer(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nlocType : ");// 定位类型
                sb.append(location.getLocType());
                sb.append("\nlocType description : ");// *****对应的定位类型说明*****
                sb.append(location.getLocTypeDescription());
                sb.append("\nlatitude : ");// 纬度
                // The latitude and the longitude below are the only values that leave this
                // callback; the text collected in sb is not used outside it.
                latitude = location.getLatitude();
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");// 经度
                lontitude = location.getLongitude();
                sb.append(location.getLongitude());
                sb.append("\nradius : ");// 半径
                sb.append(location.getRadius());
                sb.append("\nCountryCode : ");// 国家码
                sb.append(location.getCountryCode());
                sb.append("\nCountry : ");// 国家名称
                sb.append(location.getCountry());
                sb.append("\ncitycode : ");// 城市编码
                sb.append(location.getCityCode());
                sb.append("\ncity : ");// 城市
                sb.append(location.getCity());
                sb.append("\nDistrict : ");// 区
                sb.append(location.getDistrict());
                sb.append("\nStreet : ");// 街道
                sb.append(location.getStreet());
                sb.append("\naddr : ");// 地址信息
                sb.append(location.getAddrStr());
                sb.append("\nUserIndoorState: ");// *****返回用户室内外判断结果*****
                sb.append(location.getUserIndoorState());
                sb.append("\nDirection(not all devices have value): ");
                sb.append(location.getDirection());// 方向
                sb.append("\nlocationdescribe: ");
                sb.append(location.getLocationDescribe());// 位置语义化信息
                sb.append("\nPoi: ");// POI信息
                if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                    for (int index = 0; index < location.getPoiList().size(); index++) {
                        Poi poi = location.getPoiList().get(index);
                        sb.append(poi.getName() + ";");
                    }
                }
                if (location.getLocType() == 61) {// GPS定位结果
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());// 速度
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());// 卫星数目
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());// 海拔高度
                    sb.append("\ngps status : ");
                    sb.append(location.getGpsAccuracyStatus());// *****gps质量判断*****
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                } else if (location.getLocType() == 161) {// 网络定位结果
                    if (location.hasAltitude()) {
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());// 海拔高度
                    }
                    sb.append("\noperationers : ");
                    sb.append(location.getOperators());// 运营商信息
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                } else if (location.getLocType() == 66) {// 离线定位结果
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                } else if (location.getLocType() == 167) {
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                } else if (location.getLocType() == 63) {
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                } else if (location.getLocType() == 62) {
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                }

                // The load is posted to the handler rather than called here, so loadWiFiData and
                // the stop that follows run on the handler's thread.
                handler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onConnectHotSpotMessage(String message, int code) {
        }
    };

    /**
     * Wifi连接结果通知
     *
     * @param isConnectSuccess boolean
     * @param ssid             String
     */
    private void connectWifiSuccess(boolean isConnectSuccess, String ssid) {
        // mBuilder is only assigned in onWifiSelected, and message 2 is only sent after that, so
        // it is non-null whenever this runs. The user may have left the screen by then, so the
        // application stands in for the fragment's context.
        if (isConnectSuccess) {
            Intent intent = new Intent(App.getInstance(), Main2Activity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, 0);
            // Removes every notification this manager posted, including the ongoing "please wait"
            // one, before the result notification is posted.
            mNotificationManager.cancelAll();
            mBuilder.setContentTitle("示例应用")
                    .setContentText("恭喜！示例助手已为您连接" + ssid + ",祝您使用愉快")
                    .setContentIntent(pendingIntent)
                    .setTicker("示例应用")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSmallIcon(R.drawable.icon_msg)
                    .setLargeIcon(BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.icon_msg_new))
                    .setAutoCancel(true);
            // Posts under the current id and then advances it, so this notification does not
            // replace an earlier one that is still shown.
            mNotificationManager.notify(messageNotificationID, mBuilder.build());
            messageNotificationID++;
            // The SSID shown here is the one stripped of quotes in the connect thread, not the raw
            // bean value.
            tv_wifi_state.setText("已连接");
            tv_curr_wifi.setText(ssid);
            tvWiFiNot.setText("");
        } else {
            // Clears the ongoing "please wait" notification, as a success does.
            mNotificationManager.cancelAll();
            Toast.makeText(App.getInstance(), "WiFi连接不了，请刷新WiFi列表后再次连接！", Toast.LENGTH_SHORT).show();
            tv_wifi_state.setText("");
            tv_curr_wifi.setText("");
            tvWiFiNot.setText("请点击免费WiFi获取信号");
        }
    }


    /**
     * 初始化Wifi
     */
    private void startWifi() {
        // Each call builds a new helper, turns Wi-Fi on, starts a scan and then reads the SSID
        // list, in that order.
        wifiUtil = new WifiHelper(getActivity());
        wifiUtil.enable();
        wifiUtil.scan();
        listSSID = wifiUtil.getAvailableSsids();
    }

    /**
     * Wraps an empty Intent in an activity PendingIntent with request code 1 and the caller's
     * flags.
     */
    public PendingIntent getDefaultIntent(int flags) {
        return PendingIntent.getActivity(getContext(), 1, new Intent(), flags);
    }

    @Override
    protected void init() {
        // Runs from onResume and onHiddenChanged(false), so each return to this screen replaces
        // wifiUtil and scans again.
        super.init();
        this.startWifi();
    }

    @Override
    protected void initView() {
        // The location service is the single instance held by App, so this listener receives fixes
        // requested from anywhere in the app.
        locationService = App.getInstance().locationService;
        // 注册位置更新监听
        locationService.registerListener(mListener);

        tv_curr_wifi = (TextView) bindView(R.id.tv_curr_wifi);
        tv_wifi_state = (TextView) bindView(R.id.tv_wifi_state);
        tvWiFiNot = (TextView) bindView(R.id.tv_WiFi_Not);
        llayout_operatorHot = (LinearLayout) bindView(R.id.operatorHot);
        // Quotes are stripped for display, so an SSID reported as "\"Home\"" shows as Home; the
        // not-connected branch below then blanks this label again.
        tv_curr_wifi.setText(wifiUtil.getCurrentSsid().toString().replace("\"", ""));

        //判断当前是否已连接WiFi
        if (("<unknown ssid>").equals(wifiUtil.getCurrentSsid().toString()) || "".equals(wifiUtil.getCurrentSsid().toString()) || wifiUtil.getCurrentSsid().toString() == null) {
            tv_wifi_state.setText("");
            tv_curr_wifi.setText("");
            tvWiFiNot.setText("请点击免费WiFi获取信号");
        } else {
            tv_wifi_state.setText("已连接");
            tvWiFiNot.setText("");
        }
        bindView(R.id.btn_shareWifi).setOnClickListener(this);
        bindView(R.id.btn_LinkWifi).setOnClickListener(this);
        llayout_operatorHot.setOnClickListener(this);

        mRecyclerView = (XRecyclerView) bindView(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setRefreshProgressStyle(3);
        mRecyclerView.setLoadingMoreProgressStyle(4);

        // The list starts empty; it is first filled after the first location fix leads to a
        // successful server response.
        adapter = new WifiListAdapter(getActivity(), new ArrayList<LoadlWifiBean>());
        mRecyclerView.setAdapter(adapter);

        mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        getActivity().getSupportFragmentManager().beginTransaction();
        adapter.setListener(new WifiListAdapter.WifiItemListener() {
            /**
             * 点击列表中的WiFi后自动连接，并在通知栏提示
             *
             * @param loadWifi LoadlWifiBean
             */
            @Override
            public void onWifiSelected(final LoadlWifiBean loadWifi) {

                //Android 6.0(API 23)之前直接连接wifi，之后提示连接失败
                int version = Integer.parseInt(Build.VERSION.SDK);
                if (version < Build.VERSION_CODES.M) {
                    mNotificationManager.cancelAll();
                    // Kept in a field because connectWifiSuccess reuses this builder for the
                    // result notification.
                    mBuilder = new NotificationCompat.Builder(getContext());
                    Intent intent = new Intent(getContext(), Main2Activity.class);
                    //获取 PendingIntent
                    PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);
                    //设置通知栏点击跳转
                    mBuilder.setContentIntent(pendingIntent);
                    //设置通知栏显示内容
                    mBuilder.setContentTitle("示例应用")
                            .setContentText("正在为您获取WiFi,请耐心等待3~5秒")
                            .setContentIntent(pendingIntent)
                            .setTicker("示例应用")
                            .setWhen(System.currentTimeMillis())
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setOngoing(false)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setSmallIcon(R.drawable.icon_msg)
                            .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_msg_new))
                            .setAutoCancel(true);
                    Notification notification = mBuilder.build();

                    //设置通知栏常驻
                    notification.flags = Notification.FLAG_ONGOING_EVENT;
                    mNotificationManager.notify(messageNotificationID, notification);
                    messageNotificationID++;
                    // The connect call runs on a new thread so the UI thread is not held while it
                    // completes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Quotes are removed before connecting, and the same cleaned SSID
                            // travels in msg.obj to the result handler.
                            String ssid = loadWifi.getSsid().replace("\"", "");
                            String pwd = loadWifi.getPassword();
                            boolean connected = wifiUtil.connect(ssid, pwd);
                            Message msg = Message.obtain();
                            msg.what = 2;
                            msg.obj = ssid;
                            // Encodes the boolean for the handler, where arg1 == 1 is read back as
                            // success.
                            msg.arg1 = connected ? 1 : 0;
                            handler.sendMessageDelayed(msg, sleep);
                        }
                    }).start();
                } else {
                    Toast.makeText(getContext(), "连接失败,WiFi模块异常", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Pull-down and load-more behave identically: both refresh the status labels and start
        // location, and the list only changes later through message 3.
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                tv_curr_wifi.setText(wifiUtil.getCurrentSsid().toString().replace("\"", ""));
                // Same connected check as in initView: "<unknown ssid>" or empty text means not
                // connected.
                if (("<unknown ssid>").equals(wifiUtil.getCurrentSsid().toString()) || "".equals(wifiUtil.getCurrentSsid().toString()) || wifiUtil.getCurrentSsid().toString() == null) {
                    tv_wifi_state.setText("");
                    tv_curr_wifi.setText("");
                    tvWiFiNot.setText("请点击免费WiFi获取信号");
                } else {
                    tv_wifi_state.setText("已连接");
                    tvWiFiNot.setText("");
                }
                locationService.start();
            }

            @Override
            public void onLoadMore() {
                tv_curr_wifi.setText(wifiUtil.getCurrentSsid().toString().replace("\"", ""));
                // Same check as onRefresh; load-more does not append, because loadWiFiData always
                // sends the same fixed arguments.
                if (("<unknown ssid>").equals(wifiUtil.getCurrentSsid().toString()) || "".equals(wifiUtil.getCurrentSsid().toString()) || wifiUtil.getCurrentSsid().toString() == null) {
                    tv_wifi_state.setText("");
                    tv_curr_wifi.setText("");
                    tvWiFiNot.setText("请点击免费WiFi获取信号");
                } else {
                    tv_wifi_state.setText("已连接");
                    tvWiFiNot.setText("");
                }
                locationService.start();
            }
        });
    }

    @Override
    protected int loadViewLayout() {
        return R.layout.fragment_wifi;
    }

    /**
     * 根据定位结果加载附近WiFi并刷新适配器
     */
    public void loadWiFiData() {
        scanResults = wifiUtil.getScanResults();
        // Coordinates become strings by concatenation, for example 116.4 becomes "116.4";
        // longitude is passed before latitude, and the arguments 1 and 20 are the same on every
        // call.
        ApiService.getNearbyWifi(lontitude + "", latitude + "", 1, 20, new ApiCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(RequestError error) {
                super.onFailure(error);
                // Both spinner states are ended on failure, since the user may have started the
                // load with either gesture.
                mRecyclerView.refreshComplete();
                mRecyclerView.loadMoreComplete();

            }

            @Override
            public void onResponse(String result) {
                super.onResponse(result);
                try {
                    JSONObject obj = new JSONObject(result);
                    // Status 0 is the only case that changes the list; "data" is read as text and
                    // parsed into a JSONArray.
                    if (obj.getInt("status") == 0) {
                        array = new JSONArray(obj.getString("data"));
                        nearbyWifis.clear();
                        for (int i = 0; i < array.length(); i++) {
                            LoadlWifiBean bean = new LoadlWifiBean();
                            JSONObject object = array.getJSONObject(i);
                            // Each entry must have ssid, mac and password; a missing key throws
                            // JSONException and ends the loop early.
                            bean.setSsid(object.getString("ssid"));
                            // Every hotspot from the server gets the same level, 4, because the
                            // response carries no signal strength.
                            bean.setLevel(4);
                            bean.setMac(object.getString("mac"));
                            bean.setPassword(object.getString("password"));
                            nearbyWifis.add(bean);
                        }
                        adapter.replaceData(nearbyWifis);
                        mRecyclerView.refreshComplete();
                        mRecyclerView.loadMoreComplete();
                    } else if (obj.getInt("status") != 0) {
                        mRecyclerView.refreshComplete();
                        mRecyclerView.loadMoreComplete();
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged here, and the spinners have already been
                    // ended below.
                    e.printStackTrace();
                }

            }

            @Override
            protected void onError() {
                super.onError();
                mRecyclerView.refreshComplete();
                mRecyclerView.loadMoreComplete();
            }
        });

        // This runs as soon as the request is queued, so the same refreshComplete()/loadMoreComplete()
        // pair is called whether or not a callback comes back.
        mRecyclerView.refreshComplete();
        mRecyclerView.loadMoreComplete();


    }

    @Override
    public void onClick(View v) {
        // Only the share button's branch reads login state; the other two buttons open their
        // screens directly.
        switch (v.getId()) {
            case R.id.btn_shareWifi:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Users who are not logged in go to LoginActivity with an empty bundle instead of
                // the share screen.
                if (!App.getInstance().isLoggedIn()) {
                    intent.setClass(getActivity(), LoginActivity.class);
                } else {
                    // wifiName is null only when the state label reads exactly 未连接; otherwise the
                    // text shown in tv_curr_wifi is passed.
                    if (tv_wifi_state.getText().toString().equals("未连接")) {
                        intent.setClass(getActivity(), ShareWifiActivity.class);
                        bundle.putString("wifiName", null);
                    } else {
                        intent.setClass(getActivity(), ShareWifiActivity.class);
                        bundle.putString("wifiName", tv_curr_wifi.getText().toString());
                        intent.putExtras(bundle);
                    }
                }
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btn_LinkWifi:
                // Opens the system Wi-Fi settings screen instead of connecting from inside the
                // app.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.operatorHot:
                startActivity(new Intent(getActivity(), OperatorWifiActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            init();
            tv_curr_wifi.setText(wifiUtil.getCurrentSsid().toString().replace("\"", ""));
            // Same "<unknown ssid>" or empty test as in initView.
            if (("<unknown ssid>").equals(wifiUtil.getCurrentSsid().toString()) || "".equals(wifiUtil.getCurrentSsid().toString()) || wifiUtil.getCurrentSsid().toString() == null) {
                tv_wifi_state.setText("");
                tv_curr_wifi.setText("");
                tvWiFiNot.setText("请点击免费WiFi获取信号");
            } else {
                tv_wifi_state.setText("已连接");
                tvWiFiNot.setText("");
            }
            locationService.start();
        } else {
            locationService.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
        tv_curr_wifi.setText(wifiUtil.getCurrentSsid().toString().replace("\"", ""));
        // Same connected test as the other status refreshes, applied after init() has built the
        // new helper.
        if (("<unknown ssid>").equals(wifiUtil.getCurrentSsid().toString()) || "".equals(wifiUtil.getCurrentSsid().toString()) || wifiUtil.getCurrentSsid().toString() == null) {
            tv_wifi_state.setText("");
            tv_curr_wifi.setText("");
            tvWiFiNot.setText("请点击免费WiFi获取信号");
        } else {
            tv_wifi_state.setText("已连接");
            tvWiFiNot.setText("");
        }
        locationService.start();
    }
}
