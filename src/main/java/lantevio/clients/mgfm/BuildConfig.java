package lantevio.clients.mgfm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
