/*
 * Keeps the cloud login in the private "clouduserinfo" preferences file under fixed keys: user
 * name, password, gateway and a save-password flag. Each setter commits immediately, unset strings
 * read as null and the flag reads false.
 */
package cn.com.prirarix.oa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CloudUserInfoSharePreference {
	private String PROGRAMNAME = "clouduserinfo";
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	public CloudUserInfoSharePreference(Context context) {
		sp = context.getSharedPreferences(PROGRAMNAME, Context.MODE_PRIVATE);
		editor = sp.edit();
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

	public void setCloudGateWay(String cloudGateWay) {
		this.editor.putString("cloudGateWay", cloudGateWay);
		this.editor.commit();
	}

	public String getCloudGateWay() {
		return sp.getString("cloudGateWay", null);
	}

	public void setSavePassword(boolean isSavePassword) {
		this.editor.putBoolean("savePassword", isSavePassword);
		this.editor.commit();
	}

	public boolean getSavePassword() {
		return sp.getBoolean("savePassword", false);
	}

	/**
	 * Removes all four keys and commits them. sp is then set to null, so reads need a new instance
	 * built from a Context.
	 */
	public void clearShare() {
		this.editor.clear();
		this.editor.commit();
		this.sp = null;
	}
}
