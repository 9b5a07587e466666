/*
 * Runs the app as a device would and plays back a script of Unity messages and device events, so a
 * run can be watched through its printed log. Only lines whose first character is # count as
 * comments. A bad number after @frame, @rotate or @wait ends the run.
 */
package fun.calrania.android.plato.core;

import android.app.Activity;

import fun.calrania.android.plato.core.message.MessageBus;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as a device does and plays Unity's part from a script
 * (-Dscript=file), one step a line: "schema payload", @grant, @deny, @frame N, @rotate DEG,
 * @wait MS; lines starting with # are comments. Every log line is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void printLogs() {
        // Set before any test so the logs written during launch are printed too.
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        // Set before launch so an exit during start-up is also caught, and released in finally so
        // the rest of the JVM exits normally again.
        Host.trapExit();
        try {
            ActivityController<Activity> main = Host.launch();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // Only the first space splits, so a payload may hold spaces; a step with no
                // payload gets an empty argument.
                String[] step = line.trim().split(" ", 2);
                String argument = step.length > 1 ? step[1] : "";
                try {
                    switch (step[0]) {
                        case "@grant":
                        case "@deny":
                            Host.answer(main, step[0].equals("@grant"));
                            break;
                        case "@frame":
                            Host.frames(Integer.parseInt(argument));
                            break;
                        case "@rotate":
                            Host.rotate(Integer.parseInt(argument));
                            break;
                        case "@wait":
                            Host.idle(Long.parseLong(argument));
                            break;
                        default:
                            // Any word not listed is taken as a schema and sent straight to the
                            // bus.
                            MessageBus.receive(step[0], argument);
                            break;
                    }
                    // Runs what the step posted before the next line is read.
                    Host.idle(0);
                } catch (Host.Exit exit) {
                    System.out.println(exit.getMessage());
                }
            }
        } finally {
            Host.releaseExit();
        }
    }
}
