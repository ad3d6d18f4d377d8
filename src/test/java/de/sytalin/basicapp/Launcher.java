/*
 * Launches the app as a device would: local update and quiz servers are started, the app's
 * preferences and Quiz.KEYURL point at them, the package's launcher activity is built, and the
 * services it started are run. It then prints the title, the drawer entries, the page text and any
 * open dialog, and saves a screenshot with the drawer open. Host.Runner keeps httpclient's own
 * org.apache.http classes so the app's HTTPS client works, native graphics mode lets the window
 * draw real pixels, and the qualifiers fix a 360 by 640 dp screen. The single test asserts
 * nothing: its results are the console lines and the PNG.
 */
package de.sytalin.basicapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.quiz.model.Quiz;
import de.sytalin.basicapp.standin.QuizServer;
import de.sytalin.basicapp.standin.UpdateServer;
import de.torsafen.renoapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device would, with the stand-in servers on this machine, and shows what it
 * shows. Not named like a test: run it with {@code mvn -B test -Dtest=Launcher}.
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boot runs before anything else touches the app, so the device id and the download
        // provider are in place before the launch.
        Host.boot();
        File updates = Files.createTempDirectory("updates").toFile();
        // Both servers close at the end of this block, after the screenshot, so every request made
        // during the launch finds them running.
        try (UpdateServer updateServer = new UpdateServer(updates); QuizServer quizServer = new QuizServer(Quiz.KEYKEY)) {
            // commit writes synchronously, unlike apply, so the server address is stored before
            // the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_server", updateServer.authority()).commit();
            Quiz.KEYURL = quizServer.keyUrl();

            // The launch intent comes from the package manager, so the activity a device would
            // open is the one built; the cast to MainActivity below relies on that being the
            // launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcherActivity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
            // Robolectric only records started services, so the launch's background work reaches
            // the servers only once they are run here.
            Host.runStartedServices();

            System.out.println("Titel: " + ((MainActivity) activity).getSupportActionBar().getTitle());
            ListAdapter entries = ((ListView) activity.findViewById(R.id.listview_drawer)).getAdapter();
            for (int i = 0; i < entries.getCount(); i++) {
                System.out.println("Menü: " + entries.getItem(i));
            }
            HtmlFragment page = (HtmlFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
            // The shown page's HTML is taken from WebView's loadDataWithBaseURL record and reduced
            // to its body text with Jsoup.
            String html = shadowOf(page.getVbmWebview()).getLastLoadDataWithBaseURL().data;
            System.out.println("Inhalt: " + Jsoup.parse(html).body().text());
            // getShownDialogs keeps dismissed dialogs as well, hence the isShowing check.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    System.out.println("Dialog: " + message.getText());
                }
            }

            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
            // The main looper is paused, so its clock is advanced by a second to let the drawer
            // finish opening before the window is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, so draw captures the whole window, drawer
            // included.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which for a Maven run is the
            // module's, so the file lands in its target folder.
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Bildschirmfoto: " + png.getAbsolutePath());
        }
    }
}
