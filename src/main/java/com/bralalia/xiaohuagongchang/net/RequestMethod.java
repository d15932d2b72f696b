/*
 * Integer codes for HTTP methods; GET is the default, and any other value posts.
 */
package com.bralalia.xiaohuagongchang.net;

public class RequestMethod {
	public static int POST = 0x0001;
	public static int GET = 0x0002;
}
