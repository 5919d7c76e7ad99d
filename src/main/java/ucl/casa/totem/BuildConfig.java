package ucl.casa.totem;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
