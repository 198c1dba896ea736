/*
 * Plain holder for one application entry: server, login and password, policy, rid, application
 * name, command, two integer type values and a description. Each field has a getter and setter
 * that store the value as given, with no checks or derived values.
 */
package lanrira.android;

/*
 * encapsulate the application config
 * some attribute of the application
 */

public class Vapp {
	String appServer;
	String appLogin;
	String appPasswd;
	String appPolicy;

	String rid;
	String application;
	String command;
	/**
	 * type and ieType are plain ints with no range checks; the class gives them no meaning of its
	 * own.
	 */
	int type;
	int ieType;
	String desp;

	/**
	 * Until set, String fields are null and int fields are 0.
	 */
	public Vapp() {
	}

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	/**
	 * The accessor names use "ieType" spelling with a lower-case "ie", unlike the other getters'
	 * capitalisation.
	 */
	public int getieType() {
		return ieType;
	}

	public void setieType(int iEtype) {
		this.ieType = iEtype;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAppServer() {
		return appServer;
	}

	public void setAppServer(String appServer) {
		this.appServer = appServer;
	}

	public String getAppLogin() {
		return appLogin;
	}

	public void setAppLogin(String appLogin) {
		this.appLogin = appLogin;
	}

	public String getAppPasswd() {
		return appPasswd;
	}

	public void setAppPasswd(String appPasswd) {
		this.appPasswd = appPasswd;
	}

	public String getAppPolicy() {
		return appPolicy;
	}

	public void setAppPolicy(String appPolicy) {
		this.appPolicy = appPolicy;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
