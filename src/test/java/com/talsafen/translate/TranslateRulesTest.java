/*
 * Checks the rules the offline translation depends on. OfflineConnector.getRealDirName picks the
 * direction from the letters of the text, and the first start writes engine files under the path
 * OfflineDirectionsController reports. A start made after finish reads its topics back and still
 * translates.
 */
package com.talsafen.translate;

import android.app.Activity;
import android.content.Context;
import android.widget.Spinner;

import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.offlinelib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** The rules the offline translation rests on: auto direction, installed engine data, second start. */
@RunWith(RobolectricTestRunner.class)
public class TranslateRulesTest {

    @After
    public void tearDown() {
        // Releases the engine and dictionary, so a later start in this process begins again from
        // stored data.
        OfflineTranslateTest.finish();
    }

    @Test
    public void autoDirectionFollowsScript() {
        // Most letters are Latin, yet "re" comes back, so any Cyrillic share above the threshold
        // wins.
        assertEquals("re", OfflineConnector.getRealDirName("er", "Привет world"));
        // An upper-case input still returns the lower-case name.
        assertEquals("er", OfflineConnector.getRealDirName("RE", "hello"));
        assertEquals("re", OfflineConnector.getRealDirName("er", "ab в"));   // half of three letters, rounded down
        // Empty text has no Cyrillic letters, so it maps to "er".
        assertEquals("er", OfflineConnector.getRealDirName("re", ""));
        // A direction that is neither "er" nor "re" comes back unchanged.
        assertEquals("eg", OfflineConnector.getRealDirName("eg", "Привет"));
        assertNull(OfflineConnector.getRealDirName(null, "Привет"));
    }

    /** The first start installs the built-in directions where the engine reads them; a second start reads its lists from the cache. */
    @Test
    public void installedDataAndSecondStart() throws Exception {
        Context ctx = OfflineTranslateTest.start();
        String root = OfflineDirectionsController.loadInstalledPath(ctx);
        // The dirs file is in INI form: a [Directions] section with one entry per direction code.
        String dirs = read(new File(root, "dirs"));
        assertTrue(dirs, dirs.startsWith("[Directions]\n") && dirs.contains("=er\n") && dirs.contains("=re\n"));
        String topics = read(new File(root, "er/topics/topics.ini"));
        assertTrue(topics, topics.contains("=General.tpi\n") && topics.contains("=Computer.tpi\n"));
        assertTrue(read(new File(root, "er/dicts/dicts.inf")).contains("=general.sdc\n"));
        assertTrue(new File(root, "re/.sec").exists());
        assertTrue(new File(root, "langs/ru.abc").exists());
        // The engine is released between the two starts, so the second start has to rely on what
        // the first wrote.
        OfflineTranslateTest.finish();

        Activity a = OfflineTranslateTest.start();
        assertEquals("General|Computers|", OfflineTranslateTest.items((Spinner) a.findViewById(R.id.spinnerTpl)));
        OfflineTranslateTest.translate(a, "Good morning");
        // The engine translates word by word, which gives the exact phrase waited for here.
        assertTrue(OfflineTranslateTest.result(a), OfflineTranslateTest.waitResult(a, "Хороший утро").contains("Хороший утро"));
    }

    /**
     * Throws if the file is absent, which fails the test at that check.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
