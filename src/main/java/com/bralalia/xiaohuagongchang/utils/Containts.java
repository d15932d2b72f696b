package com.bralalia.xiaohuagongchang.utils;

public class Containts {
	/** The app id registered with QQ's open platform; a placeholder until the real one is set. */
	public static final String APP_ID = "100000000";
	public static final String QQ_SCOPE = "all";
}
