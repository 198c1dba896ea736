/*
 * Activity that holds a gateway address, user name and password in public fields. UserLoginIO sets
 * all three at once, and getUserLoginInfo builds a new UserLoginInfo with fixed values, replacing
 * any earlier one.
 */
package prirarix.android.interfaceIO;

import android.app.Activity;
import android.os.Bundle;

import prirarix.android.bean.UserLoginInfo;

public class UserLoginInterface extends Activity {
	public String gateway_ip;
	public String  username;
	public String password;
	private UserLoginInfo userLoginInfo;

	/**
	 * Values are stored exactly as given, with no checks, so nulls are kept too.
	 */
	public void UserLoginIO(String gatewayIp,String username,String password){
		this.gateway_ip = gatewayIp;
		this.username = username;
		this.password = password;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserLoginIO(gateway_ip, username, password);

	}


	public void getUserLoginInfo(){
		//set userLoginInfo fields, temporary
		userLoginInfo = new UserLoginInfo();

		userLoginInfo.setGateway_ip("192.168.197.113");
		userLoginInfo.setUsername("demo_user");
		userLoginInfo.setPassword("<PASSWORD>");
	}
}
