/*
 * Gathers a snapshot of the device for a test report. getOsBuildInfo copies the android.os.Build
 * constants into an OsBuildInfo, and getSystemInfo fills a SystemInfo by calling one private
 * helper per field, in a fixed order. The helpers read /proc files, StatFs figures and system
 * services. Most of them catch their own exceptions and fall back to empty strings, zeros or the
 * data read so far, so one failing source does not stop the others. No state is kept between
 * calls, so the two public methods can be called in any order.
 */
package com.lorvalio.ysmplayer.test;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class InfomationBuilder {
	/**
	 * Reads only static Build fields, so it needs no Context and gives the same values on every
	 * call within a process.
	 */
	public static OsBuildInfo getOsBuildInfo(){
		OsBuildInfo osInfo = new OsBuildInfo();
		osInfo.setProduct(Build.PRODUCT);
		osInfo.setCpuABI(Build.CPU_ABI);
		osInfo.setTags(Build.TAGS);
		osInfo.setVersionCodesBase(Build.VERSION_CODES.BASE);
		osInfo.setVersionRelease(Build.VERSION.RELEASE);
		osInfo.setModel(Build.MODEL);
		osInfo.setOsSDK(Build.VERSION.SDK_INT);
		osInfo.setDevice(Build.DEVICE);
		osInfo.setDisplay(Build.DISPLAY);
		osInfo.setBrand(Build.BRAND);
		osInfo.setBoard(Build.BOARD);
		osInfo.setFingerPrint(Build.FINGERPRINT);
		osInfo.setOsId(Build.ID);
		osInfo.setManufacturer(Build.MANUFACTURER);
		osInfo.setUser(Build.USER);
		
		return osInfo;
	}
	
	/**
	 * context goes to the Android ID, device ID and MAC helpers; only the MAC helper checks it for
	 * null, while the other two turn the resulting exception into an empty string.
	 */
	public static SystemInfo getSystemInfo(Context context){
		SystemInfo sys = new SystemInfo();
		sys.setTotalMemory(getTotalMemory());
		sys.setAndroidId(getAndroidId(context));
		sys.setCpuInfo(getCpuInfo());
		sys.setDeviceId(getDeviceId(context));
		sys.setMacAddress(getMacAddress(context));
		sys.setRomMemory(getRomMemroy());
		sys.setSdcardMemory(getSDCardMemory());
		sys.setStartupTime(getUpTime());
		
		return sys;
	}
	
	/**
	 * 获得系统总内存
	 * */
	private static String[] getTotalMemory(){
		// Returns every line of /proc/meminfo unparsed, one array element per line; an IOException
		// keeps only the lines read before it, so an unreadable file gives an empty array.
		String path = "/proc/meminfo";
		String ret = "";
		List<String> retArray = new LinkedList();
	    try {
	        FileReader fr = new FileReader(path);
	        BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
	        
	        while ((ret = localBufferedReader.readLine()) != null) { // 循环读取，直到文件末尾
	        	retArray.add(ret);
	        }
	        localBufferedReader.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    String[] lineArray = new String[retArray.size()];
	    return retArray.toArray(lineArray);
	}
	
	/**
	 * 获得机身可用内存
	 */
	private static Long[] getRomMemroy() {
		// Index 0 holds the total size and index 1 the available size of the data partition, both
		// in bytes; any exception sets both to 0.
		Long []romInfo = new Long[2];
		try {
			String path = Environment.getDataDirectory().getPath();
			romInfo[0] = getMemorySize(path);
			romInfo[1] = getAvailableMemorySize(path);
		} catch (Exception e) {
			e.printStackTrace();
			romInfo[0] = 0L;
			romInfo[1] = 0L;
		}

		return romInfo;
	}
	
	/**
	 * Size is block count times block size, e.g. 1,000 blocks of 4,096 bytes give 4,096,000 bytes;
	 * both are held as long before multiplying, so large partitions do not overflow int.
	 */
	private static Long getMemorySize(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;// 单位byte
	}
	
	/**
	 * Same as getMemorySize but counts only the blocks available to applications rather than all
	 * blocks.
	 */
	private static Long getAvailableMemorySize(String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;// 单位byte
	}
	
	/**
	 * 获得SD卡总大小
	 */
	private static Long[] getSDCardMemory() {
		// Same layout as getRomMemroy, but when external storage is not mounted both entries stay
		// null rather than 0; only an exception gives zeros.
		Long[] sdCardInfo = new Long[2];
		try {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String path = Environment.getExternalStorageDirectory().getPath();
				sdCardInfo[0] = getMemorySize(path);
				sdCardInfo[1] = getAvailableMemorySize(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			sdCardInfo[0] = 0L;
			sdCardInfo[1] = 0L;
		}
		
		return sdCardInfo;
	}
	
	/**
	 * 获得CPU信息
	 * */
	private static String[] getCpuInfo(){
		String path = "/proc/cpuinfo";
		// Both entries start as empty strings, so an IOException returns whatever was built before
		// it, possibly two empty strings.
		String[] cpuInfo = {"", ""};
		String[] arrayOfString;
		try {
			FileReader fr = new FileReader(path);
			BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
			// The first line is split on runs of whitespace and the tokens from the third onward
			// are joined, each with a trailing space: "Processor : ARMv7 rev 1" gives "ARMv7 rev 1
			// ".
			arrayOfString = localBufferedReader.readLine().split("\\s+");
			for (int i = 2; i < arrayOfString.length; i++) {
				cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
			}
			// Only the third token of the second line is kept, e.g. "processor : 0" gives "0".
			arrayOfString = localBufferedReader.readLine().split("\\s+");
			cpuInfo[1] += arrayOfString[2];
			localBufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cpuInfo;
	}
	
	/**
	 * 获取本机Mac地址
	 * 
	 * @param context
	 */
	private static String getMacAddress(Context context) {
		String macStr = "";
		// A null context, an exception, or a null MAC from WifiInfo all leave the empty string.
		if (context != null) {
			try {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo.getMacAddress() != null) {
					macStr = wifiInfo.getMacAddress();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return macStr;
	}
	
	/**
	 * 获得开机时间
	 */
	private static long getUpTime() {
		// Milliseconds since boot, counting time spent in deep sleep.
		return SystemClock.elapsedRealtime();
	}
	
	/**
	 * 获得设备id
	 */
	private static String getDeviceId(Context context) {
		String deviceId = "";
		try {
			// Any exception here, such as a SecurityException or a null context, leaves the empty
			// string.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager .getDeviceId();
		} catch(Exception e) {
			e.printStackTrace();
		}
	
		return deviceId;
	}
	
	/**
	 * 获得AndroidId
	 * @param context
	 */
	private static String getAndroidId(Context context) {
		String androidId = "";
		try {
			// A null context or a failing lookup leaves the empty string.
			androidId = android.provider.Settings.Secure.getString(
					context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return androidId;
	}
	
	
}
