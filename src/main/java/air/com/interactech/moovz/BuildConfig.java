package air.com.interactech.moovz;

/**
 * The app's build configuration. Read by name at run time (Utilities.getBuildConfigValue).
 * BASE_URL points at the replacement back end on this machine (stubs/server), on the port that the setting
 * backend.port names (the build passes it; 18080 by default).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "air.com.interactech.moovz";
    public static final String BASE_URL = "http://127.0.0.1:" + System.getProperty("backend.port", "18080");
}
