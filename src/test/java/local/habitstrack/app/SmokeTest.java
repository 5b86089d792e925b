package local.habitstrack.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    android.webkit.WebView web = (android.webkit.WebView) ((android.widget.FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("X " + web);
  }
}
