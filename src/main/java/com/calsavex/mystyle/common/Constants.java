/*
 * Holds app-wide settings and helpers: a server base address chosen at class load, key names,
 * shared mutable defaults, and static lookups that read the device, the default SharedPreferences
 * and the application singleton. Most getters build their result fresh on each call from stored
 * preferences rather than caching it, so values written to preferences show up on the next call.
 * Helpers that call MApplication.getInstance() need the application to be created first.
 */
package com.calsavex.mystyle.common;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calsavex.mystyle.application.MApplication;
import com.calsavex.mystyle.bean.LevelList;
import com.calsavex.mystyle.bean.LevelModel;
import com.calsavex.mystyle.bean.StoreRoomInfo;
import com.calsavex.mystyle.bean.XmppAccount;
import com.calsavex.mystyle.ktvbox.widget.Commodity.CommodityEntity;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常量，对外暴露的数据类型，以及工具方法
 */
public final class Constants {

	/**
	 * Picks the branch taken in the static block below; with 0, only the first address is used.
	 */
	public static final int serverSelector = 0;


	public static final boolean is4Family = true;

	public static String REQUEST_URL;

	static {
		switch (serverSelector) {
		case 0:
			REQUEST_URL = "http://box.prod.example";
			
			break;
		case 1:
			REQUEST_URL = "http://box.test.example";
			break;
		case 2:
			REQUEST_URL = "http://10.0.0.157:30009";
			break;
		case 3:
			REQUEST_URL = "http://203.0.113.10:8081/";
			break;
		default:
			REQUEST_URL = "";
		    break;
		
		}
		// The system property wins over the switch result; when it is unset, getProperty returns
		// the switch value unchanged.
		REQUEST_URL = System.getProperty("ktvbox.requestUrl", REQUEST_URL);
	}

	public static final String LIVE_PATH = "livePath";
	public static final String LIVE_PUBLISH_URL = "livePublishUrl";
	public static final String LIVE_SUBSCRIBER_URL = "liveSubscribeUrl";

	public static int LIST_ONE_REQUEST_ITEMS_COUNT = 20;
	/**
	 * Mutable shared map filled elsewhere; getCurrentXmppAccount treats an empty map as having no
	 * server configuration and returns null.
	 */
	public static HashMap<String, String> SERVER_URLS = new HashMap<String, String>();

	public static final String APP_SERVER = "appServer";
	public static final String CHAT_SERVER_URL = "chatServerUrl";
	public static final String CHAT_SERVER_PORT = "chatServerPort";
	public static final String CHAT_SERVER_DOMAIN = "chatServerDomain";
	public static final String XMPP_API_KEY = "openfireRestAPIAuthKey";
	public static final String XMPP_API_URL = "openfireRestAPIUrl";
	public static final String VOD_COUNT = "vodCount";
	public static final String MEDIA_URL = "mediaUrl";
	public static final String NO_ACCOMPANIMENT_UID = "ffffffffffffffffffffff0";
	public static final String MP3_URL = "mp3Url";
	public static final String LRC_URL = "lrcUrl"; // 当前服务器上所使用的lrc歌词文件的基准地址
	public static final String DOWN_LOAD_APP_URL = "downloadAppUrl";
	public static final String FREEGIFTKEYS = "freegiftkeys";
	public static final String IMAGE_CUT_CMD = "imageCutCmd"; // 图片剪切处理 命令

	/**
	 * Builds the gift folder under the app files directory, creating missing parents; the mkdirs
	 * result is ignored, so the path is returned even if creation failed, and File drops the
	 * trailing slash from it.
	 */
	public static String getHtml5Path() {
		String path = MApplication.getInstance().getFileDirPath() + "/gift/";
		File dir = new File(path);
		dir.mkdirs();

		return dir.getPath();
	}

	/**
	 * 业务请求码
	 */
	public static int ACTIVITY_REQUEST_CODE = 400;

	/**
	 * 二维码是否含有桌位URL
	 */
	public static boolean QRCODE_HAS_URL = true;

	/**
	 * Built once, when Constants is first loaded, and shared by all callers.
	 */
	public static ArrayList<LevelModel> list_level = new LevelList().getList();
	
	/**
	 * Returns a new object on each call; a missing storeId, roomNo or roomName preference comes
	 * back as an empty string, never null.
	 */
	public static StoreRoomInfo getCurrentStoreRoomInfo() {
		StoreRoomInfo storeInfo = new StoreRoomInfo();


		SharedPreferences sPrefs = PreferenceManager
				.getDefaultSharedPreferences(MApplication.getInstance()
						.getApplicationContext());

		storeInfo.setDeviceId(MApplication.getDeviceId_2());
		storeInfo.setStoreId(sPrefs.getString("storeId", ""));
		storeInfo.setRoomNo(sPrefs.getString("roomNo", ""));
		storeInfo.setRoomName(sPrefs.getString("roomName", ""));

		return storeInfo;
	}
	
	public static XmppAccount getCurrentXmppAccount(){
		XmppAccount xmppAccount =  XmppAccount.getInstance();
		// Null is returned when no server URLs are loaded or the account has an empty uid, so
		// callers must null-check before use.
		if (SERVER_URLS == null || SERVER_URLS.size() == 0) {
			xmppAccount = null;
		} else {
			if(xmppAccount.getUid().equals("")) {
				xmppAccount = null;
			}
		}
		return xmppAccount;
	}
	
	/**
	 * Parses the stored free-gift JSON into an entity; on a JSONException it logs and falls back
	 * to a blank entity whose only set field is a fixed short name.
	 */
	public static CommodityEntity getFreeCommodityEntity() {
		String giftJsonStr = PreferencesUtil.readString(Constants.FREEGIFTKEYS);
		CommodityEntity entity;
		try {
			JSONObject object = new JSONObject(giftJsonStr);
			entity = new CommodityEntity(object,true);
		} catch (JSONException e) {
			e.printStackTrace();
			entity = new CommodityEntity();
			entity.shortName = "麦麦哒";
		}
		
		return entity;
	}
	
	
	public static String getCurrentGroupID() {
		SharedPreferences sPrefs = PreferenceManager
				.getDefaultSharedPreferences(MApplication.getInstance()
						.getApplicationContext());
		// Returns null, not an empty string, when no group id has been saved.
		String groupID = sPrefs.getString("group_id", null);
		return groupID;
	}


	/**
	 * YunOS 系统判断
	 * @return
	 */
	public static boolean isYunOS() {
		boolean isYunOS = false;
		try {
			// Reads a hidden static Build method by reflection, invoked with a null receiver; any
			// of the caught reflection failures is logged and yields false instead of throwing.
			Class<?> clazz = Class.forName("android.os.Build");
			Method get = clazz.getDeclaredMethod("getString", String.class);
			get.setAccessible(true);
			String str = (String) get.invoke(null, "ro.yunos.hardware");
			isYunOS = TextUtils.equals(str, "yunos");
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
		return isYunOS;
	}

	/**
	 * 合法的硬件
	 */
	public static boolean isLegelDevice() {
		// Accepts only devices whose BRAND equals one exact, case-sensitive value or starts with a
		// given prefix after lower-casing; a null brand gives false.
		String brand = android.os.Build.BRAND;

		if (brand != null
				&& ("Sunchip".equals(brand) || brand.toLowerCase().startsWith("asicer"))) {
			return true;
		}

		return false;
	}
}
