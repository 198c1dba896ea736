/*
 * Holds an application name, parameter string and MD5 string on top of the inherited WebResource
 * state, with plain getters and setters and no checks.
 */
package lanrira.android;

/**
 * TCP资源清单配置类
 * 继承自WebResource调用基类
 *
 */
public class TcpResource extends WebResource {
    private String appName; //应用名
    private String appParam;//应用参数
    private String md5;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppParam() {
        return appParam;
    }

    public void setAppParam(String appParam) {
        this.appParam = appParam;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

}
