/*
 * Runs SheetsStub on a free port over a temporary folder that holds spreadsheet "book" with one
 * sheet, and points Plugin at it through googlesheetlib.rootUrl. The tests check GetSheetData's
 * JSON and its failure path. Each test gets its own server, and the property is cleared
 * afterwards.
 */
package com.dallatra.googlesheetlib;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import stubs.SheetsStub;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startStub() throws Exception {
        File book = folder.newFolder("book");
        // The second row's quoted field reads as c followed by a quote and a backslash, which the
        // expected JSON escapes. The first row's empty middle cell comes back as null.
        Files.writeString(new File(book, "Sheet1.csv").toPath(), "a,,x\nb,\"c\"\"\\\"\n");
        server = SheetsStub.start(0, folder.getRoot(), "good-key");
        System.setProperty("googlesheetlib.rootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopStub() {
        server.stop(0);
        System.clearProperty("googlesheetlib.rootUrl");
    }

    @Test
    public void readsRangeAsJsonWithEmptyCellsAsNull() {
        assertEquals("[[\"a\", null, \"x\"], [\"b\", \"c\\\"\\\\\"]]", Plugin.GetSheetData("good-key", "book", "Sheet1!A1:C2"));
        // A range past all data gives an empty array rather than null.
        assertEquals("[]", Plugin.GetSheetData("good-key", "book", "Sheet1!E5:F6"));
    }

    @Test
    public void failedRequestGivesNullAndLogs() {
        assertNull(Plugin.GetSheetData("wrong-key", "book", "Sheet1!A1:B2"));
        assertFalse(ShadowLog.getLogsForTag("Unity").isEmpty());
    }
}
