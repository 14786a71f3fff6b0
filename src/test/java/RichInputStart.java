/*
 * Renders the launch screen under Robolectric with native graphics once the address lookup has
 * settled. It polls until the address progress view leaves VISIBLE, gives the main looper one more
 * second, then draws the decor view into a full-size ARGB bitmap.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import regeo.RegeoStandIn;

/**
 * The host's part: starts the AMap stand-in, gives the device a last known location, launches the
 * manifest's launcher activity and writes its screen to target/rich-input.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class RichInputStart {
  @Test
  public void start() throws Exception {
    RegeoStandIn.start();
    Application app = RuntimeEnvironment.getApplication();
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(30.2782);
    location.setLongitude(120.1445);
    // Set before the activity is built, so the fix exists whenever it is queried.
    shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The activity class comes from the launcher intent's component, so this follows whatever the
    // manifest declares.
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    View addr = activity.findViewById(com.czfw.app.R.id.rich_input_addr_progress);
    // Real sleeps let background threads progress, while idleFor runs main-looper tasks as they
    // come due. The loop runs at most 200 rounds of 50 ms, about 10 s, then continues regardless.
    for (int i = 0; i < 200 && addr.getVisibility() == View.VISIBLE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/rich-input.png")) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
