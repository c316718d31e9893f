/*
 * Checked exception that carries a numeric error code and an optional extra cause alongside its
 * message; the ErrorCodeDef constructors take both message and code from the enum constant, while
 * the third constructor takes them directly.
 */
package com.fenteria.lib.chat.exception;

/**
 * 聊天库的异常类，携带错误代码和可选的错误原因
 */
public class ChatLibException extends Exception {

	private static final long serialVersionUID = -6276094518582669149L;

	/** 错误代码，用于识别错误类型 */
	private int errorCode = 0;

	/** 额外的错误原因 */
	private String errorCause = null;

	/**
	 * @param errorDef 基于errorDef自动读取异常描述信息
	 */
	public ChatLibException(ErrorCodeDef errorDef) {
		// The message is read once here, so later changes to the ErrorCodeDef locale or
		// description do not alter an existing exception.
		super(errorDef.getErrorDesc());
		setErrorCode(errorDef.getErrorCode());
	}

	/**
	 * 基于指定的错误原因抛出异常
	 * 
	 * @param errorDef 基于errorDef自动读取异常描述信息
	 * @param errorCause 额外错误原因
	 */
	public ChatLibException(ErrorCodeDef errorDef, String errorCause) {
		super(errorDef.getErrorDesc());
		setErrorCode(errorDef.getErrorCode());
		setErrorCause(errorCause);
	}

	public ChatLibException(String errorMessage, int errorCode) {
		super(errorMessage);
		setErrorCode(errorCode);
	}

	/** getter 错误代码 */
	public int getErrorCode() {
		return errorCode;
	}

	/** setter 错误代码 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/** getter 错误原因 */
	public String getErrorCause() {
		return errorCause;
	}

	/** setter 错误原因 */
	public void setErrorCause(String errorCause) {
		this.errorCause = errorCause;
	}

	@Override
	public String toString() {
		// The cause is appended in angle brackets only when set; e.g. code 2, message "msg" and
		// cause "id" give "[ERR: 2] msg <id>".
		return errorCause != null ? String.format("[ERR: %d] %s <%s>", errorCode,
				getMessage(), getErrorCause()) : String.format("[ERR: %d] %s",
				errorCode, getMessage());
	}
}
