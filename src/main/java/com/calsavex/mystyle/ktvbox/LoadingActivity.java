/*
 * Runs the startup screen: it fetches the server address map, checks it, configures the chat
 * account, starts background loading and, two seconds later, opens the QR code screen or the bind
 * screen. If there is no network or the fetch fails, it shows an error message with settings,
 * reconnect and offline buttons. It also registers a connectivity receiver that retries once a
 * connection appears. The map lives in the shared Constants.SERVER_URLS, and prepareDate and
 * onGoToNext run only after it has passed the check. The loadingReceiver field holds the receiver
 * while it is registered and is cleared once the addresses load.
 */
package com.calsavex.mystyle.ktvbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.ktvbox.launcher.BindActivity;
import com.calsavex.mystyle.ktvbox.launcher.HdmiInActivity;
import com.calsavex.mystyle.ktvbox.launcher.ProduceQRCodeActivity;
import com.calsavex.mystyle.ktvbox.task.GetFreeGiftConfigTask;
import com.calsavex.mystyle.ktvbox.task.GetGroupModelTask;
import com.calsavex.mystyle.ktvbox.task.GetServerUrlsTask;
import com.calsavex.mystyle.ktvbox.task.GetVirtualCommodityListTask;
import com.calsavex.mystyle.ktvbox.widget.Commodity.DownLoadFile;
import com.calsavex.mystyle.receiver.BoxBroadcastAction;
import com.calsavex.mystyle.utils.NetUtil;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public final class LoadingActivity extends FenteriaActivity implements View.OnClickListener {
    
    private TextView appVersion;
    
    private TextView tvErrorMessage;
    
    private TextView btnSetting;
    
    private TextView btnReconnect;
    
    private View btnGoToOffLine;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById();
        setListener();
        initView();
        // The fetch starts only after the views and listeners exist, because every outcome updates
        // the error text and the buttons.
        startServerUrlsTask();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the front reruns the full setup: layout, view lookup, listeners and a new
        // server address fetch.
        onCreate(null);
    }
    
    private void prepareDate() {
        // Called only after the address map has been stored and checked; the group model downloads
        // read mediaUrl from that map.
        MApplication.getInstance().imLogin();
        getVirtualCommodity();
        startGroupModelDownLoadService();
        getFreeConfigGift();
    }
    
    private void startServerUrlsTask() {
        // Without a network, the null check keeps the receiver from being registered twice and the
        // error row is shown. The fetch itself waits for the receiver or the reconnect button.
        if (!NetUtil.isNetAvailable()) {
            if (loadingReceiver == null) {
                loadingReceiver = new LoadingReceiver();
                registerReceiver(loadingReceiver, BoxBroadcastAction.getLoadingFilter());
            }
            tvErrorMessage.setText("等待网络连接");
            tvErrorMessage.setVisibility(View.VISIBLE);
            // The three buttons copy the message's visibility, so they appear and disappear
            // together with it.
            btnReconnect.setVisibility(tvErrorMessage.getVisibility());
            btnSetting.setVisibility(tvErrorMessage.getVisibility());
            btnGoToOffLine.setVisibility(tvErrorMessage.getVisibility());
        } else {
            new GetServerUrlsTask(this, new OnTaskCompleteListener<BaseBoxModel<HashMap<String, String>>>() {
                
                @Override
                public void onTaskComplete(BaseBoxModel<HashMap<String, String>> response) {
                    // The map is stored before the check, so a map that fails the check still
                    // replaces the previous one.
                    Constants.SERVER_URLS = response.getItems();
                    if (!checkMainServerUrls(Constants.SERVER_URLS)) {
                        tvErrorMessage.setText("获取服务器信息有误,请重试");
                        tvErrorMessage.setVisibility(View.VISIBLE);
                        btnReconnect.setVisibility(tvErrorMessage.getVisibility());
                        btnSetting.setVisibility(tvErrorMessage.getVisibility());
                        btnGoToOffLine.setVisibility(tvErrorMessage.getVisibility());
                    } else {
                        XmppAccount xmppAccount = XmppAccount.getInstance();
                        xmppAccount.setChatServerUrl(Constants.SERVER_URLS.get("chatServerUrl"));
                        xmppAccount.setChatServerDomain(Constants.SERVER_URLS
                                .get("chatServerDomain"));
                        // chatServerPort must be a decimal integer string, or parseInt throws.
                        xmppAccount.setChatServerPort(Integer.parseInt(Constants.SERVER_URLS
                                .get("chatServerPort")));
                        tvErrorMessage.setVisibility(View.GONE);
                        btnReconnect.setVisibility(tvErrorMessage.getVisibility());
                        btnSetting.setVisibility(tvErrorMessage.getVisibility());
                        btnGoToOffLine.setVisibility(tvErrorMessage.getVisibility());
                        
                        switch (0) {
                        case 4:
                            // 这个需要根据实际环境改地址
                            Constants.SERVER_URLS.put("appServer", "http://203.0.113.10:8080/app/gateway/");
                            break;
                        default:
                            break;
                        }
                        
                        // Once the addresses are loaded, the connectivity receiver is no longer
                        // needed. Setting the field to null lets a later failure register a fresh
                        // one.
                        if (loadingReceiver != null) {
                            unregisterReceiver(loadingReceiver);
                            loadingReceiver = null;
                        }
                        prepareDate();// 获取到服务器地址在获取其他
                        
                        // The next screen is scheduled right after the background loading starts,
                        // without waiting for it to finish.
                        onGoToNext();
                    }
                }
                
                @Override
                public void onTaskLoadMoreComplete(BaseBoxModel<HashMap<String, String>> response) {
                    
                }
                
                @Override
                public void onTaskFailed(String message, int errorCode) {
                    // The task's own message is shown only while a network exists; otherwise the
                    // waiting text replaces it.
                    if (NetUtil.isNetAvailable()) {
                        tvErrorMessage.setText(message);
                    } else {
                        tvErrorMessage.setText("等待网络连接");
                    }
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    btnReconnect.setVisibility(tvErrorMessage.getVisibility());
                    btnSetting.setVisibility(tvErrorMessage.getVisibility());
                    btnGoToOffLine.setVisibility(tvErrorMessage.getVisibility());
                    // Registering after a failure means a later connectivity broadcast retries the
                    // fetch.
                    if (loadingReceiver == null) {
                        loadingReceiver = new LoadingReceiver();
                        registerReceiver(loadingReceiver, BoxBroadcastAction.getLoadingFilter());
                    }
                }
                
                @Override
                public void onTaskCancel() {
                    
                }
            }).start();
        }
    }
    
    private boolean checkMainServerUrls(HashMap<String, String> serverUrls) {
        // Only the presence of the four keys is checked, not their values.
        return serverUrls.containsKey("appServer")
                && serverUrls.containsKey("chatServerUrl")
                && serverUrls.containsKey("chatServerPort")
                && serverUrls.containsKey("chatServerDomain");
    }
    
    private void onGoToNext() {
        // The choice is made when the 2000 ms delay ends, so it uses the account state at that
        // moment. An existing current account leads to the QR code screen, and no account leads to
        // the bind screen.
        MainHandlerUtil.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (Constants.getCurrentXmppAccount() != null) {
                    Intent codeIntent = new Intent(LoadingActivity.this, ProduceQRCodeActivity.class);
                    LoadingActivity.this.startActivity(codeIntent);
                } else {
                    Intent loginIntent = new Intent(LoadingActivity.this, BindActivity.class);
                    LoadingActivity.this.startActivity(loginIntent);
                }
                
            }
        }, 2000);
    }
    
    protected void initView() {
        // Clearing first and then appending gives text of the form v<VERSION> build<VERSION_CODE>.
        appVersion.setText(null);
        appVersion.append("v" + MApplication.VERSION + " build" + MApplication.VERSION_CODE);
    }
    
    protected void findViewById() {
        appVersion = (TextView) findViewById(R.id.tv_appVersion);
        tvErrorMessage = (TextView) findViewById(R.id.tv_error_message);
        btnSetting = (TextView) findViewById(R.id.btn_setting);
        btnReconnect = (TextView) findViewById(R.id.btn_reconnect);
        btnGoToOffLine = findViewById(R.id.btn_go_to_off_line);
    }
    
    private void setListener() {
        btnSetting.setOnClickListener(this);
        btnReconnect.setOnClickListener(this);
        btnGoToOffLine.setOnClickListener(this);
    }
    
    private void getVirtualCommodity() {
        GetVirtualCommodityListTask getVirtualCommodityListTask = new GetVirtualCommodityListTask(this);
        getVirtualCommodityListTask.needToast = false;
        getVirtualCommodityListTask.needRestart = true;
        getVirtualCommodityListTask.start();
    }
    
    private void startGroupModelDownLoadService() {
        GetGroupModelTask getGroupModelTask = new GetGroupModelTask(this);
        getGroupModelTask.addListenerWithOutPost(new OnTaskCompleteListener<String>() {
            
            @Override
            public void onTaskLoadMoreComplete(String result) {
                
            }
            
            @Override
            public void onTaskFailed(String error, int errorCode) {
                
            }
            
            @Override
            public void onTaskComplete(String result) {
                // An empty or null result does nothing. Otherwise each relative path from the JSON
                // is appended to mediaUrl and downloaded into the HTML5 folder, first edge, then
                // the temp entries for keys 50, 99, 100, 300, 520, 999 and 1314 in that order.
                if (!TextUtils.isEmpty(result)) {
                    // One try block covers all the downloads: a missing key or malformed JSON
                    // throws, the exception is logged, and every download after that point is
                    // skipped.
                    try {
                        String mediaUrl = Constants.SERVER_URLS.get("mediaUrl");
                        JSONObject jsonObject = new JSONObject(result);
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + jsonObject.getString("edge"));
                        
                        JSONObject tempJson = jsonObject.getJSONObject("temp");
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("50"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("99"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("100"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("300"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("520"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("999"));
                        DownLoadFile.downloadFile(new File(Constants.getHtml5Path()),
                                mediaUrl + tempJson.getString("1314"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onTaskCancel() {
                
            }
        });
        getGroupModelTask.start();
    }
    
    private void getFreeConfigGift() {
        GetFreeGiftConfigTask getFreeGiftConfigTask = new GetFreeGiftConfigTask(this, null);
        getFreeGiftConfigTask.start();
    }
    
    /**
     * Set when a missing network or a failed fetch registers the receiver, and cleared after it is
     * unregistered on success, so the null checks prevent a second registration.
     */
    private LoadingReceiver loadingReceiver;
    
    private final class LoadingReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored. A retry happens only once the network is available, and
            // the receiver stays registered until the server URLs have loaded.
            if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetUtil.isNetAvailable()) {
                    // Only the message text changes here; the visibility stays until the new fetch
                    // result updates it.
                    tvErrorMessage.setText("网络已连接");
                    startServerUrlsTask();
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Reconnect reruns startServerUrlsTask, which checks the network again first, and offline
        // mode opens HdmiInActivity.
        switch (v.getId()) {
        case R.id.btn_setting:
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            break;
        case R.id.btn_reconnect:
            startServerUrlsTask();
            break;
        
        case R.id.btn_go_to_off_line:
            startActivity(new Intent(this, HdmiInActivity.class));
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters a receiver that is still waiting for the network, for example when the
        // screen is left before the addresses load; after a successful load the field is already
        // null.
        if (loadingReceiver != null) {
            unregisterReceiver(loadingReceiver);
        }
        super.onDestroy();
    }
    
}
