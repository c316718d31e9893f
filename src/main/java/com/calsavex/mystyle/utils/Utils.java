package com.calsavex.mystyle.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calsavex.mystyle.bean.BoxIpModel;
import com.calsavex.mystyle.ktvbox.R;
import com.calsavex.mystyle.utils.wifihotspotutils.WifiApManager;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Box addresses and small UI helpers.
 */
public final class Utils {

	/**
	 * When set, this machine's address, used in place of every interface address.
	 */
	private static final String HOST_IP = "ktvbox.hostIp";

	private Utils() {
	}

	/**
	 * LAN (eth0) IP, hotspot (wlan) IP and hotspot SSID.
	 */
	public static BoxIpModel getBoxIps(Context context) {
		WifiConfiguration config = WifiApManager.getInstance().getWifiApConfiguration();
		return new BoxIpModel(getEth0IpAddr(), getIpAddr("wlan"), config == null ? null : config.SSID);
	}

	/**
	 * IPv4 address of eth0, or null when it has none.
	 */
	public static String getEth0IpAddr() {
		return getIpAddr("eth0");
	}

	/**
	 * Broadcast address of every IPv4 interface, in the order of getLocalIpAddress.
	 */
	public static List<String> getBroadcastIpAddr() {
		List<String> list = new ArrayList<String>();
		if (System.getProperty(HOST_IP) != null) {
			list.add(System.getProperty(HOST_IP));
			return list;
		}
		for (InterfaceAddress address : getIpv4Addresses(null)) {
			list.add(address.getBroadcast().getHostAddress());
		}
		return list;
	}

	/**
	 * Address of every IPv4 interface that can broadcast.
	 */
	public static List<String> getLocalIpAddress() {
		List<String> list = new ArrayList<String>();
		if (System.getProperty(HOST_IP) != null) {
			list.add(System.getProperty(HOST_IP));
			return list;
		}
		for (InterfaceAddress address : getIpv4Addresses(null)) {
			list.add(address.getAddress().getHostAddress());
		}
		return list;
	}

	private static String getIpAddr(String namePrefix) {
		if (System.getProperty(HOST_IP) != null) {
			return System.getProperty(HOST_IP);
		}
		List<InterfaceAddress> addresses = getIpv4Addresses(namePrefix);
		return addresses.isEmpty() ? null : addresses.get(0).getAddress().getHostAddress();
	}

	/**
	 * IPv4 addresses with a broadcast address of the interfaces that are up, not loopback, and
	 * whose name starts with namePrefix (any name when null).
	 */
	private static List<InterfaceAddress> getIpv4Addresses(String namePrefix) {
		List<InterfaceAddress> list = new ArrayList<InterfaceAddress>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isUp() || networkInterface.isLoopback()
						|| (namePrefix != null && !networkInterface.getName().startsWith(namePrefix))) {
					continue;
				}
				for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
					if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
						list.add(address);
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static Point getRealSize(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(point);
		return point;
	}

	public static String appendHttpProtocol(String host) {
		if (host.startsWith("http://") || host.startsWith("https://")) {
			return host;
		}
		return "http://" + host;
	}

	/**
	 * A large centred toast; may be called from any thread.
	 */
	public static void showBigToast(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
				((TextView) view.findViewById(R.id.toast_text)).setText(text);
				Toast toast = new Toast(context.getApplicationContext());
				toast.setView(view);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
}
