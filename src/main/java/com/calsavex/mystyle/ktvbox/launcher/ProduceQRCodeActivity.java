/*
 * Shows the bound KTV name and counts down seven seconds before opening MainActivity. The
 * countdown starts in initData and is cancelled and hidden in onPause. onResume restarts it only
 * if onPause hid it. Any button click stops it and makes it INVISIBLE, so it is not restarted
 * after that. MainActivity is opened for result, and each RESULT_OK reopens it one second later.
 * Rebinding sends the user back to BindActivity with INTENT_IS_GOING_TO_DESTROY set.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.application.AppUpdateController;
import com.calsavex.mystyle.bean.StoreRoomInfo;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.service.XmppService;
import com.obtazo.library.util.MainHandlerUtil;

/**
 * 扫码绑定
 */
public final class ProduceQRCodeActivity extends FenteriaActivity implements
        View.OnClickListener {

    private final static String TAG = "ProduceQRCodeActivity";
    private TextView timeCountView;// 倒计时 TextView
    private TextView ktvName;// KTV名称
    private TextView ktvRoomNo;// 房间号
    /**
     * Created once in initData: 7000 ms in total, ticking every 1000 ms.
     */
    private TimeCount timeCount;// 倒计时 Count
    private Button removeBind;// 重新绑定
    private String roomName;// 房间名称
    private String roomNo;

    /**
     * 主界面跳转请求码
     */
    public static final int REQUEST_CODE_MAIN_ACTIVITY = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mystylektvbox_boxinfo_affirm);
        findViewById();
        setListener();
        initData();

        //3 添加应用程序更新代码
        AppUpdateController.checkUpdate(this);
        checkIs4Family();
    }

    /**
     * 中小家机型部分控件不显示
     */
    private void checkIs4Family() {
        // Hides the rebind button and room number and drops the rebind listener, leaving the
        // setting button as the only click listener set here.
        removeBind.setVisibility(View.GONE);
        ktvRoomNo.setVisibility(View.GONE);
        removeBind.setOnClickListener(null);
    }

    private void initData() {
        // Room details come from Constants.getCurrentStoreRoomInfo(), not from the launching
        // intent.
        StoreRoomInfo roomInfo = Constants.getCurrentStoreRoomInfo();
        roomName = roomInfo.getRoomName();
        roomNo = roomInfo.getRoomNo();
        // initView must follow the two assignments, or the views would read "房间号：null" and an
        // empty name.
        initView();
        // findViewById has already assigned timeCountView, which TimeCount reads.
        timeCount = new TimeCount(7000, 1000, timeCountView);
        timeCount.start();
    }

    // 初始化 赋值
    protected void initView() {
        ktvRoomNo.setText("房间号：" + roomNo);
        ktvName.setText(roomName);
    }

    protected void loadViewLayout() {
    }

    protected void findViewById() {
        removeBind = (Button) findViewById(R.id.bt_removeBind);
        // The result is discarded; setListener looks the button up again.
        findViewById(R.id.bt_setting);
        timeCountView = (TextView) findViewById(R.id.tv_timeCount);
        ktvName = (TextView) findViewById(R.id.tv_ktvName);
        ktvRoomNo = (TextView) findViewById(R.id.tv_ktvRoomNo);

    }

    private void setListener() {
        removeBind.setOnClickListener(this);
        findViewById(R.id.bt_setting).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Making the view INVISIBLE rather than GONE keeps onResume from restarting the countdown
        // after, for example, a visit to settings.
        timeCount.cancel();
        timeCountView.setVisibility(View.INVISIBLE);
        switch (v.getId()) {
            case R.id.bt_setting:// 设置
                startActivity(new Intent(this, BoxSettingActivity.class));
                break;
            case R.id.bt_removeBind:// 重新绑定
                new AlertDialog.Builder(this)
                        .setTitle("重新绑定")
                        .setMessage("确认需要重新绑定？")
                        .setCancelable(false)
                        .setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        unBindKtvRoom();
                                    }
                                })
                        .setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Calling onFinish directly skips the rest of the
                                        // countdown and opens MainActivity at once; the timer was
                                        // already cancelled above.
                                        timeCount.onFinish();
                                    }
                                }).show();

                break;
        }
    }

    /**
     * 解绑KTV 房间
     */
    private void unBindKtvRoom() {
        // Tells XmppService the network is gone through the isNetAvailable extra set to false
        // before leaving.
        Intent netStatusIntent = new Intent(this, XmppService.class);
        netStatusIntent.putExtra("isNetAvailable", false);
        startService(netStatusIntent);//通知XMPP服务网络断开

        Intent intent = new Intent(this, BindActivity.class);
        // BindActivity clears stored settings and unbinds on the server when it sees this flag;
        // finish then removes this screen.
        intent.putExtra(BindActivity.INTENT_IS_GOING_TO_DESTROY, true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only GONE, which onPause sets, triggers a restart, and start() begins a fresh full seven
        // seconds. On the first resume after onCreate the view is still visible, so the timer from
        // initData keeps running.
        if (timeCountView.getVisibility() == View.GONE) {
            timeCount.start();
            timeCountView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        timeCount.cancel();
        // Leaves INVISIBLE alone, so a countdown stopped by a click stays stopped across pause and
        // resume.
        if (timeCountView.getVisibility() == View.VISIBLE) {
            timeCountView.setVisibility(View.GONE);
        }
    }

    /***** 内部类 *****/
    private class TimeCount extends CountDownTimer {
        private TextView tcView = null;

        public TimeCount(long millisInFuture, long countDownInterval,
                         TextView timeCount) {
            super(millisInFuture, countDownInterval);
            // Takes the activity's timeCountView field; initData passes that same view as the
            // argument.
            tcView = timeCountView;
        }

        @Override
        public void onFinish() {// 计时完毕时触发,跳到主界面
            // Opened for result with REQUEST_CODE_MAIN_ACTIVITY, so its return is handled in
            // onActivityResult.
            Intent intent = new Intent(ProduceQRCodeActivity.this, MainActivity.class);

            startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 倒计时触发
            Log.e("millUtilFinshed", millisUntilFinished / 1000 + "");

            // Shows whole seconds minus one: a tick with 6990 ms left gives 6990 / 1000 = 6, minus
            // 1 = 5.
            long msTime1 = millisUntilFinished / 1000 - 1;

            tcView.setText(String.valueOf(msTime1));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode:" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MAIN_ACTIVITY://来自主界面的跳转
                // Other result codes schedule no reopen here, but onResume still restarts the
                // countdown if onPause hid it.
                if (resultCode == RESULT_OK) {
                    // Waits 1000 ms, then reopens MainActivity with the same request code, so this
                    // repeats for as long as it returns RESULT_OK.
                    MainHandlerUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ProduceQRCodeActivity.this, MainActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_MAIN_ACTIVITY);
                        }
                    }, 1000L);

                }
                break;
        }

    }
}
