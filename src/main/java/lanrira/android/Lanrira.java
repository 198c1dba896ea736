/*
 * Starts LanriraActivity to log in to or out of the VPN, and passes the gateway address, user
 * name, password and an on/off flag as intent extras. Login saves these values so that a later
 * logout can send them again. As the state callback, it stores each state string in GloableData
 * and then forwards it to every registered PrirarixLanriraCallback in the order they were added.
 * Logout drops the singleton, so the next getInstance builds a new object with an empty callback
 * list.
 */
package lanrira.android;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cn.com.prirarix.oa.utils.SharePreference;

/**
 * Singleton that starts LanriraActivity for login and logout, and relays state strings to
 * registered callbacks.
 */
public class Lanrira implements LanriraStateCallback{
	/**
	 * This is static and shared by all instances; both constructors except the no-arg one
	 * overwrite it.
	 */
	static Context context;
	private static Lanrira instance;

	String lanriraServerAddress;
	String username;
	String password;
	
	private String session;
	
	SharePreference sp;
	
	boolean isOpenVpn=false;
		
	List<PrirarixLanriraCallback> callbackList=new ArrayList<PrirarixLanriraCallback>();

	
	public Lanrira() {
	
	}

	public Lanrira(Context context) {
		Lanrira.context = context;	
		GloableData.lanriraStateCallback = this;
	}

	/**
	 * Only the call that creates the instance uses the given context, either the first call or the
	 * first call after logout clears it; later calls ignore the argument.
	 */
	public static Lanrira getInstance(Context context) {
		if (instance == null) {
			instance = new Lanrira(context);
		}
		return instance;
	}
	public void initPrirarixLanriraCallback(PrirarixLanriraCallback r){
		callbackList.add(r);
	}

	public void doVpnlogin(String lanriraIP,String userName,String psw){
		this.username = userName;
		this.password = psw;
		this.lanriraServerAddress = lanriraIP;
		isOpenVpn = true;
        
		Intent oIntent = new Intent();
		oIntent.setClass(context, LanriraActivity.class);
		oIntent.putExtra("isOpenVpn", isOpenVpn);
		oIntent.putExtra("gw_ip", lanriraIP);
		oIntent.putExtra("un", userName);
		oIntent.putExtra("pwd", psw);
		context.startActivity(oIntent);
	}

	public void doVpnLogout(){
		// state "5" means the VPN is connected
		if ("5".equals(GloableData.lanriraState)) {
			isOpenVpn=false;
			Intent oIntent = new Intent();
			oIntent.setClass(context, LanriraActivity.class);
			oIntent.putExtra("isOpenVpn", isOpenVpn);
			oIntent.putExtra("gw_ip", lanriraServerAddress);
			oIntent.putExtra("un", username);
			oIntent.putExtra("pwd", password);
			context.startActivity(oIntent);
			// Clearing the singleton discards the saved credentials and registered callbacks, so
			// callers must register again after the next getInstance.
			instance = null;
		} else {
			instance = null;
		}
	}
	
	public String getPostUrl(){
		return GloableData.staticPostUrl;
	}
	
	@Override
	public void stateChange(String state){		
		// The state is stored before any callback runs, so a callback that reads
		// GloableData.lanriraState sees the new value.
		GloableData.lanriraState=state;
		for(PrirarixLanriraCallback e:callbackList){
            e.vpnNetInfo(state);
		}
	}

}
