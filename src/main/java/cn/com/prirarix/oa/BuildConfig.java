package cn.com.prirarix.oa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
