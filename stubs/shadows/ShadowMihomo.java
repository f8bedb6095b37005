/*
 * Robolectric runs these static methods in place of Mihomo's; logs and homeDir are static, so they
 * carry over between tests in one JVM unless cleared.
 */
package shadows;

import com.weldavan.mihomo.Mihomo;
import com.weldavan.mihomo.Platform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Stand-in for the Go proxy core behind Mihomo's natives: it checks configs and keeps a log, but
// proxies nothing.
@Implements(Mihomo.class)
public class ShadowMihomo {
    private static final List<String> logs = new ArrayList<>();
    private static String homeDir;

    @Implementation
    protected static void initialize(String homeDir) throws IOException {
        if (!Files.isDirectory(Paths.get(homeDir))) {
            throw new IOException(homeDir + " is not a directory");
        }
        ShadowMihomo.homeDir = homeDir;
    }

    @Implementation
    protected static void start(String configPath, int tunFd, Platform platform) throws IOException {
        validateConfig(Files.readString(Paths.get(homeDir).resolve(configPath)));
        logs.add("started with " + configPath + " on fd " + tunFd);
    }

    @Implementation
    protected static void stop() {
        logs.add("stopped");
    }

    @Implementation
    protected static String version() {
        return "stand-in core 1.0 (no proxy)";
    }

    @Implementation
    protected static String readLogs() {
        return String.join("\n", logs);
    }

    @Implementation
    protected static void clearLogs() {
        logs.clear();
    }

    @Implementation
    protected static void validateConfig(String yamlContent) {
        if (!(new Yaml().load(yamlContent) instanceof Map)) {
            throw new IllegalArgumentException("config is not a YAML mapping");
        }
    }
}
