/*
 * Checks a Wi-Fi password by joining the network, then shares the name, BSSID and password with
 * the server together with the phone's coordinates. onStart registers a location listener that
 * keeps latitude and longitude current. A share click starts location, reads the fields and calls
 * connectWifi, whose worker thread connects, waits for connectivity and posts message 2 to
 * handler. The handler re-enables the button and, on success, calls shareWifi, which sends the
 * request only once coordinates are known and closes the screen after a successful reply;
 * afterInit loads an ad image and onStop stops location.
 */
package com.belretra.traffic.view.activities;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.Poi;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.services.LocationHelper;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.NetworkUtils;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.util.WifiHelper;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.ClearableEditText;
import com.image.net.http.RequestError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareWifiActivity extends BaseActivity {

    /**
     * The button is disabled while a check runs and is re-enabled on each outcome: empty name,
     * unsupported API level, or message 2.
     */
    private AutoCompleteTextView wifiNameInput;
    private ClearableEditText passwordInput;
    private ImageView adImage;
    private Button shareButton;

    /**
     * Built, enabled and set scanning in initView; connectWifi and shareWifi use it for the
     * connection and the BSSID.
     */
    private WifiHelper wifiConnector = null;

    private LocationHelper locationService;

    /**
     * Both stay 0.0 until the location listener accepts a result, and shareWifi refuses to share
     * while both are still 0.0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Taken from the input fields at click time with double quotes removed; shareWifi sends these
     * values.
     */
    private String ssid;
    private String password;

    /**
     * WIFI接入验证 代码
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    shareButton.setEnabled(true);
                    dismissLoading();
                    // obj is unboxed: true goes on to shareWifi, false shows a wrong-password
                    // toast.
                    if ((boolean) msg.obj) {
                        shareWifi();
                    } else {
                        Toast.makeText(ShareWifiActivity.this,
                                "WIFI密码不对，请核对后再分享", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private void loadAdData() {
        // The board id goes as a string. The first entry's img_url is joined to AppConfig.ossUrl
        // to form the image address.
        ApiService.getAdvertBoard("14", new ApiCallback() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
                ToastUtils.showToast(getString(R.string.network_error));
            }

            @Override
            protected void onSuccess(JSONObject json) {
                super.onSuccess(json);
                // A screen closed before the answer came starts no image load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                try {
                    JSONObject data = json.getJSONArray("data").getJSONObject(0);
                    String adUrl =  AppConfig.ossUrl + data.getString("img_url");
                    ImageLoader.loadImageResized(context, adImage, adUrl, R.drawable.def_gifts, R.drawable.def_gifts);
                } catch (JSONException e) {
                    // A malformed or empty data array only logs, and the ad view keeps whatever it
                    // showed.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
                ToastUtils.showToast( getString(R.string.network_error));
            }
        });
    }

    private void connectWifi() {
        // Build.VERSION.SDK is the API level as a string. Only below API 23 (M) is the network
        // joined; from 23 up the check fails at once with the button re-enabled and a Wi-Fi module
        // error toast.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.M) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // connect runs on the worker thread with the SSID and the password field text
                    // stripped of double quotes.
                    final boolean success = wifiConnector.connect(ssid,
                            passwordInput.getText().toString().replace("\"", ""));
                    // The check starts 2.5 s after connect returns and stays on this worker
                    // thread, so its waits never hold up the screen.
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // This Runnable is invoked with run(), not posted, so it executes on the same
                    // worker thread right after the wait.
                    new Runnable() {
                        public void run() {
                            Message m = Message.obtain();
                            m.what = 2;
                            m.obj = success;
                            // On success the message waits for connectivity: up to six checks 2 s
                            // apart, sent at the first check that finds a network. If every check
                            // fails it is sent at i == 5 anyway, still with obj true, so what is
                            // reported is the connect result, not network availability. Worst case
                            // it goes out 2.5 + 5 × 2 = 12.5 s after connect returns.
                            if (success) {
                                for (int i = 0; i < 6; i++) {
                                    if (NetworkUtils.isNetworkAvailable(context)) {
                                        handler.sendMessage(m);
                                        break;
                                    } else {
                                        if (i == 5) handler.sendMessage(m);
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // A failed connect is reported right after the 2.5 s wait.
                                handler.sendMessage(m);
                            }
                        }
                    }.run();
                }
            }).start();
        } else {
            // This path runs on the main thread, straight from the click handler, so it can touch
            // views directly.
            dismissLoading();
            shareButton.setEnabled(true);
            Toast.makeText(ShareWifiActivity.this, "连接失败,WiFi模块异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_wifi;
    }

    @Override
    protected void initView() {

        /**
         * Toolbar
         */
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("分享WiFi");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取WifiHelper实例
        wifiConnector = new WifiHelper(ReLoginDialog.context);
        wifiConnector.enable();
        wifiConnector.scan();

        wifiNameInput = findViewById(R.id.actv_wifiName);
        adImage = findView(R.id.iv_share_ad);
        // The launching intent must carry extras; wifiName prefills the network name field.
        Bundle bundle = getIntent().getExtras();
        wifiNameInput.setText(bundle.getString("wifiName"));
        passwordInput = findViewById(R.id.tv_password);
        // With a prefilled name, focus goes straight to the password.
        if (!"".equals(wifiNameInput.getText().toString())) {
            passwordInput.requestFocus();
        }
        shareButton = findViewById(R.id.btn_shareWifi);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location starts on every click, before the name is checked, so coordinates can
                // arrive while the connect check runs; an empty name leaves location running until
                // onStop or a successful share.
                showLoading("正在验证WiFi，请稍后！");
                locationService.start();
                //密码
                password = passwordInput.getText().toString().replace("\"", "");
                //获取SSID
                ssid = wifiNameInput.getText().toString().replace("\"", "");
                //按于失效,防止二次点击
                shareButton.setEnabled(false);
                //未输入账号
                if (StringUtils.isEmpty(wifiNameInput.getText().toString())) {
                    // The emptiness test uses the raw field text, so a name made only of double
                    // quotes passes it while ssid is empty.
                    ToastUtils.showToast("请输入账号");
                    shareButton.setEnabled(true);
                    dismissLoading();
                } else {  //连接当前WIFI热点
                    // The button stays disabled and loading stays shown until handler receives
                    // message 2 or connectWifi fails at once.
                    connectWifi();
                }
            }
        });
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        loadAdData();
    }

    protected void shareWifi() {
        // App.getLocation must return non-null, but the coordinates sent are the latitude and
        // longitude fields set by the listener. Example: with no accepted listener result both are
        // 0.0, so sharing is refused with a location-failure toast even when App.getLocation
        // returns a value.
        final Location location = App.getLocation(context);
        final String bssid = wifiConnector.getBssid();
        if (location != null && (latitude != 0.0 || longitude != 0.0)) {
            // Coordinates go as strings by concatenation, for example 39.9 + "" giving "39.9".
            ApiService.shareWifi(ssid, wifiConnector.getBssid(), password, latitude + "", longitude + "", 1, new ApiCallback() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onResult(RequestError result) {
                    super.onResult(result);
                }

                @Override
                public void onResponse(String response) {
                    super.onResponse(response);
                    try {
                        JSONObject res = new JSONObject(response);
                        // Status 0 counts as success: data is a string holding a JSON array, and
                        // the first element's flow amount is shown in a large centred toast.
                        if (res.getInt("status") == 0) {
                            JSONArray array = new JSONArray(res.getString("data"));
                            JSONObject data = array.getJSONObject(0);
                            String flow = data.getString("flow");
                            Toast toast = Toast.makeText(ShareWifiActivity.this, "分享成功，您获赠" + flow + "M免费流量!", Toast.LENGTH_LONG);
                            // The casts assume the toast's own view is a LinearLayout whose first
                            // child is the TextView, whose text is then set to size 20.
                            LinearLayout toastView = (LinearLayout) toast.getView();
                            TextView textView = (TextView) toastView.getChildAt(0);
                            textView.setTextSize(20);       //设置文字大小
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // The screen closes 3500 ms later through handler, after the toast has
                            // shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 3500);
                            // Location stops only on a successful share; every other outcome
                            // leaves it running until onStop.
                            locationService.stop();
                        } else if (res.getInt("status") != 0) {
                            // Any non-zero status gives a generic send-failed toast, and the
                            // screen stays open.
                            Toast.makeText(ShareWifiActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onError() {
                    super.onError();
                    ToastUtils.showToast(errorMsg);

                }
            });
        } else {

            // Refused before any request: shown when App.getLocation returns null or both
            // coordinates are still 0.0.
            Toast.makeText(ShareWifiActivity.this, "手机定位获取不成功,分享失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        // The location helper is fetched and the listener registered on every start. The share
        // click calls locationService.start(), so this must run before any click.
        super.onStart();
        // -----------location config ------------
        locationService = App.getInstance().locationService;
        //注册listener
        locationService.registerListener(locationListener);
    }

    /*****
     * 定位结果回调
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

        @Override
        public void onConnectHotSpotMessage(String text, int number) {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Returns early for null, or for a result whose getLocType() is 167. The coordinates from the
            // last accepted result are kept.
            if (location == null || location.getLocType() == 167) {
                return;
            }
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nlocType : ");// 定位类型
            sb.append(location.getLocType());
            sb.append("\nlocType description : ");// *****对应的定位类型说明*****
            sb.append(location.getLocTypeDescription());
            sb.append("\nlatitude : ");// 纬度
            // Each accepted result overwrites latitude and longitude; these are the values
            // shareWifi checks and sends.
            latitude = location.getLatitude();
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");// 经度
            longitude = location.getLongitude();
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
            sb.append("\nlocationdescribe: ");// 位置语义化信息
            sb.append(location.getLocationDescribe());
            sb.append("\nPoi: ");// POI信息
            if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                for (int i = 0; i < location.getPoiList().size(); i++) {
                    Poi poi = location.getPoiList().get(i);
                    sb.append(poi.getName() + ";");
                }
            }
            // Extra text depends on the location type: speed, satellites, altitude and GPS status
            // for 61, and altitude and operator for 161.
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
                sb.append("\noperationers : ");// 运营商信息
                sb.append(location.getOperators());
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
        }
    };

    /**
     * Location stops whenever the screen leaves view. onStart fetches the helper and registers the
     * listener again on return, but location restarts only with the next share click.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 停止定位
        locationService.stop();
    }
}
