/*
 * Robolectric tests of PlayerActivity against a local HTTP server that serves the radio list from
 * the list field, which is read from stubs/radios.xml before each test and replaced by some tests
 * before they load. Each test builds an activity and idles the main looper through waitFor until
 * the background work ends. It then checks the spinner text given by radios, along with toasts,
 * dialogs and whether the activity is finishing. Billing is reset before every test so that
 * nothing is owned and nothing can be bought, so only tests that call allowTestPurchases(true) get
 * the upgrade. The nested PlayerStart class launches the activity once and prints what it shows.
 */
package net.dratatro.rpt.player;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.lormenix.simplertmp.io.RtmpConnectionTest.FfmpegServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.dratatro.rpt.player.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private HttpServer server;
    /**
     * Body the server sends; it is read at each request, so a test that reassigns it before a load
     * changes the list that load gets.
     */
    private String list;
    private PlayerActivity activity;
    /**
     * Dialog captured by exits, kept so a test can inspect its message after the click.
     */
    private AlertDialog dialog;

    @Before
    public void serveTheList() throws Exception {
        // The billing helper keeps its state in static fields, so this makes each test start as a
        // user who owns nothing and cannot buy.
        IabHelper.allowTestPurchases(false);
        list = Files.readString(Paths.get("stubs/radios.xml"));
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.radio_list_url));
        // Binds the port of the app's own list URL, so the app reaches this server; the context
        // path below must match the URL's path.
        server = HttpServer.create(new InetSocketAddress(url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // A length of 0 makes the response chunked, so the body's size need not be known in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(list.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /** Idles the main looper until done, 10 s at most; tells whether done. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds with at most 100 ms of sleep each give the 10 s bound; the sleep lets network
        // and background threads progress between idles.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so waitFor(() -> true) idles the looper exactly once and
            // returns.
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The spinner's radios as it shows them, the selected one marked with a star. */
    static String radios(PlayerActivity activity) {
        Spinner spinner = activity.findViewById(R.id.radioSpinner);
        String radios = "";
        for (int i = 0; i < spinner.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, which is
            // read and dropped.
            View row = spinner.getAdapter().getView(i, null, spinner);
            radios += " " + ((TextView) row.findViewById(R.id.radioName)).getText() + (i == spinner.getSelectedItemPosition() ? "*" : "");
        }
        // Trimming drops the leading space; an empty spinner gives an empty string.
        return radios.trim();
    }

    private String load(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, which starts the list load.
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // A null task is taken to mean the load has ended; a timeout is not failed here but shows
        // in the caller's assertion.
        waitFor(() -> activity.loadRadiosTask == null);
        return radios(activity);
    }

    /** Whether a button of the dialog that the error gives exits. */
    private boolean exits(String error, int button) throws Exception {
        list = "<radios>" + error + "</radios>";
        load(null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // One idle lets the button's handler run, including any finish() it calls.
        waitFor(() -> true);
        return activity.isFinishing();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void startFillsTheSpinnerInOrderAndSelectsTheServersDefault() throws Exception {
        // Expects the served list in file order, with Two selected as the server's default.
        assertEquals("One Two* Three", load(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        assertEquals(3, activity.pDialog.getMax());
        assertTrue(ShadowToast.showedToast("3 radios loaded"));
    }

    @Test
    public void premiumUpgradeAndTheListRulesThatItUnlocks() throws Exception {
        load(null);
        // A fresh BillingService whose setup has not completed refuses the purchase with a toast.
        new BillingService(activity).purchasePremiumUpgrade();
        assertEquals(activity.getString(R.string.billing_setup_not_completed), getTextOfLatestToast());
        // Purchases are still disallowed here, so the upgrade fails with the purchase error toast.
        click(R.id.upgradeButton);
        assertTrue(getTextOfLatestToast().startsWith(activity.getString(R.string.purchase_error, "")));
        ((Spinner) activity.findViewById(R.id.radioSpinner)).setSelection(2);
        // One idle lets the selection take effect before the box is ticked, so Three becomes the
        // favourite.
        waitFor(() -> true);
        click(R.id.favoriteCheckBox);

        IabHelper.allowTestPurchases(true);
        click(R.id.upgradeButton);
        assertEquals(activity.getString(R.string.premium_upgraded_thanks), getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        // performClick still reaches the listener of a GONE view, so a second purchase is
        // attempted.
        click(R.id.upgradeButton);
        assertEquals(activity.getString(R.string.upgrade_already_bought), getTextOfLatestToast());
        // With the upgrade owned, a new activity lists the favourite first and selects it.
        assertEquals("Three* One Two", load(null));
        assertTrue(((CheckBox) activity.findViewById(R.id.favoriteCheckBox)).isChecked());
        // A radioId extra selects radio 1 over the favourite.
        assertEquals("Three One* Two", load(new Intent().putExtra("radioId", 1)));
        IabHelper.allowTestPurchases(false);
        // Without the upgrade, the favourite changes neither order nor selection.
        assertEquals("One Two* Three", load(null));
    }

    @Test
    public void listErrorsShowDialogsWhoseButtonsExitOrOpenTheStore() throws Exception {
        assertTrue(exits("<radio id='x'/>", BUTTON_POSITIVE));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("internet connection"));
        assertTrue(exits("<error code='9'>Down</error>", BUTTON_POSITIVE));
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(": Down (9)"));
        assertTrue(exits("<error code='3'>Blocked</error>", BUTTON_POSITIVE));
        assertTrue(exits("<error code='3'>Blocked</error>", BUTTON_NEGATIVE));
        // The negative button for code 2 only dismisses the dialog.
        assertFalse(exits("<error code='2'>Outdated</error>", BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        // The positive button for code 2 opens the app's store page instead of exiting.
        assertFalse(exits("<error code='2'>Outdated</error>", BUTTON_POSITIVE));
        assertEquals("market://details?id=net.dratatro.rpt.player", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRotationHandsTheLoadOnAndCancellingItExits() throws Exception {
        // AsyncTask background work waits in this executor until runAll, so the load is still
        // pending when the activity is recreated.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.recreate().get();
        // Only one task ran: the recreated activity took over the first load instead of starting
        // its own.
        assertEquals(1, executor.runAll());
        assertTrue(waitFor(() -> activity.adapter != null));

        // The executor is still overridden, so this load never runs and the progress dialog stays
        // open to be cancelled.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.pDialog.cancel();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.msg_radio_load_canceled), getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickedRadioPlaysAndOneThatCannotBeReachedShowsAMessage() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        try (FfmpegServer stream = new FfmpegServer()) {
            // Port 1 on the loopback address, where no server is expected, so the connection
            // fails.
            String nowhere = "rtmp://127.0.0.1:1/live/radio2";
            list = "<radios><radio id='1' name='Tone' streamUrl='" + stream.url + "' delay='0'/>"
                    + "<radio id='2' name='Nowhere' streamUrl='" + nowhere + "' delay='0'/></radios>";
            load(null);
            // The first radio is selected by default and starts playing.
            assertTrue(waitFor(() -> audioBytes.get() > 0));
            ((Spinner) activity.findViewById(R.id.radioSpinner)).setSelection(1);
            String message = activity.getString(R.string.cannot_play_radio, nowhere);
            assertTrue(waitFor(() -> message.equals(getTextOfLatestToast())));
            assertFalse(activity.isFinishing());
        }
    }

    /** The start (stubs/start.sh): PlayerActivity launched, and what it shows. */
    @RunWith(RobolectricTestRunner.class)
    public static class PlayerStart {

        @Test
        public void start() throws Exception {
            AtomicInteger audioBytes = new AtomicInteger();
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, launch).setup().get();
            // Always idles for the full 10 s, so the load, any dialog and playback have time to
            // appear.
            waitFor(() -> false);
            System.out.println("Toast: " + getTextOfLatestToast() + "\nRadios: " + radios(activity));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " ["
                        + dialog.getButton(BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(BUTTON_NEGATIVE).getText() + "]");
            }
            System.out.println("Audio bytes given to the AudioTrack: " + audioBytes);
            activity.exit();
        }
    }
}
