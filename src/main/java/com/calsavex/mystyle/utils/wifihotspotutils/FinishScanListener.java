/*
 * Callback that receives the client list once a scan ends.
 */
package com.calsavex.mystyle.utils.wifihotspotutils;

import java.util.ArrayList;

public interface FinishScanListener {
	public void onFinishScan(ArrayList<ClientScanResult> clients);
}
