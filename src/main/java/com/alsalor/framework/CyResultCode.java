/*
 * Holds four integer result codes, 1 to 4; the private constructor blocks instances.
 */
package com.alsalor.framework;

public final class CyResultCode {
	public static final int SUCCESS = 1; // 有返回数据且返回有效
	public static final int FAILURE = 2; // 服务端有数据返回，但结果是错误
	public static final int TIMEOUT = 3; // 服务端无返回超时
	public static final int ERROR = 4; // 非超时的其他错误（如登录异常等）

	private CyResultCode() {
	}
}
