// Starts the app under Robolectric, its host here: the phone set up as a user has it, the vendor's
// web server and the diagnosis server stand-ins, a booster stand-in in reach, then the real App and
// MainActivity. Draws the window frame by frame, about 16 ms of real time apart as a phone's display
// does, until Home's line animation has ended and its buttons have come in, then prints what Home
// shows and writes a screenshot to target/home.png. Run: mvn -q test -Dtest=Launcher
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.widget.TextView;

import com.PrivoBex.SoundBooster.BoosterBluetooth;
import com.PrivoBex.SoundBooster.MainActivity;
import com.insideperformance.insideperformance.insideperformance.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Phone.setUp();
        VendorServer.start();
        Booster booster = new Booster();
        booster.diagPort = DiagnosisServer.start().port();
        booster.powerOn();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View edit = activity.findViewById(R.id.id154);
        for (long end = System.currentTimeMillis() + 10000;
                (edit.getVisibility() != View.VISIBLE || edit.getScaleX() != 1f) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }

        System.out.println("Home of " + activity.getString(R.string.app_name) + ":");
        System.out.println("  booster: " + BoosterBluetooth.getConnectionState());
        for (int i = 1; i <= 5; i++) {
            View row = activity.findViewById(activity.getResources().getIdentifier("id10" + i, "id", activity.getPackageName()));
            TextView title = (TextView) activity.findViewById(activity.getResources().getIdentifier("id11" + i, "id", activity.getPackageName()));
            System.out.println("  profile row " + i + ": " + title.getText() + (row.getVisibility() == View.VISIBLE ? "" : " (inactive)")
                    + (row.isSelected() ? " (selected)" : ""));
        }
        System.out.println("  switch: " + (activity.findViewById(R.id.id153).isSelected() ? "on" : "off"));
        System.out.println("  arc value: " + text(activity, R.id.seekArcProgress));
        System.out.println("  signal icon: " + activity.getResources().getResourceEntryName(
                shadowOf(activity.findViewById(R.id.bl0).getBackground()).getCreatedFromResId()));
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.id154, R.id.id240, R.id.id250, R.id.id153}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : ", ").append(text(activity, id));
            }
        }
        System.out.println("  buttons shown: " + shown);

        // the screen as the display shows it: what the last frames drew
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
