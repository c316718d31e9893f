package com.fenteria.lib.chat.exception;

import com.fenteria.lib.chat.util.LocaleUtils;

import java.util.Locale;

/**
 * 错误代码列表
 */
public enum ErrorCodeDef {

	/**
	 * 空指针异常 异常错误代码：	1
	 */
	ERROR_NULL_POINTER("error.nullpointer", 1),
	/**
	 * 无效参数 异常错误代码：	2
	 */
	ERROR_INVALID_PARAM("error.invalid.param", 2),
	/**
	 * 不可识别的状态 异常错误代码：	3
	 */
	ERROR_INVALID_STATE("error.invalid.state", 3),
	/**
	 * 未知系统异常异常错误代码：4
	 */
	ERROR_UNEXPECTED("error.unexpected", 4),

	/***************************************************************************
	 *                                                                         *
	 * ----------------------- Connection errors ----------------------------- *
	 * 
	 **************************************************************************/
	/** 连接失败 异常错误代码： 11 */
	CONNECTION_FAILED("conn.error.failed", 11),
	/** 连接超时 异常错误代码： 12 */
	CONNECTION_TIMEOUT("conn.error.timeout", 12),
	/** 连接请求被拒绝 异常错误代码： 13 */
	CONNECTION_REJECTED("conn.error.rejected", 13),
	/** 连接未建立 异常错误代码： 14 */
	CONNECTION_NOTCONNECTED("conn.error.not_connected", 14),

	/***************************************************************************
	 *                                                                         *
	 * ------------------------- Login errors -------------------------------- *
	 * 
	 **************************************************************************/
	/** 登陆失败 异常错误代码： 31 */
	LOGIN_FAILED("login.error.failed", 31),
	/** 登陆超时 异常错误代码：32 */
	LOGIN_TIMEOUT("login.error.timeout", 32),
	/** 登陆认证失败 异常错误代码：33 */
	LOGIN_UNAUTHORIZED("login.error.rejected", 33),

	/***************************************************************************
	 *                                                                         *
	 * ---------------------------- Chat Errors------------------------------ *
	 * 
	 **************************************************************************/

	/** 消息发送失败 异常错误代码：51 */
	MESSAGE_FAILED("message.error.failed", 51),
	/** 消息发送超时 异常错误代码：52 */
	MESSAGE_TIMEOUT("message.error.timeout", 52),
	/** 消息发送未收到应答 异常错误代码：53 */
	MESSAGE_NORESPONSE("message.error.noresponse", 53),
	/** 消息格式错误 异常错误代码：54 */
	MESSAGE_MALFORMED("message.error.malformed", 54),
	/** 消息缺少必要字段 异常错误代码：55 */
	MESSAGE_MISSING_FIELD("message.error.missingfield", 55),
	/** 消息目标用户不存在 异常错误代码：56 */
	MESSAGE_TO_NOT_EXIT("message.error.target.notexist", 56),
	/** 消息服务器端处理失败 异常错误代码：57 */
	MESSAGE_SERVER_ERROR("message.error.server", 57),

	/** 消息队列已满 异常错误代码：58 */
	MESSAGE_QUEUE_FULL("message.error.queuefull", 58),
	/** 消息类型错误 异常错误代码：59 */
	MESSAGE_WRONG_TYPE("message.error.wrongtype", 59),
	/** 当前用户未登录 异常错误代码：60 */
	MESSAGE_NOT_LOGIN("message.error.notlogin", 60);

	
	/**
	 * One locale is shared by all constants. It starts as the JVM default when the class loads,
	 * and setLocale changes it for every later getErrorDesc call.
	 */
	private static Locale locale = Locale.getDefault();

	/** 国际化资源文件中的错误描述key */
	private String errorDescKey = null;

	/** 错误描述，未设置时使用key对应的本地化描述 */
	private String errorDesc = null;

	/** 对应错误码 */
	private int errorCode = 0;

	/**
	 * 构造函数，由枚举的各个常量调用
	 * 
	 * @param descKey 错误描述key
	 * @param code 错误码
	 */
	private ErrorCodeDef(String descKey, int code) {
		// Codes are grouped by range: 1-4 general, 11-14 connection, 31-33 login, 51-60 chat.
		this.errorDescKey = descKey;
		this.errorCode = code;
	}

	/**
	 * 设置当前的locale
	 * 
	 * @param locale
	 */
	public static void setLocale(Locale locale) {
		// Affects only descriptions read afterwards; exceptions already constructed keep the text
		// they copied.
		ErrorCodeDef.locale = locale;
	}

	/**
	 * getter 返回本地化的错误描述信息
	 */
	public String getErrorDesc() {
		// A description set through setErrorDesc wins over the localized text; the key is looked
		// up only while no override is set.
		return this.errorDesc != null ? this.errorDesc : LocaleUtils
				.getLocalizedString(this.errorDescKey, locale);
	}

	/**
	 * setter 重设错误描述
	 * 
	 * @param errorDesc
	 */
	public void setErrorDesc(String errorDesc) {
		// Enum constants are single shared instances, so this override applies process-wide to
		// every later use of the constant and to every exception built from it afterwards.
		this.errorDesc = errorDesc;
	}

	/** getter 错误码 */
	public int getErrorCode() {
		return errorCode;
	}

	/** setter 错误码 */
	public void setErrorCode(int errorCode) {
		// Also process-wide: every exception created later from this constant gets the new code,
		// and nothing keeps codes unique across constants.
		this.errorCode = errorCode;
	}
}
