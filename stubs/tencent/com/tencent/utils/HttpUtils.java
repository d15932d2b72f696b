/* Stand-in for the Tencent open SDK's request errors (see com.tencent.tauth.Tencent). */
package com.tencent.utils;

public class HttpUtils {
	public static class HttpStatusException extends Exception {
		public HttpStatusException(String message) {
			super(message);
		}
	}

	public static class NetworkUnavailableException extends Exception {
		public NetworkUnavailableException(String message) {
			super(message);
		}
	}
}
