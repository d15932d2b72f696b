/*
 * String constants, each equal to its own field name, for shared use.
 */
package com.bralalia.xiaohuagongchang.net;

public class Type {
	public static String HOT = "HOT";
	public static String ESSENCE = "ESSENCE";
	public static String NEW = "NEW";
	public static String IMAGE = "IMAGE";
	public static String WORD = "WORD";
}
