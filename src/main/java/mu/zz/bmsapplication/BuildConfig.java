package mu.zz.bmsapplication;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
