/*
 * main runs the one run test through JUnitCore so Robolectric supplies Android; each input line's
 * first word is the method, and the rest, or the file named after @, its argument.
 */
package dart;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// Stand-in for the Flutter UI: sends a method call per input line and prints replies and status
// events; README tells how. Started by main(), not by surefire.
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The core's worker thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        FlutterUi ui = new FlutterUi(event -> System.out.println("status: " + event));
        ui.stream("listen");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            boolean asked = shadowOf(ui.activity).peekNextStartedActivityForResult() != null;
            if (asked && (words[0].equals("allow") || words[0].equals("deny"))) {
                ui.consent(words[0].equals("allow"));
            } else if (!words[0].isEmpty()) {
                String argument = words.length < 2 ? null
                        : words[1].startsWith("@") ? Files.readString(Paths.get(words[1].substring(1))) : words[1];
                ui.send(FlutterUi.METHOD, words[0], argument, reply -> System.out.println(words[0] + " -> " + reply.text));
                if (shadowOf(ui.activity).peekNextStartedActivityForResult() != null) {
                    System.out.println("VPN consent asked: allow or deny?");
                }
            }
        }
        ui.controller.destroy();
    }
}
