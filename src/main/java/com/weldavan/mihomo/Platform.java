package com.weldavan.mihomo;

// Host-platform calls the Go core needs.
public interface Platform {
    /**
     * Returns whether the socket fd was marked to bypass the VPN tunnel; the core calls it for its
     * own sockets.
     */
    boolean protect(int fd);
}
