package unnamed;

import java.io.File;

public final class ia {
    // The core's home dir, made when missing.
    public static File F(File filesDir) {
        File home = new File(filesDir, "mihomo");
        // A failed mkdirs is not reported here. Callers hit it when they use home.
        home.mkdirs();
        return home;
    }
}
