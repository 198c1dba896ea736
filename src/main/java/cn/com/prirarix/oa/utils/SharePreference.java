/*
 * Typed accessors over the private "rjsslvpn" preferences file. It holds session cookies and id,
 * login details, gateway settings, several UI and login flags, and the server version, download
 * address and release notes that VersionUpdate records. Each setter puts one value and commits
 * before returning, and each getter supplies its own default when the key is absent.
 */
package cn.com.prirarix.oa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreference {

	private String PROGRAMNAME = "rjsslvpn";
	SharedPreferences sp;
	/**
	 * One editor is opened in the constructor and reused for every put and commit.
	 */
	SharedPreferences.Editor editor;

	
	public SharePreference(Context context) {
		sp = context.getSharedPreferences(PROGRAMNAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setCookies(String cookies) {
		this.editor.putString("cookies", cookies);
		// commit writes synchronously on the calling thread and returns whether it succeeded; that
		// result is dropped here.
		this.editor.commit();
	}

	public String getCookies() {

		return sp.getString("cookies", null);
	}

	public void setUsername(String username) {
		this.editor.putString("username", username);
		this.editor.commit();
	}

	public String getUsername() {
		return sp.getString("username", null);
	}

	

	public void setPassword(String password) {
		this.editor.putString("password", password);
		this.editor.commit();
	}

	public String getPassword() {
		return sp.getString("password", null);
	}

	public void setPort(String port) {
		this.editor.putString("port", port);
		this.editor.commit();
	}

	public String getPort() {
		return sp.getString("port", null);
	}

	public void setGatewayuri(String gatewayuri) {
		this.editor.putString("gatewayuri", gatewayuri);
		this.editor.commit();
	}

	public String getGatewayuri() {
		return sp.getString("gatewayuri", null);
	}

	/**
	 * The key "gateway_ip" is separate from "gateway" and "gatewayuri", so the three values are
	 * stored independently.
	 */
	public void setGatewayip(String gateway_ip) {
		this.editor.putString("gateway_ip", gateway_ip);
		this.editor.commit();
	}

	public String getGatewayip() {
		return sp.getString("gateway_ip", null);
	}

	public void setGateway(String gateway) {
		this.editor.putString("gateway", gateway);
		this.editor.commit();
	}

	public String getGateway() {
		return sp.getString("gateway", null);
	}

	
	public void setSessionid(String sessionid) {
		this.editor.putString("sessionid", sessionid);
		this.editor.commit();
	}

	public String getSessionid() {
		return sp.getString("sessionid", null);
	}

	public void setSavepwd(boolean save_pwd) {
		this.editor.putBoolean("savepwd", save_pwd);
		this.editor.commit();
	}

	public boolean getSavepwd() {
		return sp.getBoolean("savepwd", false);
	}

	public void setLoginauto(boolean login_auto) {
		this.editor.putBoolean("loginauto", login_auto);
		this.editor.commit();
	}

	public boolean getLoginauto() {
		return sp.getBoolean("loginauto", false);
	}

	public void setFirstlogin(boolean firstlogin) {

		this.editor.putBoolean("firstlogin", firstlogin);
		this.editor.commit();

	}

	/**
	 * Defaults to true, so a fresh install reads as a first login until false is stored.
	 */
	public boolean getFirstlogin() {
		return sp.getBoolean("firstlogin", true);
	}
	
	public void setFirstAccess(boolean firstAccess) {

		this.editor.putBoolean("firstAccess", firstAccess);
		this.editor.commit();

	}

	/**
	 * Also defaults to true when the key has never been set.
	 */
	public boolean getFirstAccess() {
		return sp.getBoolean("firstAccess", true);
	}
	public void setEditable(boolean editable) {
		this.editor.putBoolean("editable", editable);
		this.editor.commit();
	}

	public boolean getEditable() {
		return sp.getBoolean("editable", false);
	}

	public void setIsctrl(boolean isctrl) {

		this.editor.putBoolean("isctrl", isctrl);
		this.editor.commit();
	}
	public void setIsprompt(boolean isprompt) {
		
		this.editor.putBoolean("isprompt", isprompt);
		this.editor.commit();
	}
	
	/**
	 * Defaults to true, unlike isctrl and editable, which default to false.
	 */
	public boolean getIsprompt() {
		
		return sp.getBoolean("isprompt", true);
	}

	public boolean getIsctrl() {
		return sp.getBoolean("isctrl", false);
	}
	


	/**
	 * Written by VersionUpdate.getServerVersion after the version tag is parsed. updateVersionAuto
	 * reads it back so it can prompt before the network check finishes.
	 */
	public void setServerVersion(String serverVersion) {
		this.editor.putString("serverVersion", serverVersion);
		this.editor.commit();
	}

	public String getServerVersion() {
		return sp.getString("serverVersion", null);
	}
	
	public void setDownLoadFile(String downLoadFile) {
		this.editor.putString("downLoadFile", downLoadFile);
		this.editor.commit();
	}

	/**
	 * Null until a version file containing the download tag has been read.
	 */
	public String getDownLoadFile() {
		return sp.getString("downLoadFile", null);
	}
	public void setReleaseNotes(String releaseNotes) {
		this.editor.putString("releaseNotes", releaseNotes);
		this.editor.commit();
	}

	public String getReleaseNotes() {
		return sp.getString("releaseNotes", null);
	}
	
	/**
	 * Removes every key, including cookies, credentials and cached update data. sp is then null,
	 * so reads need a new instance.
	 */
	public void clearShare(){
		this.editor.clear();
		this.editor.commit();
		this.sp = null;
		
	}
}
