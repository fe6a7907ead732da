/*
 * Starts the app's launcher activity against the stub backend and follows it to the landing
 * screen. Once that screen shows any text, the test prints the screen's name and its texts. It
 * then checks that a drawing of the window was written to a non-empty file.
 */
package com.fentenex.moovz.moovz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The start command: the launcher activity with no session stored sends the user to the landing page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsTheLandingPage() throws Exception {
        AppHost.server();
        MainActivity main = AppHost.launch().get();
        InitialFlowActivity landing = AppHost.follow(main, InitialFlowActivity.class);
        AppHost.waitFor(() -> !AppHost.texts(landing).isEmpty());
        List<String> texts = AppHost.texts(landing);
        // The output path comes from the start.png system property and falls back to
        // target/start.png, relative to the working directory.
        File png = AppHost.screenshot(landing, new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("Screen: " + landing.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
