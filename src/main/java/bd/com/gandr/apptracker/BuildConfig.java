package bd.com.gandr.apptracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
