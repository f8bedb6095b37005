package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for gomobile's Java runtime: keeps each Java object that Go refers to by its refnum.
public final class Seq {
    private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }

    public interface Proxy {
        int incRefnum();
    }
}
