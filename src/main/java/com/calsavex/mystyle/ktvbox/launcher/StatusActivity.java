/*
 * Diagnostic screen with label/value rows for the device id, app version, current network,
 * message-server connection and login, and the bound group id. Each value is read once in
 * onCreate. Below them is a list of servers from Constants.SERVER_URLS. getServerURLHost reduces
 * each URL to a host, and URLs that yield none are left out. The refresh button only clears each
 * listed server's stored ping info and notifies the adapter; the rows above are not re-read.
 */
package com.calsavex.mystyle.ktvbox.launcher;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.mystyle.abs.FenteriaActivity;
import com.calsavex.mystyle.adapter.ServerStatusAdapter;
import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.ServerInfo;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.controller.model.BoxCommandBodyForValidQRCode;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.manager.XmppManager;
import com.calsavex.mystyle.utils.NetUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusActivity extends FenteriaActivity implements View.OnClickListener {
    public static final String	TAG					 	 	   = "StatusActivity";
    private LinearLayout llBoxInfoStatus;
    private ListView lvServerStatus;
    private Button btnServerStatusRefresh;


    /**
     * Inflated without a parent and shown above the server rows.
     */
    private ViewGroup vgServerStatusHeader;
    private ServerStatusAdapter statusAdapter;
    /**
     * Null until initData finds SERVER_URLS non-null; statusAdapter is created in the same block,
     * so both are null or both are set.
     */
    private List<ServerInfo> serverInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        findViewById();
        setListener();
        initData();
    }

    protected void findViewById() {
        llBoxInfoStatus      = (LinearLayout) findViewById(R.id.ll_box_info_status);
        lvServerStatus       = (ListView) findViewById(R.id.lv_server_status);
        btnServerStatusRefresh = (Button) findViewById(R.id.btn_server_status_refresh);
        vgServerStatusHeader = (ViewGroup) View.inflate(this, R.layout.layout_server_info_head, null);
        // Added here, before initData sets the adapter, which older ListView versions require for
        // header views.
        lvServerStatus.addHeaderView(vgServerStatusHeader);

    }

    protected void setListener() {
        btnServerStatusRefresh.setOnClickListener(this);
    }

    private void initData() {
        // Every row is inflated from the same layout; getLabelView and getValueView find its two
        // TextViews.
        ViewGroup vgDeviceID = (ViewGroup) View.inflate(this, R.layout.layout_label_and_status, null);
        getLabelView(vgDeviceID).setText("设备ID");
        getValueView(vgDeviceID).setText(MApplication.getDeviceId_2());
        llBoxInfoStatus.addView(vgDeviceID);

        ViewGroup vgVersion = (ViewGroup) View.inflate(this, R.layout.layout_label_and_status, null);
        getLabelView(vgVersion).setText("版本号");
        getValueView(vgVersion).setText("v" + MApplication.VERSION + " build"+MApplication.VERSION_CODE);
        llBoxInfoStatus.addView(vgVersion);

        ViewGroup vgNetworkInfo = (ViewGroup) View.inflate(this, R.layout.layout_label_and_status, null);
        getLabelView(vgNetworkInfo).setText("当前网络");
        NetworkInfo netinfo = NetUtil.getCurrentANetWorkInfo();
        // A null network info means no active network.
        if (netinfo==null) {
            getValueView(vgNetworkInfo).setText("未连接网络");
        } else {
            String netInfoDes;
            // The type picks the suffix and the text comes from getTypeName(), e.g. "WIFI(无线)" on
            // Wi-Fi.
            switch (netinfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        netInfoDes = netinfo.getTypeName() +"(无线)";
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        netInfoDes = netinfo.getTypeName() + "(有线)";
                        break;
                    default:
                        netInfoDes = netinfo.getTypeName() + "(其他)";
                        break;
                }
            getValueView(vgNetworkInfo).setText(netInfoDes);
            }
        llBoxInfoStatus.addView(vgNetworkInfo);

        ViewGroup vgXMPPConnection = (ViewGroup) View.inflate(this, R.layout.layout_label_and_status, null);
        getLabelView(vgXMPPConnection).setText("消息服务器状态");
        getValueView(vgXMPPConnection).setText(
                (XmppManager.getInstance().isConnected()?"已连接":"未连接") + "," +
                (XmppManager.getInstance().getLoginUserId()!=null? "已登录":"未登陆"));
        llBoxInfoStatus.addView(vgXMPPConnection);

        ViewGroup vgCurrentGroupID = (ViewGroup) View.inflate(this, R.layout.layout_label_and_status, null);
        getLabelView(vgCurrentGroupID).setText("当前绑定的群组靓号");
        getValueView(vgCurrentGroupID).setText(BoxCommandBodyForValidQRCode.getCurrentGroupGuid());
        llBoxInfoStatus.addView(vgCurrentGroupID);

        //显示ping信息
        if (Constants.SERVER_URLS != null) {
            if (serverInfoList==null)
                serverInfoList = new ArrayList<>();

            // Clearing keeps earlier entries from piling up if initData runs again.
            serverInfoList.clear();

            for (Map.Entry<String, String> entry: Constants.SERVER_URLS.entrySet()) {
                String serverName = entry.getKey();
                String URL = entry.getValue();

                String host = getServerURLHost(URL);
                // Entries with no usable host are skipped and do not appear in the list.
                if (host != null) {
                    ServerInfo serverInfo = new ServerInfo(serverName, URL, host);
                    serverInfoList.add(serverInfo);
                }

            }

            // The first call creates and attaches the adapter; later calls hand the new list to
            // the existing one.
            if (statusAdapter==null) {
                statusAdapter = new ServerStatusAdapter(serverInfoList);
                lvServerStatus.setAdapter(statusAdapter);
            } else {
                statusAdapter.setList(serverInfoList);
            }
        }


    }

    private TextView getValueView(ViewGroup view) {
        TextView value = (TextView) view.findViewById(R.id.tv_value);
        return value;
    }
    private TextView getLabelView(ViewGroup view) {
        TextView label = (TextView) view.findViewById(R.id.tv_label);
        return label;
    }

    /*
        如果有host首先返回host
     */
    private String getServerURLHost(String URL) {
        String host = URL.trim().toLowerCase();
        if (host.startsWith("http") || host.startsWith("rtmp")) {
            URI uri;
            try {
                uri = new URI(host);
                host = uri.getHost();
            } catch (URISyntaxException e) {
                host = null;
                e.printStackTrace();
            }
        } else {
            // Without a known prefix, the whole string is kept only if it ends in ".cn" or ".com":
            // "example.com" stays as is, and "example.net" gives null.
            if (host.endsWith(".cn") || host.toLowerCase().endsWith(".com")) {
                return host;
            } else {
                host = null;
            }
        }
        return host;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_server_status_refresh:
                refreshServerPingInfo();
                break;
        }
    }

    private void refreshServerPingInfo() {
        // Null only when SERVER_URLS was null, and statusAdapter is null then too, so this guard
        // also covers the notify call.
        if (serverInfoList != null) {
            for (ServerInfo serverInfo : serverInfoList) {
                // Clearing and then notifying makes the list redraw with no ping data for any
                // server.
                serverInfo.setPingInfo(null);// 清除PING信息
            }
            statusAdapter.notifyDataSetChanged();
        }
    }
}
