/*
 * Plain holder of eleven string fields describing a group message entry, each exposed only through
 * a getter and setter pair with no validation or derived values. Field names keep their underscore
 * spelling, which the accessor names repeat, so renaming a field means renaming its pair too.
 * Every field starts null until set.
 */
package com.calsavex.mystyle.bean;

import com.obtazo.library.abs.AbsModel;

public class GroupMessageContent extends AbsModel {
	private static final long serialVersionUID = -4006114967230016665L;
	private String account_id;
	private String avatar;
	private String group_uid;
	/**
	 * Kept as a raw string; nothing here checks or converts it.
	 */
	private String media_type;
	/**
	 * The msg_account_ fields form a second set of account id, name and avatar kept apart from
	 * account_id, nick_name and avatar, so setting one set leaves the other untouched.
	 */
	private String msg_account_avatar;
	private String msg_account_id;
	private String msg_account_name;
	private String nick_name;
	private String source;
	private String subject;
	private String uid;

	public GroupMessageContent() {
		super();
	}

	public String getAccount_id() {
		return account_id;
	}

	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGroup_uid() {
		return group_uid;
	}

	public void setGroup_uid(String group_uid) {
		this.group_uid = group_uid;
	}

	public String getMedia_type() {
		return media_type;
	}

	public void setMedia_type(String media_type) {
		this.media_type = media_type;
	}

	public String getMsg_account_avatar() {
		return msg_account_avatar;
	}

	public void setMsg_account_avatar(String msg_account_avatar) {
		this.msg_account_avatar = msg_account_avatar;
	}

	public String getMsg_account_id() {
		return msg_account_id;
	}

	public void setMsg_account_id(String msg_account_id) {
		this.msg_account_id = msg_account_id;
	}

	public String getMsg_account_name() {
		return msg_account_name;
	}

	public void setMsg_account_name(String msg_account_name) {
		this.msg_account_name = msg_account_name;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
