/*
 * Exposes the native core as static methods. The static block runs once, on first use of the
 * class, so every call below loads the bridge first. proxyPlatform holds a Go reference number and
 * sends protect calls from Java to the Platform that number refers to.
 */
package com.weldavan.mihomo;

import go.Seq;

public abstract class Mihomo {
    static {
        // Seq must be ready before _init, which registers this package with it.
        Seq.touch();
        _init();
    }

    private Mihomo() {}

    // Calling this is enough to run the static initializer above.
    public static void touch() {}

    private static native void _init();

    public static native void initialize(String homeDir);

    public static native void start(String configPath, int tunFd, Platform platform);

    public static native void stop();

    public static native void networkChanged();

    public static native String version();

    public static native String stats();

    public static native String readLogs();

    public static native void clearLogs();

    public static native void validateConfig(String yamlContent);

    public static final class proxyPlatform implements Seq.Proxy, Platform {
        private final int refnum;

        public proxyPlatform(int refnum) {
            this.refnum = refnum;
            // Tracking ties this wrapper to the Go reference for its lifetime.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native boolean protect(int fd);
    }
}
