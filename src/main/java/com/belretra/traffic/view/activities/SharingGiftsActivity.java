/*
 * Shows the invite-friends screen and its share action. In afterInit it sends two separate
 * requests: one for the share snapshot, one for the rules text and picture. The snapshot callback
 * writes the four share fields from the first element of its data array. The share button reads
 * those fields, so a tap does nothing useful until that callback has set shareHtmlUrl. The rules
 * callback fills operatorView and loads ruleImage. The two requests write to different fields and
 * views, so they may finish in either order.
 */
package com.belretra.traffic.view.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.image.net.http.RequestError;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingGiftsActivity extends BaseActivity {
    private String resultCode = "";
    private User user;
    /**
     * These four hold the share payload. They are written together in onSuccess and stay null
     * until a status-0 snapshot arrives.
     */
    private String shareTitle = null;
    private String shareContent = null;
    /**
     * This holds a relative image path. It becomes a full address only at share time, when
     * AppConfig.ossUrl is put in front: for example ossUrl plus "a.png".
     */
    private String shareImageUrl = null;
    private String shareHtmlUrl = null;
    private ImageView ruleImage;
    private TextView operatorView;
    private Button shareButton;
    /**
     * This holds the relative path of the rule picture as returned by the rules request. The full
     * address is built when it is loaded.
     */
    String imageUrl = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sharing_gifts;
    }

    @Override
    protected void initData() {
        // Caches the logged-in user once, when the activity's data is initialised.
        user = App.getInstance().getLoginUser();
    }

    @Override
    protected void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("邀请好友");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon finishes this activity outright, with no check of a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        operatorView = (TextView)findViewById(R.id.tv_operator);
        ruleImage = (ImageView)findViewById(R.id.img_rule);
        shareButton = findView(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share SDK is initialised on each tap, right before showShare uses it. Until
                // the snapshot request succeeds the four share fields are still null, so there is
                // nothing to share yet.
                if (shareHtmlUrl == null) {
                    ToastUtils.showToast("分享内容获取失败，请稍后再试");
                    return;
                }
                ShareSDK.initSDK(SharingGiftsActivity.this);
                AppConfig.getInstance(context).showShare(SharingGiftsActivity.this,shareTitle,shareContent,shareHtmlUrl,AppConfig.ossUrl+shareImageUrl);
            }
        });

    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // The three pass-through overrides below only delegate to ApiCallback, so its default
        // handling applies. The parsed reply is handled in onSuccess.
        ApiService.getShareSnapshot(new ApiCallback(){
            @Override
            public void onFailure(int code, String errorMessage) {
                super.onFailure(code, errorMessage);
            }

            @Override
            public void onException(RequestError exception) {
                super.onException(exception);
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
            }

            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // Only status 0 fills the share fields. Any other status leaves them as they
                    // were, and a parse error is printed and told.
                    if (status == 0) {
                        // Only element 0 is read. An empty array or a missing key throws
                        // JSONException, which reaches the catch below.
                        JSONArray content = response.getJSONArray("data");
                        shareTitle = content.getJSONObject(0).getString("title");
                        shareContent = content.getJSONObject(0).getString("content");
                        shareImageUrl = content.getJSONObject(0).getString("img_url");
                        // html_url is read last. If an earlier key fails, shareHtmlUrl keeps its
                        // previous value, so on a first load it stays null and the button keeps
                        // refusing. A non-null shareHtmlUrl means all four fields were read in
                        // some pass.
                        shareHtmlUrl = content.getJSONObject(0).getString("html_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast("分享内容获取失败，请稍后再试");
                }
            }

            @Override
            protected void onError() {
                super.onError();
                if ("0000".equals(resultCode)) {
                    ToastUtils.showToast(operatorView);
                }
            }
        });
        // Unlike the snapshot request, this one parses the raw response string itself in
        // onResponse.
        ApiService.getRules(3, new ApiCallback() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onException(RequestError exception) {
                super.onException(exception);
            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int status = jobj.getInt("status");
                    if (status == 0) {
                        // data is fetched with getString and then parsed again. This works whether
                        // the server sends a real JSON array or a string holding array text.
                        JSONArray content = new JSONArray(jobj.getString("data"));
                        // Turns each literal backslash-n pair in the text into two real newlines.
                        // For example, "a", backslash, "n", "b" becomes "a", a blank line, then
                        // "b".
                        String ruleText = content.getJSONObject(0).getString("content").replace("\\n","\n\n");

                        operatorView.setText(ruleText);
                        imageUrl = content.getJSONObject(0).getString("img_url");
                        // def_gifts is passed in both drawable slots of the loader.
                        ImageLoader.loadImageResized(context, ruleImage, AppConfig.ossUrl+imageUrl, R.drawable.def_gifts, R.drawable.def_gifts);
                    }
                } catch (JSONException e) {
                    // A parse error is only printed. The rule text and picture keep whatever the
                    // layout shows by default.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                super.onError();
            }
        });
    }
}
