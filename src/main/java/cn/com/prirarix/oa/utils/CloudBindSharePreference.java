/*
 * Stores one string per user name in the private "cloudbind" preferences file, using the user name
 * itself as the key. Each write is committed at once, and a name that was never saved reads back
 * as null.
 */
package cn.com.prirarix.oa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CloudBindSharePreference {

	private String PROGRAMNAME = "cloudbind";
	SharedPreferences sp;
	SharedPreferences.Editor editor;

	public CloudBindSharePreference(Context context) {
		sp = context.getSharedPreferences(PROGRAMNAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setLanriraBindInfo(String lanriraUserName, String CloudInfo) {
		this.editor.putString(lanriraUserName, CloudInfo);
		this.editor.commit();
	}

	public String getLanriraBindInfo(String lanriraUserName) {
		return sp.getString(lanriraUserName, null);
	}

	/**
	 * Empties the whole file, not just one binding, so every user's entry is removed.
	 */
	public void clearShare() {
		this.editor.clear();
		this.editor.commit();
		this.sp = null;
	}
}
