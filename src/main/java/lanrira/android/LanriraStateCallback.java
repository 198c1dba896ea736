package lanrira.android;

/**
 * Lanrira implements this, stores each state in GloableData, then forwards it.
 */
public interface LanriraStateCallback {
	/**
	 * 对应的状态
	 * 停止：0
	 * 启动web初始化：1
	 * 获取cookie：2
	 * 获取服务器上传的资源信息：3
	 * 登录vpn：4
	 * 正常连接：5
	 * 发生错误：6
	 * 接收到的信息不合法(一些不是数据包的闲杂信息)：7
	 */
    void stateChange(String state);
}
