/*
 * Binds this box to a KTV store and room, then moves on to the QR code screen. When started with
 * INTENT_IS_GOING_TO_DESTROY set, it first wipes the default SharedPreferences and asks the server
 * to unbind this device. It then tries an automatic bind. The GetHomeStoreTask result is fed
 * through onActivityResult as if SearchKtvListActivity had returned it, and a programmatic click
 * on the bind button runs the same room-number check and initBind as a manual bind. If the lookup
 * fails, the manual search-and-type controls come back.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.application.AppUpdateController;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.ktvbox.task.BindTask;
import com.calsavex.mystyle.ktvbox.task.GetHomeStoreTask;
import com.calsavex.mystyle.ktvbox.task.UnBindTask;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;

import java.util.Arrays;
import java.util.List;

public final class BindActivity extends FenteriaActivity implements
        View.OnClickListener, View.OnKeyListener {
    private TextView searchKtvList;// 搜索KTV
    private TextView appVersionInBound;// 显示app版本号
    private EditText ktvRoomNo;
    private View bindKtv;
    /**
     * Set once in initData; initBind starts no BindTask while this or ktvInfo is null.
     */
    private String mDeviceId;
    /**
     * The chosen store, from the search screen or the home-store lookup; only onActivityResult
     * assigns it, and initBind reads its uid for the request.
     */
    private KtvInfo ktvInfo;
    /**
     * Boolean extra; when true, checkUnBindTask clears local settings and unbinds this device.
     * ProduceQRCodeActivity sets it when the user asks to rebind.
     */
    public static final String INTENT_IS_GOING_TO_DESTROY = "isGoingToDestroy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mystylektvbox_bound);
        findViewById();
        setListener();
        initData();
        initView();

        // The clear runs here, before the automatic bind below starts, so values written by a new
        // bind are not wiped by it.
        checkUnBindTask();

        checkIs4Family();

        //3 添加应用更新的代码
        AppUpdateController.checkUpdate(this);

    }

    /**
     * 中小家机型，直接跳过搜索KTV绑定直接绑定自己
     */
    private void checkIs4Family() {
        // While the home-store lookup runs, the manual controls are hidden and search clicks are
        // ignored; only onTaskFailed restores them.
        bindKtv.setVisibility(View.GONE);
        ktvRoomNo.setVisibility(View.GONE);
        searchKtvList.setOnClickListener(null);
        GetHomeStoreTask task = new GetHomeStoreTask(this,null, new OnTaskCompleteListener<KtvInfo>() {
            @Override
            public void onTaskComplete(KtvInfo result) {
                // Reuses the search-result path with the same request code and RESULT_OK, so
                // ktvInfo is set and the store name fills the search label.
                onActivityResult(Constants.ACTIVITY_REQUEST_CODE, RESULT_OK, new Intent().putExtra("ktvInfo",result));
                // callOnClick fires onClick even though the button is GONE, so the room-number
                // check and initBind run with the hidden room field's current text.
                bindKtv.callOnClick();
            }

            // Failure brings the manual bind controls back; cancel does nothing.
            @Override
            public void onTaskFailed(String message, int taskId) {
                bindKtv.setVisibility(View.VISIBLE);
                ktvRoomNo.setVisibility(View.VISIBLE);
                searchKtvList.setOnClickListener(BindActivity.this);
            }

            @Override
            public void onTaskLoadMoreComplete(KtvInfo result) {

            }

            @Override
            public void onTaskCancel() {

            }
        });
        task.start();
    }

    private void checkUnBindTask() {
        // Defaults to false, so a normal launch skips both the clear and the unbind.
        if (getIntent().getBooleanExtra(INTENT_IS_GOING_TO_DESTROY, false)) {
            // 清除本地信息
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // clear() drops every key in the default preferences, including the device id, store,
            // room and IM credentials that updateStoreRoomInfo writes.
            sharedPreferences.edit().clear().apply();
            UnBindTask.DeviceId data = new UnBindTask.DeviceId(MApplication.getDeviceId_2());
            UnBindTask task = new UnBindTask(this, data, new OnTaskCompleteListener<Boolean>() {

                @Override
                public void onTaskCancel() {
                }

                @Override
                public void onTaskComplete(Boolean result) {
                    // Only an explicit false result raises a toast; failure and cancel are silent,
                    // and the local data stays cleared either way.
                    if (!result) {
                        ToastUtil.showErrorToast("解绑失败!");
                    }
                }

                @Override
                public void onTaskFailed(String message, int type) {
                }

                @Override
                public void onTaskLoadMoreComplete(Boolean result) {
                }
            });
            task.start();
        }
    }

    /**
     * 触发绑定逻辑
     */
    private void initBind() {
        final String roomNo = ktvRoomNo.getText().toString().trim();
        // The room name is the search label text, which onActivityResult sets to the store name.
        final String roomName = searchKtvList.getText().toString();

        // Both must be set before a BindTask is sent. Otherwise the branches below only report an
        // empty store label or room field, and nothing is shown if neither is empty.
        if (mDeviceId != null && ktvInfo != null) {
            BindTask.BindRequest data = new BindTask.BindRequest(mDeviceId, ktvInfo.getUid(), roomNo, roomName);
            BindTask bindTask = new BindTask(this, data, new OnTaskCompleteListener<XmppAccount>() {
                @Override
                public void onTaskCancel() {
                }

                @Override
                public void onTaskComplete(XmppAccount xmppAccount) {
                    // A null account is reported as a save failure, and the user stays on this
                    // screen to try again.
                    if (ktvInfo != null && xmppAccount != null) {
                        // Credentials and room details are written before imLogin is called and
                        // before ProduceQRCodeActivity starts.
                        updateStoreRoomInfo(xmppAccount, roomName, roomNo);

                        //3 登陆IM消息服务器
                        MApplication.getInstance().imLogin();

                        //播动效动画
                        setIsStarting(false);
                        setHasFinishAnimation(true);
                        //生成二维码
                        Intent intent = new Intent(BindActivity.this, ProduceQRCodeActivity.class);
                        startActivity(intent);
                        // finish removes this screen, so Back from the QR code screen does not
                        // return to binding.
                        finish();
                        Log.i("TAG", "绑定成功");
                    } else {

                        ToastUtil.showErrorToast("保存绑定信息失败,请重新绑定");
                        Log.i("TAG", "保存绑定信息失败");
                    }


                }

                @Override
                public void onTaskFailed(String message, int type) {
                }

                @Override
                public void onTaskLoadMoreComplete(XmppAccount result) {
                }
            });
            bindTask.start();
        } else if (TextUtils.isEmpty(searchKtvList.getText().toString().trim())) {
            ToastUtil.showErrorToast("请先选择KTV");
        } else if (TextUtils.isEmpty(ktvRoomNo.getText().toString().trim())) {
            ToastUtil.showErrorToast("请输入房间号");
        }
    }

    /**
     * All seven values go into one editor and are committed together by apply(), which writes to
     * disk in the background.
     */
    private void updateStoreRoomInfo(XmppAccount xmppAccount, String roomName, String roomNo) {
        //deviceId 存到SharedPreference
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("deviceId", mDeviceId)
                .putString("storeId", ktvInfo.getUid())
                .putString("roomNo", roomNo)
                .putString("roomName", roomName)
                .putString("userAccount", xmppAccount.getUserAccount())
                .putString("password", xmppAccount.getPassword())
                .putString("uid", xmppAccount.getUid())
                .apply();

        // Also stores the room number under the key named by the wifi_ap_name string resource.
        PreferencesUtil.writeString(getString(R.string.wifi_ap_name), roomNo);
    }

    private void initData() {
        mDeviceId = MApplication.getDeviceId_2();
        Log.i("TAG", "mDeviceId--->" + mDeviceId);
    }

    // 设置版本号
    protected void initView() {
        // Clearing first makes append produce exactly "v" + VERSION + " build" + VERSION_CODE,
        // e.g. "v1.2 build12" for 1.2 and 12.
        appVersionInBound.setText(null);
        appVersionInBound.append("v" + MApplication.VERSION + " build"
                + MApplication.VERSION_CODE);
        ktvRoomNo.requestFocus();
    }

    /**
     * No-argument helper that caches the views; it must run after setContentView and before
     * setListener, which dereferences these fields.
     */
    protected void findViewById() {
        bindKtv = findViewById(R.id.bt_bindKtv);
        searchKtvList = (TextView) findViewById(R.id.tv_searchKtvList);
        ktvRoomNo = (EditText) findViewById(R.id.et_ktvRoomNo);
        appVersionInBound = (TextView) findViewById(R.id.tv_appVersionInBound);

    }

    // 按钮点击相应事件
    private void setListener() {
        bindKtv.setOnClickListener(this);
        searchKtvList.setOnClickListener(this);
        // The setting button is not cached because only its listener is needed.
        findViewById(R.id.bt_setting).setOnClickListener(this);
        ktvRoomNo.setOnKeyListener(this);
    }

    /**
     * On key-up of D-pad center or Enter in the room field, requestFocusFromTouch enters touch
     * mode and refocuses the field; returning false still lets the EditText handle the key.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        switch (v.getId()) {
            case R.id.et_ktvRoomNo://特别处理一下
                switch (event.getAction()) {
                    case KeyEvent.ACTION_UP:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                v.requestFocusFromTouch();
                                break;
                        }
                        break;
                }
                break;
        }

        return false;
    }

    // 按钮点击相应方法
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_searchKtvList:// 搜索KTV 点击事件
                Intent searchIntent = new Intent(this, SearchKtvListActivity.class);
                startActivityForResult(searchIntent, Constants.ACTIVITY_REQUEST_CODE);
                break;
            case R.id.bt_setting:// 设置 点击事件
                startActivity(new Intent(this, BoxSettingActivity.class));
                break;
            case R.id.bt_bindKtv:// 绑定ktv 点击事件
                // A rejected number marks the field with an error and skips initBind entirely.
                if (!checkRoomNumber(ktvRoomNo.getText().toString().trim())) {
                    ktvRoomNo.setError("房间号非法");
                    break;
                }
                // 验证成功后绑定
                initBind();
                break;
        }
    }

    /**
     * 检查输入的房间号是否合法
     *
     * @param text
     * @return false 房间号非法
     */
    private boolean checkRoomNumber(String text) {
            // Matching is whole-string equality, so a listed entry "x" rejects exactly "x", not
            // text that merely contains it.
            List<String> sp = Arrays.asList(getResources().getStringArray(R.array.room_number_forbidden_character));
        for (String s : sp) {
            if (TextUtils.equals(s, text)) {
                return false;
            }
        }

        // Empty text passes unless the array holds an empty string; initBind then reports the
        // empty field.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, such as a cancelled search, leave ktvInfo and the label unchanged.
        if (resultCode == RESULT_OK
                && requestCode == Constants.ACTIVITY_REQUEST_CODE) {
            ktvInfo = (KtvInfo) data.getSerializableExtra("ktvInfo");
            searchKtvList.setText(ktvInfo.getName());

        }
    }


}
