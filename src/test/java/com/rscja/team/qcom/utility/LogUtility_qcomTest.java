/*
 * Checks LogUtility_qcom's static switches: debug lines reach logcat only after setDebug(true),
 * and file logging appends to the file chosen first. The switches are static, so tearDown turns
 * both off, or they would carry into later tests.
 */
package com.rscja.team.qcom.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtility_qcomTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        LogUtility_qcom.setDebug(false);
        LogUtility_qcom.setWriteLog(false);
    }

    @Test
    public void debugGoesToLogcatWithCutTag() {
        LogUtility_qcom.myLogDebug("ReaderConnection", "quiet");
        // Debug is off, so nothing is logged.
        assertTrue(ShadowLog.getLogsForTag("DeviceAPI_ReaderConnect").isEmpty());
        LogUtility_qcom.setDebug(true);
        LogUtility_qcom.myLogDebug("ReaderConnection", "hello");
        // "DeviceAPI_" (10 characters) plus "ReaderConnection" (16) would be 26; the tag is cut to
        // 23, the old Android limit, leaving "DeviceAPI_ReaderConnect".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DeviceAPI_ReaderConnect");
        // The message keeps the full, uncut tag before "==>".
        assertEquals("ReaderConnection==>hello", logs.get(0).msg);
    }

    @Test
    public void fileLogAppendsToCallersFileAndKeepsItOnBadPath() throws Exception {
        File dir = new File(folder.getRoot(), "logs");
        // The logs folder does not exist yet, so the file log must create it.
        LogUtility_qcom.setWriteLog(true, dir.getPath(), "log.txt");
        LogUtility_qcom.myLogErr("Tag", "first");
        // An empty path is refused and the earlier file is kept, so "second" also goes to log.txt
        // and not to other.txt.
        LogUtility_qcom.setWriteLog(true, "", "other.txt");
        LogUtility_qcom.myLogInfo("Tag", "second");
        // Only this test's tag: threads left by other tests may log too.
        List<String> lines = Files.readAllLines(new File(dir, "log.txt").toPath());
        // Each line carries a prefix before the tag, so the test matches " Tag==>" inside the line
        // and then checks the ends.
        lines.removeIf(line -> !line.contains(" Tag==>"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("Tag==>first"));
        assertTrue(lines.get(1).endsWith("Tag==>second"));
    }
}
