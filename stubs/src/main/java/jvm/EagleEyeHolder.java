package jvm;

/**
 * STAND-IN for the holder of a patched JDK where the agent publishes its hook.
 */
public final class EagleEyeHolder {

    public static volatile IEagleEye instance;

    private EagleEyeHolder() {
    }
}
