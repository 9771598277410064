/*
 * Robolectric tests that drive RemoteFreebox and CoverFlowExample against a BoxStub HTTP server
 * and read back the key presses it records. Each test gets a fresh server, and the proxy system
 * properties route the app's plain HTTP requests to it. The helpers save a box and its code before
 * the activity is created, feed it touch events in window coordinates, answer dialogs and menus,
 * and then wait for the background requests. A key's y in the window is its y in the picture minus
 * the scroll, which is TOP at start: 657 - TOP = 207.
 */
package fr.soldadex.quentin.RemoteFreebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BoxStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteFreeboxTest {
    /** Where the remote picture's window opens. */
    static final int TOP = 450;
    /**
     * A new server is created before each test and stopped after it, so presses never carry over
     * between tests.
     */
    BoxStub box;

    @Before
    public void startBox() throws IOException {
        // Port 0 makes the server pick a free port. Its code "1234" matches what most tests save
        // through start.
        box = new BoxStub(0, "1234");
        // Java's URL connections send plain HTTP through these proxy properties, so
        // hd1..hd4.freebox.fr all reach the local server, which reads the box name from the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(box.port()));
    }

    @After
    public void stopBox() {
        box.stop();
    }

    static void await(BooleanSupplier condition) {
        // Each round runs due main-looper work, such as toasts, and also sleeps for real so that
        // worker-thread requests can reach the server. After 400 rounds, about 8 s, the final
        // assert fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for n presses, then a little longer so that any extra one shows. */
    List<String> presses(int n) {
        await(() -> box.presses.size() >= n);
        try {
            // The extra 300 ms lets an unwanted press arrive, so a size check after this catches
            // it.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // This is the server's live synchronized list, not a copy.
        return box.presses;
    }

    static String toast() {
        // Before any toast there is no text, and String.valueOf turns that into "null", so the
        // contains and equals checks made on the result do not throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RemoteFreebox.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Starts the remote with a saved box and code, and waits for its probe. */
    static ActivityController<RemoteFreebox> start(int freebox, String code) {
        // The key scheme matches CoverFlowExample: box 2's code goes under "thecode1". commit
        // writes the preferences before the activity is built and reads them.
        prefs().edit().putInt("freebox", freebox).putString(freebox == 1 ? "thecode" : "thecode" + (freebox - 1), code).commit();
        // Clearing earlier toasts makes the wait below end on this start's probe, not an earlier
        // one; probeReachesTheSavedBoxWithItsCode calls start twice.
        ShadowToast.reset();
        ActivityController<RemoteFreebox> controller = Robolectric.buildActivity(RemoteFreebox.class).setup();
        // Both probe results contain "accessible", and so does "non accessible", so the wait ends
        // whether or not the box answers.
        await(() -> toast().contains("accessible"));
        return controller;
    }

    /** A touch at (x, y) of the window shown, held for the given time. */
    static void press(RemoteFreebox activity, float x, float y, long millis) {
        // Both events share the same down time so they form one gesture. idleFor moves the
        // main-looper clock forward, so a long-press timer fires when millis exceeds its timeout.
        long down = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        activity.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(RemoteFreebox activity, float x, float y) {
        // 50 ms stays under the long-press timeout, so this counts as a short tap.
        press(activity, x, y, 50);
    }

    /** The options menu as the activity fills it (the action bar keeps Robolectric's own from it). */
    static Menu optionsMenu(RemoteFreebox activity) {
        // The PopupMenu only serves to make an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, activity.scrollImageView).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void menu(RemoteFreebox activity, int id) {
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
    }

    /** Types into the latest dialog's field and presses one of its buttons. */
    static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the field alone, for dialogs such as About that have no field.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        // Runs the work the button click posted, such as saving the code or starting the sends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheRemoteTheMenuAndTheBoxChoice() {
        RemoteFreebox activity = Robolectric.buildActivity(RemoteFreebox.class).setup().get();

        assertEquals(activity.scrollImageView, shadowOf(activity).getContentView());
        assertEquals(TOP, activity.scrollImageView.scrollY);
        assertEquals(470, activity.scrollImageView.bufferImage.getHeight());
        assertEquals(4, optionsMenu(activity).size());
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(choice.isShowing());
        assertEquals("Sélectionnez la FreeBox que vous souhaitez commander", shadowOf(choice).getTitle());
    }

    @Test
    public void probeReachesTheSavedBoxWithItsCode() {
        start(2, "1234");
        assertEquals("WiFi actif, FreeBox n°2 accessible", toast());
        start(2, "9999");
        assertEquals("WiFi actif, FreeBox n°2 non accessible...", toast());
    }

    @Test
    public void wifiOffIsSwitchedOnThenOffOnBack() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        RemoteFreebox activity = Robolectric.buildActivity(RemoteFreebox.class).setup().get();
        assertEquals("Le WiFi n'est pas actif, activation en cours...", toast());
        assertTrue(wifi.isWifiEnabled());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void tapSendsTheKeyUnderIt() {
        RemoteFreebox activity = start(1, "1234").get();
        // (10, 10) is on no key, and the assert below shows it sends nothing; the second tap is
        // key 1 at picture point (103, 657).
        tap(activity, 10, 10);
        tap(activity, 103, 657 - TOP);
        assertEquals(Arrays.asList("hd1 key=1"), presses(1));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        // The app still sends "1234", so the server answers 403 and the app shows its error toast.
        box.code = "5678";
        tap(activity, 210, 657 - TOP);
        await(() -> toast().equals("Erreur lors de l'envoi de l'ordre"));

        // An empty code is saved, and the server is then set to accept an empty code. The tap that
        // follows must still add nothing, so the app itself holds the key back.
        menu(activity, R.id.item01);
        answer("", DialogInterface.BUTTON_POSITIVE);
        box.code = "";
        tap(activity, 210, 657 - TOP);
        assertEquals(1, presses(1).size());
    }

    @Test
    public void longPressSendsTheLongTableKeyOnceACodeIsSet() {
        RemoteFreebox activity = start(1, "1234").get();
        // 100 ms over the timeout makes the long press fire before the touch is released.
        long longPress = ViewConfiguration.getLongPressTimeout() + 100;
        press(activity, 103, 657 - TOP, longPress);
        assertEquals(Arrays.asList("hd1 key=1&long=true"), presses(1));

        menu(activity, R.id.item01);
        // With the code saved as "00000000", which the server then accepts, a long press on the
        // same key still adds no press.
        answer("00000000", DialogInterface.BUTTON_POSITIVE);
        box.code = "00000000";
        press(activity, 103, 657 - TOP, longPress);
        assertEquals(1, presses(1).size());
    }

    @Test
    public void sendTextTypesEachCharacterInTurn() {
        RemoteFreebox activity = start(1, "1234").get();
        menu(activity, R.id.item02);
        answer("ab 1", DialogInterface.BUTTON_POSITIVE);
        // "ab 1" becomes: a is key 2 pressed once, b is key 2 twice, the space is key 0 once, and
        // 1 is key 1 eight times.
        assertEquals(Arrays.asList("hd1 key=2&repeat=1", "hd1 key=2&repeat=2", "hd1 key=0&repeat=1", "hd1 key=1&repeat=8"), presses(4));
        await(() -> !activity.progdialog.isShowing());
    }

    @Test
    public void securityCodeIsUsedAndKeptAcrossARestart() {
        ActivityController<RemoteFreebox> controller = start(1, "1234");
        box.code = "4321";
        menu(controller.get(), R.id.item01);
        answer("4321", DialogInterface.BUTTON_POSITIVE);
        tap(controller.get(), 103, 657 - TOP);
        presses(1);

        // The first activity is stopped and destroyed. The new one has to find the box and code
        // "4321" in the preferences, since nothing is given to it directly.
        controller.pause().stop().destroy();
        RemoteFreebox again = Robolectric.buildActivity(RemoteFreebox.class).setup().get();
        tap(again, 210, 657 - TOP);
        assertEquals(Arrays.asList("hd1 key=1", "hd1 key=2"), presses(2));
    }

    @Test
    public void choosingABoxAsksItsCodeAndSendsThere() {
        RemoteFreebox activity = start(1, "1234").get();
        menu(activity, R.id.item04);
        // Item 2 of the box list is the third box, so later presses go to hd3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Entrez le code de sécurité", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer("1234", DialogInterface.BUTTON_POSITIVE);
        tap(activity, 103, 657 - TOP);
        assertEquals(Arrays.asList("hd3 key=1"), presses(1));
    }

    @Test
    public void aboutOffersHelp() {
        RemoteFreebox activity = start(1, "1234").get();
        menu(activity, R.id.item03);
        assertEquals("RemoteFreebox", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(null, DialogInterface.BUTTON_NEUTRAL);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://aide.example/RemoteFreebox", help.getDataString());
    }

    @Test
    public void scrollMovesTheWindowAndTheKeysTogether() {
        RemoteFreebox activity = start(1, "1234").get();
        RemoteFreebox.ScrollableImageView view = activity.scrollImageView;
        long down = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 400, 0));
        shadowOf(view).clearWasInvalidated();
        activity.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 160, 300, 0));
        // Dragging 100 px up moves the window 60 px down the picture and redraws the view. A tap
        // at 657 - TOP - 60 then lands on the same key 1.
        assertEquals(TOP + 60, view.scrollY);
        assertTrue(shadowOf(view).wasInvalidated());
        activity.onTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 160, 300, 0));
        tap(activity, 103, 657 - TOP - 60);
        assertEquals(Arrays.asList("hd1 key=1"), presses(1));

        // Twelve drags of 100 px each push the scroll to its end: the picture's 1400 px minus the
        // window's 470 px, which is 930.
        for (int i = 1; i <= 12; i++) {
            activity.onTouchEvent(MotionEvent.obtain(down, down + 100 + i, i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 160, 400 - 100 * i, 0));
        }
        assertEquals(1400 - 470, view.scrollY);
    }

    @Test
    public void landscapeShowsTheLogosThatTuneTheBox() {
        ActivityController<RemoteFreebox> remote = start(2, "1234");
        Configuration landscape = new Configuration(remote.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        remote.configurationChange(landscape);
        // Turning the remote to landscape starts the logo screen with this intent, which is reused
        // below to build it.
        Intent logos = shadowOf(remote.get()).getNextStartedActivity();
        assertEquals(CoverFlowExample.class.getName(), logos.getComponent().getClassName());
        remote.pause().stop();

        ActivityController<CoverFlowExample> controller = Robolectric.buildActivity(CoverFlowExample.class, logos).setup();
        CoverFlowExample activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);
        // One cell for each of the 36 numbers in chaines.
        assertEquals(36, grid.getAdapter().getCount());
        for (int[] logo : new int[][] {{0, R.drawable.chaine1}, {18, R.drawable.chaine21}, {35, R.drawable.chaine97}}) {
            assertEquals(logo[1], shadowOf(((ImageView) grid.getAdapter().getView(logo[0], null, grid)).getDrawable()).getCreatedFromResId());
        }
        // Position 18 holds channel 21, and box 2 was saved by start, so the server records 2 then
        // 1 on hd2.
        grid.performItemClick(null, 18, grid.getAdapter().getItemId(18));
        assertEquals(Arrays.asList("hd2 key=2", "hd2 key=1"), presses(2));

        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Back in portrait, the logo screen starts the remote again and finishes itself.
        controller.configurationChange(portrait);
        assertEquals(RemoteFreebox.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
