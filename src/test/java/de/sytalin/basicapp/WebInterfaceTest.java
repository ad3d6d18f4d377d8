/*
 * Calls the JavaScript bridge that MainActivity's start page registers as vbmapp directly from
 * Java, as the page script would. The checks cover toasts, the package name and device id, the
 * Lexikon database queries, reading the quiz file, the image popup and the leave dialog. One test
 * calls the bridge from a separate thread to check that its dialogs still reach the main looper
 * and appear after Host.idle. The last two tests cover a table that does not exist and a query
 * without a sort column.
 */
package de.sytalin.basicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.sytalin.basicapp.fragments.HtmlFragment;
import de.sytalin.basicapp.fragments.VBMWebInterface;
import de.torsafen.renoapp.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's bridge "vbmapp". */
@RunWith(RobolectricTestRunner.class)
public class WebInterfaceTest {

    private MainActivity activity;
    private VBMWebInterface vbmapp;

    @Before
    public void start() throws Exception {
        Host.boot();
        activity = Host.startMain();
        HtmlFragment page = (HtmlFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // The bridge is taken from the WebView's registered interfaces, so the tests use the same
        // object the page would.
        vbmapp = (VBMWebInterface) shadowOf(page.getVbmWebview()).getJavascriptInterface("vbmapp");
    }

    @Test
    public void bridgeAnswersThePageFromTheAppsData() {
        vbmapp.showToast("Hallo");
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
        assertEquals("de.torsafen.renoapp", vbmapp.getPackageName());
        assertEquals("4a1f00d5e1c2b3a4", vbmapp.getDeviceID());

        // Asks for 2 entries of Lexikon's item table. The test expects a fixed title for the
        // second one.
        JsonArray entries = JsonParser.parseString(vbmapp.getRandomEntry("Lexikon", "item", 2)).getAsJsonArray();
        assertEquals(2, entries.size());
        assertEquals("Grundierung", entries.get(1).getAsJsonObject().get("Title").getAsString());

        // Arguments are database, table, columns, row limit and sort column. With limit 1 and
        // sorting by item, the only row is Dispersionsfarbe with its plain-text detail.
        JsonArray rows = JsonParser.parseString(vbmapp.querySqlite("Lexikon", "list", "item,detailpur", "1", "item")).getAsJsonArray();
        JsonObject row = rows.get(0).getAsJsonObject();
        assertEquals(1, rows.size());
        assertEquals("Dispersionsfarbe", row.get("item").getAsString());
        assertEquals("Wasserverdünnbare Farbe für Wände und Decken.", row.get("detailpur").getAsString());
        Set<String> all = new HashSet<>();
        // Sorting randomly with limit 10 still yields 4 distinct items, so no row is repeated and
        // none is missed.
        for (Object random : JsonParser.parseString(vbmapp.querySqlite("Lexikon", "list", "item", "10", "random")).getAsJsonArray()) {
            all.add(((JsonObject) random).get("item").getAsString());
        }
        assertEquals(4, all.size());

        // getQuiz reads the file set here, so setQuizPath has to come first. The quiz under the
        // core folder declares 4 questions and the id quiz.
        vbmapp.setQuizPath(activity.getFilesDir() + "/VBM_config/VBMAppCore/VBMQuiz/quiz.json");
        assertEquals(4, JsonParser.parseString(vbmapp.getQuiz()).getAsJsonObject().get("questioncount").getAsInt());
        assertEquals("quiz", vbmapp.getQuizID());
    }

    @Test
    public void popupShowsThePagesImageAndTerminateAsksBeforeClosing() {
        // The popup's ImageView must hold the named image from the page's folder.
        vbmapp.popupImage("bild.png");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(((ImageView) popup.findViewById(R.id.img_popup)).getDrawable());

        // terminateQuiz asks with the same leave message as the quiz screen. Confirming finishes
        // MainActivity.
        vbmapp.terminateQuiz();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.quiz_leave_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeCalledFromThePagesThreadShowsItsDialogs() throws Exception {
        File wide = new File(activity.getFilesDir(), "VBM_config/VBMAppCore/VBMHtmlContent/breit.png");
        // A 40 × 20 PNG is written into the core's HTML folder and opened from another thread.
        // Once Host.idle has run, the popup shows it at a width of twice its height, within 1.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", wide);
        Thread page = new Thread(() -> vbmapp.popupImage("breit.png"));
        page.start();
        page.join();
        Host.idle();
        Drawable shown = ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_popup)).getDrawable();
        assertEquals("keeps its aspect ratio", 2 * shown.getIntrinsicHeight(), shown.getIntrinsicWidth(), 1);

        // terminateQuiz from another thread also ends in the leave dialog.
        page = new Thread(vbmapp::terminateQuiz);
        page.start();
        page.join();
        Host.idle();
        assertEquals(activity.getString(R.string.quiz_leave_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void unreadableQueryAnswersEmpty() {
        // A table that does not exist answers with an empty string, not JSON or an exception.
        assertEquals("", vbmapp.querySqlite("Lexikon", "gibt_es_nicht", "item", "1", "item"));
    }

    @Test
    public void queryWithoutSortAnswersAllRows() {
        // A null sort column still returns every row within the limit, which is 4 here.
        assertEquals(4, JsonParser.parseString(vbmapp.querySqlite("Lexikon", "list", "item", "10", null)).getAsJsonArray().size());
    }
}
