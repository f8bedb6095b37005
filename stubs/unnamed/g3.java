package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Stand-in for Kotlin's Charsets.
public final class g3 {
    public static final Charset a = StandardCharsets.UTF_8;
}
