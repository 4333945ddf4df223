package net.dratatro.rpt.player;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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

import com.github.lormenix.simplertmp.FfmpegServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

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
    private String list;
    private PlayerActivity activity;

    @Before
    public void serveTheList() throws Exception {
        IabHelper.allowTestPurchases(false);
        list = new String(Files.readAllBytes(Paths.get("stubs/radios.xml")));
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.radio_list_url));
        server = HttpServer.create(new InetSocketAddress(url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(list.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private PlayerActivity load(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && activity.loadRadiosTask != null; i++) {
            Thread.sleep(50);
            idle();
        }
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio ids in the spinner's order, and the one selected. */
    private static String radios(PlayerActivity activity) {
        Spinner spinner = activity.findViewById(R.id.radioSpinner);
        String ids = "";
        for (int i = 0; i < spinner.getCount(); i++) {
            ids += ((Radio) spinner.getItemAtPosition(i)).getId();
        }
        return ids + " selected " + ((Radio) spinner.getSelectedItem()).getId();
    }

    private AlertDialog dialogFor(String error) throws Exception {
        list = "<radios><radio id='1' name='One' streamUrl='' delay='0'/>" + error + "</radios>";
        load(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private PlayerActivity click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
        return activity;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startFillsTheSpinnerInOrderAndSelectsTheServersDefault() throws Exception {
        load(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("123 selected 2", radios(activity));
        assertEquals(3, activity.pDialog.getMax());
        assertFalse(activity.pDialog.isShowing());
        assertTrue(ShadowToast.showedToast("3 radios loaded"));
        assertEquals("Radio One", ((TextView) activity.adapter.getView(0, null, null).findViewById(R.id.radioName)).getText());
    }

    @Test
    public void favouritesAndTheLastRadioAreReadForPremiumUsersOnly() throws Exception {
        load(null);
        ((Spinner) activity.findViewById(R.id.radioSpinner)).setSelection(2);
        idle();
        activity.findViewById(R.id.favoriteCheckBox).performClick();
        IabHelper.allowTestPurchases(true);
        activity.findViewById(R.id.upgradeButton).performClick();
        assertEquals(activity.getString(R.string.premium_upgraded_thanks), getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
        activity.findViewById(R.id.upgradeButton).performClick();
        assertEquals(activity.getString(R.string.upgrade_already_bought), getTextOfLatestToast());

        assertEquals("312 selected 3", radios(load(null)));
        assertTrue(((CheckBox) activity.findViewById(R.id.favoriteCheckBox)).isChecked());
        assertEquals("312 selected 1", radios(load(new Intent().putExtra("radioId", 1))));
        IabHelper.allowTestPurchases(false);
        assertEquals("123 selected 2", radios(load(null)));
    }

    @Test
    public void aNewUserPaysNothingAndBuyingBeforeSetupIsRefused() throws Exception {
        load(null).findViewById(R.id.upgradeButton).performClick();
        assertEquals(activity.getString(R.string.purchase_error, "Billing unavailable: no payment is taken (response 3)"),
                getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgradeButton).getVisibility());
        new BillingService(activity).purchasePremiumUpgrade();
        assertEquals(activity.getString(R.string.billing_setup_not_completed), getTextOfLatestToast());
    }

    @Test
    public void listErrorsShowDialogsWhoseButtonsExitOrOpenTheStore() throws Exception {
        list = "not a list";
        load(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(dialog).contains("internet connection"));
        assertTrue(click(dialog, BUTTON_POSITIVE).isFinishing());
        assertTrue(message(dialogFor("<radio id='x'/>")).contains("internet connection"));
        dialog = dialogFor("<error code='9'>Server down</error>");
        assertTrue(message(dialog).endsWith("Server down (9)"));
        assertTrue(click(dialog, BUTTON_POSITIVE).isFinishing());
        assertTrue(click(dialogFor("<error code='3'>Blocked</error>"), BUTTON_POSITIVE).isFinishing());
        assertTrue(click(dialogFor("<error code='3'>Blocked</error>"), BUTTON_NEGATIVE).isFinishing());
        click(dialogFor("<error code='2'>Outdated</error>"), BUTTON_POSITIVE);
        assertEquals("market://details?id=net.dratatro.rpt.player", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog = dialogFor("<error code='2'>Outdated</error>");
        assertFalse(click(dialog, BUTTON_NEGATIVE).isFinishing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRotationHandsTheLoadOnAndCancellingItExits() throws Exception {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        LoadRadiosTask task = controller.get().loadRadiosTask;
        activity = controller.recreate().get();
        assertSame(activity, task.activity);
        assertTrue(activity.pDialog.isShowing());
        assertEquals(1, executor.runAll());
        idle();
        assertEquals("123 selected 2", radios(activity));

        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.pDialog.cancel();
        idle();
        assertEquals(activity.getString(R.string.msg_radio_load_canceled), getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickedRadioPlaysAndOneThatCannotBeReachedShowsAMessage() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        try (FfmpegServer stream = new FfmpegServer()) {
            list = "<radios><radio id='1' name='Tone' streamUrl='" + stream.url + "' delay='0'/>"
                    + "<radio id='2' name='Nowhere' streamUrl='rtmp://127.0.0.1:1/live/radio2' delay='0'/></radios>";
            load(null);
            for (int i = 0; i < 100 && audioBytes.get() == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(audioBytes.get() > 0);
            ((Spinner) activity.findViewById(R.id.radioSpinner)).setSelection(1);
            String message = activity.getString(R.string.cannot_play_radio, "rtmp://127.0.0.1:1/live/radio2");
            for (int i = 0; i < 100 && !message.equals(getTextOfLatestToast()); i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals(message, getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }
}
