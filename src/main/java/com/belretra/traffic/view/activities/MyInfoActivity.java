/*
 * Profile screen where the logged-in user edits their portrait, nickname and gender, and opens
 * password change and phone binding. A portrait picked from the gallery (result 5002) or the
 * camera (result 5001) is cropped by the system crop action into a file under
 * AppConfig.portraitDir (result 5003). The cropped file is then decoded into portraitBitmap for
 * preview, and nothing is sent until save. saveInfo compares the form with currentUser and uploads
 * through updateUserProfile; on success, refreshUserInfo fetches the profile back and stores it
 * through App.saveUser. currentUser is reloaded from App in afterInit, on resume and on save.
 */
package com.belretra.traffic.view.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.FileUtils;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.MediaUtils;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.util.ToastUtils;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;
import com.belretra.traffic.view.custom.ActionSheet;
import com.belretra.traffic.view.custom.CircleImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView portraitView;
    private EditText nicknameEdit;
    private TextView genderText, bindTelText;
    private LinearLayout genderLayout, modifyPwdLayout, nicknameLayout, bindPhoneLayout, contentLayout;
    /**
     * Snapshot of the login user: isInfoModified compares the form against it, and the password
     * row reads its pwd state.
     */
    private User currentUser;
    /**
     * Non-null means a new portrait file is pending and will be uploaded by saveInfo. It is set
     * together with portraitPath and cropUri in buildPortraitUri, and cleared when the first crop
     * is cancelled.
     */
    private File portraitFile;
    private Uri cropUri;
    /**
     * Set only after a crop result is decoded; onActivityResult uses its null state to tell
     * whether any crop has succeeded yet.
     */
    private Bitmap portraitBitmap;
    private String portraitPath;

    /**
     * Asks for a 1:1 crop scaled to 200x200 and written to the file chosen by buildPortraitUri.
     * When external storage is not mounted, that method returns null and the output extra is null.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, buildPortraitUri(uri));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 5003);
    }

    /**
     * Any pending portrait file counts as a change; otherwise the nickname text must match exactly
     * and the gender code must be equal. For example, an unchanged nickname with stored gender 1
     * and form gender 2 returns true.
     */
    private boolean isInfoModified(File portrait, String nickName, int gender) {
        return portrait != null || !nickName.equals(currentUser.getNickName()) || gender != currentUser.getGender();
    }

    @SuppressLint("SimpleDateFormat")
    private Uri buildPortraitUri(Uri uri) {
        String sdcardState = Environment.getExternalStorageState();
        String ext;
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {//如果SD卡已经加载
            // 保存路径
            File portraitDir = new File(AppConfig.portraitDir);
            if (!portraitDir.exists()) {
                Logger.info(className, "Create portrait path:" + AppConfig.portraitDir);
                portraitDir.mkdirs();
            }

            // When the uri cannot be turned into a path directly, the path is looked up through a
            // content query.
            String path = MediaUtils.uriToPath(uri);
            // 照片信息
            if (StringUtils.isEmpty(path)) {
                path = MediaUtils.queryDataPath(this, uri);
            }

            ext = FileUtils.getExtension(path);
            if (StringUtils.isEmpty(ext)) {
                ext = "jpg";
            }

            // 保存头像文件
            App app = App.getInstance();
            // This local shadows the field; the file name uses App's login user at this moment.
            User currentUser = app.getLoginUser();
            String filename = CryptoUtil.md5(currentUser.getUserId()).substring(0, 6) + currentUser.getUserId() + "." + ext;
            portraitPath = AppConfig.portraitDir + File.separator + filename;
            portraitFile = new File(portraitPath);
            cropUri = Uri.fromFile(portraitFile);
            return cropUri;
        } else {
            // Returns null and leaves portraitPath and portraitFile as any earlier crop set them.
            ToastUtils.showToast("无法保存上传的头像，请检查SD卡是否挂载");
            return null;
        }
    }

    private void showGenderDialog() {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitleRes(R.string.cancel)
                .setOtherButtonTitles("男", "女")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onItemClick(ActionSheet actionSheet, int itemIndex) {
                        // Only the label changes here; saveInfo later maps the label text back to
                        // a gender code.
                        switch (itemIndex) {
                            case 0:
                                genderText.setText("男");
                                break;
                            case 1:
                                genderText.setText("女");
                                break;
                        }
                    }
                }).show();
    }


    private void showPortraitDialog() {
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitleRes(R.string.cancel)
                .setOtherButtonTitles(getString(R.string.img_from_album), getString(R.string.img_from_camera))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onItemClick(ActionSheet actionSheet, int itemIndex) {
                        // Index 0 is the album entry and 1 the camera entry, matching the order
                        // passed to setOtherButtonTitles.
                        switch (itemIndex) {
                            case 0:
                                MediaUtils.openGallery(MyInfoActivity.this);
                                break;
                            case 1:
                                MediaUtils.openCamera(MyInfoActivity.this);
                                break;
                        }
                    }
                }).show();
    }

    private void saveInfo() {
        String nickName = nicknameEdit.getText().toString();
        String genderStr = genderText.getText().toString();
        // Gender starts at 1 and becomes 2 only when the label reads the second option, so a label
        // matching neither option is treated as 1.
        int gender = 1;
        if ("男".equals(genderStr)) {
            gender = 1;
        } else if ("女".equals(genderStr)) {
            gender = 2;
        }

        // When nothing differs, no request is made and a snackbar says so.
        if (!isInfoModified(portraitFile, nickName, gender)) {
            Snackbar.make(portraitView, "未修改过信息", Snackbar.LENGTH_LONG).show();
        } else {

            // portraitFile is null here when only the nickname or gender changed, and is passed as
            // it is.
            ApiService.updateUserProfile(portraitFile, nickName, gender, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // update ui
                    Snackbar.make(portraitView, "更新成功", Snackbar.LENGTH_LONG).show();
                    // portraitBitmap is null when no crop has succeeded on this screen, so the
                    // view keeps its current image.
                    if (portraitBitmap != null) {
                        portraitView.setImageBitmap(portraitBitmap);
                    }
                    // refresh user info saved into disk
                    refreshUserInfo();
                }

                @Override
                protected void onError() {
                    Snackbar.make(portraitView, errorMsg, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onStart() {
                    showLoading("正在更新，请稍等");
                }

                @Override
                public void onFinish() {
                    dismissLoading();
                }
            });
        }
    }

    /**
     * Reads the first element of "data" into a new User, replaces the stored login user with it,
     * and then sends message 1008 through ReLoginDialog.
     */
    private void refreshUserInfo() {
        ApiService.getUserInfo(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Fields are read one after another and saveUser is called last, so a missing
                    // key throws before anything is saved and leaves the stored user unchanged.
                    JSONObject obj = response.getJSONArray("data").getJSONObject(0);
                    User user = new User();
                    user.setUserId(obj.getString("user_id"));
                    user.setUserAccount(obj.getString("username"));
                    user.setNickName(obj.getString("nickname"));
                    user.setPortrait(obj.getString("avatar"));
                    user.setGender(obj.getInt("gender"));
                    user.setFlow(obj.getString("flow"));
                    user.setPwdState(obj.getInt("pwd_state"));
                    App.getInstance().saveUser(user);
                    ReLoginDialog.sendEmptyMessage(1008);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError() {
                dismissLoading();
                showToast(errorMsg);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_info;
    }

    @Override
    protected void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("个人信息设置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        portraitView = findView(R.id.iv_portrait);
        portraitView.setOnClickListener(this);

        nicknameEdit = findView(R.id.et_nickname);
        genderText = findView(R.id.tv_gender);

        genderLayout = findView(R.id.ll_gender);
        genderLayout.setOnClickListener(this);

        modifyPwdLayout = findView(R.id.ll_modify_pwd);
        modifyPwdLayout.setOnClickListener(this);

        nicknameLayout = findView(R.id.ll_nackName);
        nicknameLayout.setOnClickListener(this);

        contentLayout = findView(R.id.ll_content);
        contentLayout.setOnClickListener(this);

        bindPhoneLayout = findView(R.id.ll_bind_phone);
        bindTelText = findView(R.id.tv_bind_tel);

        Button save = findView(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到登录界面
                currentUser = App.getInstance().getLoginUser();
                if (App.getToken() != null) {
                    saveInfo();
                } else {
                    startActivity(new Intent(MyInfoActivity.this, LoginActivity.class));
                }

            }
        });
    }

    @Override
    protected void afterInit() {
        // Fills the form from the stored login user; nothing is filled when no user is stored.
        currentUser = App.getInstance().getLoginUser();
        if (null != currentUser) {
            User user = App.getInstance().getLoginUser();
            String filename = CryptoUtil.md5(user.getUserId()).substring(0, 6) + user.getUserId() + ".jpg";
            String portraitFilePath = AppConfig.portraitDir + File.separator + filename;
            String imgUrl = currentUser.getPortrait();
            if (!"".equals(imgUrl) && imgUrl != null) {
                // Glide is told to skip both its disk and memory caches, so every load goes back
                // to the source URL.
                Glide.with(context).load(user.getPortrait())
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .dontAnimate()
                        .into(portraitView);
            } else {
                // A null or empty portrait URL falls back to the bundled avatar.
                portraitView.setImageResource(R.mipmap.mini_avatar);
            }

            // 昵称、性别
            if ("".equals(currentUser.getNickName())) {
                nicknameEdit.setText(currentUser.getUserAccount());
            } else {
                nicknameEdit.setText(currentUser.getNickName());
            }
            // Any gender code other than 1 shows the second label.
            if (currentUser.getGender() == 1) {
                genderText.setText("男");
            } else {
                genderText.setText("女");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The picked image's uri arrives in data; a cancel skips cropping.
            case 5002:
                if (resultCode != RESULT_CANCELED) {
                    cropImage(data.getData());
                }
                break;
            // The image is expected at MediaUtils.pendingPhotoUri rather than in data; on cancel,
            // that uri is deleted.
            case 5001:
                if (resultCode == RESULT_CANCELED) {
                    // 用户取消拍照时删除预先创建的uri
                    MediaUtils.deletePhotoUri(this, MediaUtils.pendingPhotoUri);
                } else {
                    cropImage(MediaUtils.pendingPhotoUri);
                }
                break;
            case 5003:
                // A crop cancelled before any other on this screen leaves no portrait chosen, even
                // when an old file sits at the path. After an earlier crop the path holds that one.
                if (resultCode == RESULT_CANCELED && portraitBitmap == null) {
                    portraitPath = null;
                    portraitFile = null;
                }
                // Checks the path first: portraitPath and portraitFile are set together in
                // buildPortraitUri, so an empty path means portraitFile may be null. Past the
                // first cancel above, only the file's existence decides.
                if (StringUtils.isEmpty(portraitPath) || !portraitFile.exists()) {
                    ToastUtils.showToast("图像不存在");
                    return;
                }
                // Decoded with the same 200x200 bounds the crop was asked to produce.
                portraitBitmap = MediaUtils.decodeScaledFile(portraitPath, 200, 200);
                portraitView.setImageBitmap(portraitBitmap);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The content, nickname and portrait rows send a logged-out user to login. When logged
            // in, the content and nickname rows do nothing, and the portrait row opens the source
            // picker.
            case R.id.ll_content:
                if (!App.getInstance().isLoggedIn()) {
                    openActivity(LoginActivity.class);
                }
                break;
            case R.id.iv_portrait:
                if (!App.getInstance().isLoggedIn()) {
                    openActivity(LoginActivity.class);
                } else {
                    showPortraitDialog();
                }
                break;
            case R.id.ll_nackName:
                if (!App.getInstance().isLoggedIn()) {
                    openActivity(LoginActivity.class);
                }
                break;
            case R.id.ll_gender:
                if (!App.getInstance().isLoggedIn()) {
                    openActivity(LoginActivity.class);
                } else {
                    showGenderDialog();
                }
                break;
            case R.id.ll_modify_pwd:
                // Uses the token rather than isLoggedIn; password change opens only when the
                // stored pwd state is 1.
                if (App.getToken() != null) {
                    if (currentUser.getPwdState() == 1) {
                        openActivity(ModifyPasswordActivity.class);
                    } else {
                        ToastUtils.showToast("密码未设置无需修改密码");
                    }
                } else {
                    openActivity(LoginActivity.class);
                }

                break;
            // This row only has a listener when onResume found no account to show.
            case R.id.ll_bind_phone:
                if (App.getToken() != null) {
                    openActivity(BindTelActivity.class);
                } else {
                    openActivity(LoginActivity.class);
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        // On returning while logged out, the nickname field is hidden and the portrait is reset to
        // the default avatar.
        super.onRestart();
        if (!App.getInstance().isLoggedIn()) {
            nicknameEdit.setVisibility(View.GONE);
            portraitView.setImageResource(R.mipmap.mini_avatar);
        } else {
            nicknameEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentUser = App.getInstance().getLoginUser();
        // When an account is present it is shown and the row's listener is removed, so binding
        // cannot be opened again. Otherwise the row shows the unbound text and gets this activity
        // as its listener.
        if (currentUser.getUserAccount() != null && !"".equals(currentUser.getUserAccount())) {
            bindTelText.setText(currentUser.getUserAccount());
            bindPhoneLayout.setOnClickListener(null);
        } else {
            bindTelText.setText("未绑定");
            bindPhoneLayout.setOnClickListener(this);
        }
    }
}
