/*
 * Checks the app's default uncaught-exception handler end to end. Calling it must end the process
 * with status 1, and a SecurityManager turns that exit into a SecurityException so the test JVM
 * survives. The handler must also start CrashActivity, which writes crash.log and sends a report
 * that /test/crashes lists.
 */
package gcd.bint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gcd.bint.activity.CrashActivity;

/** S9 crash: an uncaught exception opens CrashActivity, which keeps the log and sends the report. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Rule
    public final Host host = new Host();

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsReported() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier manager is kept so that finally can put it back whatever the handler does.
        SecurityManager previous = System.getSecurityManager();
        // the handler ends the process after starting the crash screen: keep the test JVM alive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission lets every other check pass, including putting the old
            // manager back, so that only exit is refused.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Called directly on the test thread; reaching fail means the handler returned without
            // trying to exit.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("scan failed"));
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        // Waits for the last CrashActivity to exist and to be finishing before its log is read.
        assertTrue(host.until(() -> host.last(CrashActivity.class) != null && host.last(CrashActivity.class).isFinishing(), 10000));
        CrashActivity crash = host.last(CrashActivity.class);
        String log = new String(Files.readAllBytes(new File(crash.getExternalFilesDirs("logs")[0], "crash.log").toPath()));
        assertTrue(log.contains("StackTrace: java.lang.IllegalStateException: scan failed"));

        JSONArray reports = new JSONArray(Host.call("/test/crashes", null).body().string());
        // The newest report is the last in the array, and its deviceInfo must be how the log file
        // begins.
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertTrue(report.getString("stackTrace").startsWith("java.lang.IllegalStateException: scan failed"));
        assertTrue(log.startsWith(report.getString("deviceInfo")));
    }
}
