/*
 * Exercises the engine's content download and the video commands by sending nativefn lines to the
 * page console through DotHost and reading the callCallback replies the page receives.
 * DotHost.engineDownload sets what the engine reports. A file placed in the engine's cache lets
 * the video play, and VideoViewController's state and the count of SurfaceViews in the game frame
 * are checked. The steps share one launched Dot and run in order: later steps rely on the earlier
 * registration, the cached file and the numbered callbacks.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Content download progress as the engine reports it, and the video commands (the engine's cache, a missing file). */
@RunWith(RobolectricTestRunner.class)
public class BridgeContentVideoTest {
    private Dot dot;

    @Test
    public void downloadProgressAndVideo() throws Exception {
        dot = DotHost.launch(true);

        // The engine reports 1000 bytes in total with 400 done, and progressDownloadInit echoes
        // these two numbers in callback 2's reply.
        DotHost.engineDownload(1000, 400);
        // Callback 1 answers only when the download finishes, so this command itself gives no
        // reply.
        DotHost.command(dot, "nativefn:registerProgressDownload{\"callback\":1}");
        assertEquals("callCallback(2, {\"total_size\":1000, \"downloaded_size\":400});",
                DotHost.command(dot, "nativefn:progressDownloadInit{\"callback\":2}", 1).get(0));
        // A total of -1 means all is done, which should make registered callback 1 answer with
        // null.
        DotHost.engineDownload(-1, 0);
        List<String> later;
        // replies(1) waits up to 10 s per round; the loop stops on an empty round (a timeout) or
        // on the completion reply, and the assertTrue below catches the timeout.
        do {
            later = DotHost.replies(1);
        } while (!later.isEmpty() && !later.contains("callCallback(1, null);"));
        assertTrue(later.contains("callCallback(1, null);"));
        // Indexed by -total, so -2 gives "Download failed" and -3 gives "Extract bundle failed";
        // the first two entries are never read.
        String[] failures = {"", "", "Download failed", "Extract bundle failed"};
        for (int total = -2; total >= -3; total--) {
            DotHost.engineDownload(total, 0);
            DotHost.command(dot, "nativefn:registerProgressDownload{\"callback\":3}");
            // The failure reaches registered callback 3, not callback 4 of the command just sent.
            assertEquals("[callCallback(3, \"CProxy: multi_precache failed::" + failures[-total] + "\");]",
                    DotHost.command(dot, "nativefn:progressDownloadInit{\"callback\":4}", 1).toString());
        }

        // Nothing is cached under "missing", so the reply comes at once with fileNotExist.
        assertEquals("[callCallback(5, {\"fileNotExist\":true});]",
                DotHost.command(dot, "nativefn:playVideo{\"file\":\"missing\",\"callback\":5}").toString());

        // From the engine's cache: plays over the page, holds while paused, answers {} when it has played to its end.
        VideoViewController video = DotBootController.getVideoViewController();
        // DotHost writes a one-byte placeholder, and its media player gives every source a 5000 ms
        // duration, so intro plays for 5 s.
        DotHost.cache("Content/lang/video/intro.m4v");
        // Callback 6 answers only at the end of playback, so no reply comes yet.
        assertEquals("[]", DotHost.command(dot, "nativefn:playVideo{\"file\":\"intro\",\"volume\":\"0.8\",\"callback\":6}").toString());
        assertEquals(VideoViewController.State.STARTED, video.getVideoState());
        assertEquals(1, videoSurfaces());
        DotHost.command(dot, "nativefn:pauseVideo{}");
        assertEquals(VideoViewController.State.PAUSED, video.getVideoState());
        // Three seconds paused, out of a 5 s clip, must load nothing at all into the page.
        DotHost.settle(3000);
        assertEquals("[]", DotHost.takeLoaded().toString());
        DotHost.command(dot, "nativefn:resumeVideo{}");
        assertEquals(VideoViewController.State.STARTED, video.getVideoState());
        // The remaining playback ends within the 10 s wait; then callback 6 gets {} and the player
        // is STOPPED.
        assertEquals("[callCallback(6, {});]", DotHost.replies(1).toString());
        assertEquals(VideoViewController.State.STOPPED, video.getVideoState());

        DotHost.command(dot, "nativefn:playVideo{\"file\":\"intro\",\"callback\":7}");
        // Stopping removes the video surface, and callback 7 never answers, as the silent 3 s
        // settle shows.
        DotHost.command(dot, "nativefn:stopVideo{}");
        assertEquals(0, videoSurfaces());
        DotHost.settle(3000);
        assertEquals("[]", DotHost.takeLoaded().toString());

        // The user leaves and comes back while a video is set up, then while one plays, and the page at once plays one
        // at a volume: it plays to its end. The player fails on calls its state forbids.
        ShadowMediaPlayer.setCreateListener((mp, player) -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // console() sends without settling, and one idle of the main looper sets the video up
        // before the activity pauses.
        DotHost.console(dot, "nativefn:playVideo{\"file\":\"intro\",\"callback\":8}");
        shadowOf(Looper.getMainLooper()).idle();
        DotHost.dot.pause().resume();
        assertEquals("[callCallback(8, {});]", DotHost.replies(1).toString());
        DotHost.command(dot, "nativefn:playVideo{\"file\":\"intro\",\"callback\":9}");
        DotHost.dot.pause().resume();
        // Started while callback 9's video is playing, only callback 10 replies once this one
        // plays to its end.
        DotHost.command(dot, "nativefn:playVideo{\"file\":\"intro\",\"volume\":\"0.5\",\"callback\":10}");
        assertEquals("[callCallback(10, {});]", DotHost.replies(1).toString());
    }

    /**
     * Counts only direct children of the frame whose class is exactly SurfaceView; subclasses are
     * not counted.
     */
    private int videoSurfaces() {
        int n = 0;
        for (int i = 0; i < dot.getGameViewController().getFrameView().getChildCount(); i++) {
            n += dot.getGameViewController().getFrameView().getChildAt(i).getClass() == SurfaceView.class ? 1 : 0;
        }
        return n;
    }
}
