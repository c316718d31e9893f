/*
 * Holds the chat login details, mainly through one shared instance created when the class is first
 * loaded. That instance takes userAccount, password and uid from the default SharedPreferences, so
 * MApplication.getInstance() must already return the application by then. getInstance(JSONObject)
 * then overwrites those three fields in memory on the same shared object, while the public
 * constructor builds separate instances that the singleton never sees.
 */
package com.calsavex.mystyle.bean;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calsavex.mystyle.application.MApplication;
import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public class XmppAccount extends AbsModel {
	public static final String CHAT_SERVER_DOMAIN = "chatServerDomain";
	public static final String CHAT_SERVER_PORT = "chatServerPort";
	public static final String CHAT_SERVER_URL = "chatServerUrl";
	public static final String UID = "uid";
	public static final String USER_ACCOUNT = "userAccount";
	public static final String PASSWORD = "password";
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned once in the static block. Every getInstance call returns this same object, so
	 * changes made through any caller are seen by all.
	 */
	private final static XmppAccount instance;

	static {
		instance = new XmppAccount();
	}

	public static XmppAccount getInstance() {
		return instance;
	}

	/**
	 * Mutates and returns the shared instance; keys missing from json become empty strings through
	 * optString. Nothing here writes the new values back to preferences, so a new process reloads
	 * the stored ones.
	 */
	public static XmppAccount getInstance(JSONObject json) {
		instance.userAccount = json.optString(USER_ACCOUNT);
		instance.password = json.optString(PASSWORD);
		instance.uid = json.optString(UID);
		return instance;
	}

	private String chatServerDomain;
	/**
	 * The three chatServer fields are not loaded from preferences or JSON, so the port reads 0 and
	 * the other two read null until their setters run.
	 */
	private int chatServerPort;
	private String chatServerUrl;
	private String uid;
	private String userAccount;
	private String password;

	private XmppAccount() {
		// Missing preference keys fall back to the empty string, so these three fields are never
		// null after this constructor.
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance()
				.getApplicationContext());
		setUserAccount(sPrefs.getString(USER_ACCOUNT, ""));
		setPassword(sPrefs.getString(PASSWORD, ""));
		setUid(sPrefs.getString(UID, ""));
	}

	public XmppAccount(String userAccount, String password, String uid) {
		super();
		this.userAccount = userAccount;
		this.password = password;
		this.uid = uid;
	}

	public String getChatServerDomain() {
		return chatServerDomain;
	}

	public void setChatServerDomain(String chatServerDomain) {
		this.chatServerDomain = chatServerDomain;
	}

	public int getChatServerPort() {
		return chatServerPort;
	}

	public void setChatServerPort(int chatServerPort) {
		this.chatServerPort = chatServerPort;
	}

	public String getChatServerUrl() {
		return chatServerUrl;
	}

	public void setChatServerUrl(String chatServerUrl) {
		this.chatServerUrl = chatServerUrl;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "XmppAccount [userAccount=" + userAccount + ", password=" + password + "]";
	}

}
