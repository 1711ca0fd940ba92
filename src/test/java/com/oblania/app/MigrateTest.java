/*
 * Drives MigrateActivity under Robolectric against the server that Site runs, covering both sides
 * of a migration. In mode 1, the receiving side, the activity checks the server's version and
 * active data and runs the comma-separated commands in remote/1026.txt. It then copies listed
 * files into folders chosen by type and finishes with RESULT_OK or RESULT_CANCELED. The migrate
 * helper starts that side and dismisses each tip dialog while idling the main looper until the
 * activity finishes. In mode 2, the launching side, the activity starts another app's component
 * and ends with whatever result that component returns.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.xway.app.Bumper;
import com.xway.web.FullWebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrateTest {
    /**
     * The active data is 64 filler characters followed by the session. The receiving test expects
     * session=SESSION42 in a later request, which is the part after those 64 characters.
     */
    private static final String ACTIVE = "k".repeat(64) + "SESSION42";
    @Rule
    public final Site site = new Site();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<CharSequence> tips = new ArrayList<>();

    @Before
    public void serverFiles() throws Exception {
        // Version 1.9 lets the migration go on; versionNotNewerCancels overwrites it with higher
        // versions.
        site.put("migrate/version", "1.9");
        site.put("migrate/active", ACTIVE);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the receiving side and answers its tips until it ends; its result code. */
    private int migrate() throws Exception {
        // Mode 1 makes the activity the receiving side, and baseURL points it at this test's
        // server.
        Intent intent = new Intent(app, MigrateActivity.class).putExtra("mode", 1).putExtra("baseURL", site.base);
        MigrateActivity activity = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
        // Each pass records and dismisses any tip that is showing, using its negative button, so
        // no dialog blocks the flow. The loop stops once the activity is finishing.
        Site.idleUntil(() -> {
            AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
            if (tip != null && tip.isShowing()) {
                tips.add(shadowOf(tip).getMessage());
                tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            return activity.isFinishing();
        });
        // This is the code the activity set before finishing, such as RESULT_OK after a full run.
        return shadowOf(activity).getResultCode();
    }

    private boolean asked(String action) {
        // Requests are recorded as path-and-query strings, so a substring such as
        // action=getActiveData shows whether that step was reached.
        return site.server.requests.stream().anyMatch(r -> r.contains("action=" + action));
    }

    @Test
    public void receivingSideRunsCommandsAndMovesFilesIn() throws Exception {
        // The commands run in order: code with ABC, then session, then a tip with a base64-encoded
        // message, then openweb with a base64-encoded HTML body.
        site.put("remote/1026.txt", "code:ABC,session,tip:" + base64("你好") + ",openweb:" + base64("<p>news</p>"));
        // The number after files/ is the file type. The assertions below show where each type
        // lands: types 1 and 4 under the files directory, type 2 at Bumper's data file path, and
        // type 3 under the external files directory.
        site.put("migrate/files/1/save/slot.dat", "slot");
        site.put("migrate/files/2/user.db", "data");
        site.put("migrate/files/3/ext.bin", "ext");
        site.put("migrate/files/4/conf.ini", "conf");
        assertEquals(Activity.RESULT_OK, migrate());

        assertEquals("slot", read(new File(app.getFilesDir(), "save/slot.dat")));
        assertEquals("data", read(new File(Bumper.getDataFilePath(app))));
        assertEquals("ext", read(new File(app.getExternalFilesDir(null), "ext.bin")));
        assertEquals("conf", read(new File(app.getFilesDir(), "conf.ini")));
        // Exactly one tip dialog was seen, and it showed the decoded text.
        assertEquals(List.of("你好"), tips.stream().map(CharSequence::toString).toList());
        // The openweb command started FullWebViewActivity with the decoded HTML in its body extra.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FullWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("<p>news</p>", web.getStringExtra("body"));
        // After the migration, opening manual 2 sends the code and session set by the commands, as
        // the last recorded request shows.
        Bumper.Manual(2);
        String last = site.server.requests.get(site.server.requests.size() - 1);
        assertTrue(last, last.startsWith("manual/2.html") && last.contains("code=ABC") && last.contains("session=SESSION42"));
    }

    @Test
    public void versionNotNewerCancels() throws Exception {
        // Server versions 2.1 and 3.0 both cancel, and the run never gets as far as asking for the
        // active data.
        site.put("migrate/version", "2.1");
        assertEquals(Activity.RESULT_CANCELED, migrate());
        site.put("migrate/version", "3.0");
        assertEquals(Activity.RESULT_CANCELED, migrate());
        assertFalse(asked("getActiveData"));
    }

    @Test
    public void cancelCommandCancels() throws Exception {
        // A lone cancel command ends the run canceled before the file list is requested.
        site.put("remote/1026.txt", "cancel");
        assertEquals(Activity.RESULT_CANCELED, migrate());
        assertFalse(asked("getMigrateFilelist"));
    }

    @Test
    public void filesFailingTheirChecksLeaveNothing() throws Exception {
        // The hash of good.txt is computed with Bumper.fileHash over the server's copy and reused
        // in several list lines below.
        String good = Bumper.fileHash(site.put("migrate/files/1/good.txt", "good").getPath());
        site.put("migrate/files/1/big.txt", "big");
        site.put("migrate/files/1/bad.txt", "bad");
        // Each list line reads type|name|hash|size. big.txt has the right hash but size 999
        // instead of 3, bad.txt carries good's hash, ../evil.txt climbs out of the folder, and
        // odd.txt has type 7. Only good.txt matches on every count.
        site.put("migrate/filelist", "1|big.txt|" + Bumper.fileHash(new File(site.root, "migrate/files/1/big.txt").getPath())
                + "|999\n1|bad.txt|" + good + "|3\n1|../evil.txt|" + good + "|4\n7|odd.txt|" + good + "|4\n1|good.txt|" + good + "|4");
        // Rejected files do not fail the run; it still ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, migrate());
        assertEquals("good", read(new File(app.getFilesDir(), "good.txt")));
        // Neither a rejected file nor its .tmp download copy may remain, and ../evil.txt must not
        // appear beside the files directory.
        for (String name : new String[] {"big.txt", "big.txt.tmp", "bad.txt", "bad.txt.tmp", "../evil.txt", "odd.txt"}) {
            assertFalse(name, new File(app.getFilesDir(), name).exists());
        }
        // The entry whose path leaves the folder is refused before any download request is made
        // for it.
        assertFalse(asked("download&type=1&path=../evil.txt"));
    }

    @Test
    public void failedRequestCancels() throws Exception {
        // With the server down, the requests fail and the receiving side cancels.
        site.server.stop();
        assertEquals(Activity.RESULT_CANCELED, migrate());
    }

    @Test
    public void launchingSideEndsWithTheTargetsResult() {
        // Both answers are tried, to show that the launching side passes back whichever code the
        // target returns.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent intent = new Intent().putExtra("mode", 2).putExtra("package", "com.other").putExtra("className", "com.other.Move");
            MigrateActivity activity = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
            Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(new ComponentName("com.other", "com.other.Move"), launched.getComponent());
            // The target is started as the receiving side, with mode 1 and this app's base URL.
            assertEquals(1, launched.getIntExtra("mode", 0));
            assertEquals(site.base, launched.getStringExtra("baseURL"));
            // The launching side stays open while the target runs and finishes only once the
            // result arrives.
            assertFalse(activity.isFinishing());
            shadowOf(activity).receiveResult(launched, answer, null);
            assertTrue(activity.isFinishing());
            assertEquals(answer, shadowOf(activity).getResultCode());
        }
        // Mode 3, which is neither side, finishes at once with RESULT_CANCELED.
        MigrateActivity other = Robolectric.buildActivity(MigrateActivity.class, new Intent().putExtra("mode", 3)).setup().get();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
