/*
 * Lists servers and shows each one's measured ping. Binding a row whose ping text is still null
 * shows a pending label and starts a background thread. That thread runs the system ping, averages
 * the reply times, stores the result on the ServerInfo and posts it to the main thread. Each row's
 * ping TextView is tagged with its ServerInfo, so a recycled row never shows another server's
 * result.
 */
package com.calsavex.mystyle.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.mystyle.bean.ServerInfo;
import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.util.MainHandlerUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.List;

public final class ServerStatusAdapter extends AbsAdapter<ServerInfo> {

    public ServerStatusAdapter(List<ServerInfo> items) {
        super(items);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent){
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_server_info, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ServerInfo serverInfo = getItem(position);

        viewHolder.tvServerName.setText(serverInfo.getServerName());
        viewHolder.tvServerAddress.setText(serverInfo.getServerAddress());
        viewHolder.tvServerHost.setText(serverInfo.getServerHost());
        viewHolder.tvAvgPing.setText(serverInfo.getPingInfo());
        // Tagging has to come before testHost, because the posted update compares this tag with
        // its own ServerInfo.
        viewHolder.tvAvgPing.setTag(serverInfo);
        // A null ping text means the server is untested. It stays null when no reply time is
        // parsed, so such a row is tested again on each bind.
        if (serverInfo.getPingInfo() == null) {
            viewHolder.tvAvgPing.setText("测试中");
            testHost(viewHolder.tvAvgPing, serverInfo);
        }

        return convertView;
    }

    private void testHost(final TextView tvAvgPing, final ServerInfo serverInfo) {
        new Thread() {

            @Override
            public void run() {
                String info = ping(serverInfo.getServerHost());
                String[] infos = info.split("\n");
                double totalPing = 0;
                int ct = 0;
                String packetLoss = null;
                for (String i : infos) {
                    // A reply line such as "icmp_seq=1 ttl=57 time=12.3 ms" yields 12.3, after
                    // cutting everything up to time= and removing the ms suffix.
                    if (i.contains("time=")) {
                        int indexOf = i.indexOf("time=");
                        String substring = i.substring(indexOf + "time=".length());
                        substring = substring.replace("ms", "").trim();
                        totalPing += Double.parseDouble(substring);
                        ct++;
                    } else if (i.contains("packet loss")) {
                        String[] split = i.split(",");
                        packetLoss = split[2];
                    }
                }
                if (ct != 0) {
                    // Four replies of 10, 12, 14 and 16 ms average 13, which is shown as "13.00ms,
                    // 0% packet loss".
                    double avgPing = totalPing / ct;
                    String pingInfo = new DecimalFormat("##0.00").format(avgPing) + "ms," + packetLoss;
                    serverInfo.setPingInfo(pingInfo);
                    if (tvAvgPing != null) {
                        // Views may only be touched on the main thread, so the text update is
                        // posted there.
                        MainHandlerUtil.post(new Runnable() {

                            @Override
                            public void run() {
                                // Skips the update if the TextView has since been rebound to
                                // another server.
                                if (tvAvgPing.getTag() == serverInfo) {
                                    tvAvgPing.setText(serverInfo.getPingInfo());
                                }
                            }
                        });
                    }
                }
            }

        }.start();

    }

    private static String ping(String host) {
        StringBuilder output = new StringBuilder();
        Process process = null;
        try {
            // Sends four echo requests. Because stderr is merged, error messages are read as
            // output too; they contain no time= and so give no result.
            process = new ProcessBuilder("ping", "-c", "4", host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Output is drained before waitFor, so the process cannot block on a full pipe. On any
            // exception, the text read so far is returned.
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return output.toString();
    }

    public static final class ViewHolder {
        TextView tvServerName;
        TextView tvServerAddress;
        TextView tvServerHost;
        TextView tvAvgPing;

        public ViewHolder(View view) {
            tvServerName = (TextView) view.findViewById(R.id.tv_server_name);
            tvServerAddress = (TextView) view.findViewById(R.id.tv_server_address);
            tvServerHost = (TextView) view.findViewById(R.id.tv_server_host);
            tvAvgPing = (TextView) view.findViewById(R.id.tv_avg_ping);
        }
    }

}
