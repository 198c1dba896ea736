/*
 * Process-wide mutable static state for login: the post address, the user name, and the
 * inner-network and logged-in flags.
 */
package cn.com.prirarix.oa.utils;

public class OAGloableData {

	// 外网登陆后post到的网址
	public static String postUrl = null;
	public static String postUserName = null;
	public static boolean isInner = false;
	public static boolean isLogin = false;
	
	public static String LanriraState;
	
	
}
