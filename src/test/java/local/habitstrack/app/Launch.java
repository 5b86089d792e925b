/*
 * Starts MainActivity under Robolectric with the Health Connect service registered, reads the
 * asset file the WebView loaded, and prints its URL, title and length, then whether each of the
 * four bridges is registered. Nothing is asserted; the output is only for a reader.
 */
package local.habitstrack.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.HealthConnect;

/** Starts the app: MainActivity under Robolectric, with its page loaded (mvn test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    HealthConnect.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout content = activity.findViewById(android.R.id.content);
    WebView web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    String page;
    // Only the part after the last slash is used as the asset name, so this works for files at the
    // top of the assets folder.
    try (InputStream in = activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    System.out.println("HabitTap started: " + url + " ("
      + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + ", " + page.length() + " bytes)");
    for (String bridge : new String[] {"Android", "Member", "Gifts", "Updates"})
      System.out.println("  bridge " + bridge + ": "
        + (shadowOf(web).getJavascriptInterface(bridge) != null ? "joined" : "missing"));
  }
}
