/*
 * Activity that lists radios in a spinner and plays the selected one. onCreate sets up billing and
 * preferences and reattaches a list load retained across a rotation; when billing setup finishes,
 * a new load starts unless one is running. Selecting a different radio stores it as the last one,
 * shows its favorite state, and replaces any current RtmpConnection with a new one that connects
 * and plays on a background thread into an AacStreamWriter. rtmpClient holds the current client,
 * which stopPlaying shuts down on exit and destroy.
 */
package net.dratatro.rpt.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.github.lormenix.simplertmp.RtmpClient;
import com.github.lormenix.simplertmp.io.RtmpConnection;

public class PlayerActivity extends Activity implements AdapterView.OnItemSelectedListener {
    ProgressDialog pDialog;
    LoadRadiosTask loadRadiosTask;
    PreferencesService preferences;
    RadioSpinAdapter adapter;
    BillingService billingService;

    private Radio selectedRadio;
    private RtmpClient rtmpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        billingService = new BillingService(this);
        preferences = new PreferencesService(this, billingService);
        findViewById(R.id.upgradeButton).setOnClickListener(v -> billingService.purchasePremiumUpgrade());
        findViewById(R.id.favoriteCheckBox).setOnClickListener(v -> {
            if (selectedRadio != null) {
                preferences.setFavorite(selectedRadio.getId(), ((CheckBox) v).isChecked());
            }
        });
        // a load that runs since before a rotation goes on here
        loadRadiosTask = (LoadRadiosTask) getLastNonConfigurationInstance();
        if (loadRadiosTask != null) {
            loadRadiosTask.setActivity(this);
            // onDestroy dismissed the old activity's dialog, so a new one is shown for the load
            // still running.
            showProgress();
        }
        billingService.startSetup();
    }

    public void onBillingSetupDone() {
        // A load already running, such as a retained one, is not started again.
        if (loadRadiosTask != null) {
            return;
        }
        showProgress();
        loadRadiosTask = new LoadRadiosTask(this);
        loadRadiosTask.execute(getString(R.string.radio_list_url));
    }

    public void onBillingInventoryUpdated(boolean purchased) {
        findViewById(R.id.upgradeButton).setVisibility(billingService.getIsPremium() ? View.GONE : View.VISIBLE);
    }

    private void showProgress() {
        pDialog = new ProgressDialog(this);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMessage(getString(R.string.loading_radios));
        // Cancelling the dialog cancels the load and interrupts it.
        pDialog.setOnCancelListener(dialog -> loadRadiosTask.cancel(true));
        pDialog.show();
    }

    public int getIntentRadioId() {
        // 0 when the intent has no radioId extra.
        return getIntent().getIntExtra("radioId", 0);
    }

    public void openPlayStore(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void exit() {
        stopPlaying();
        finish();
    }

    public void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reselecting the current radio keeps its playback running.
        if (adapter.getItem(position) == selectedRadio) {
            return;
        }
        selectedRadio = adapter.getItem(position);
        // The id becomes the stored last radio and keys the favorite checkbox.
        preferences.putInt(PreferencesService.PREF_LAST_RADIO_ID, selectedRadio.getId());
        ((CheckBox) findViewById(R.id.favoriteCheckBox)).setChecked(preferences.isFavorite(selectedRadio.getId()));
        play(selectedRadio.getUrl());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void play(String url) {
        stopPlaying();
        // Local copy so the thread works on its own client even after rtmpClient points to a newer
        // one.
        RtmpClient client = new RtmpConnection(url);
        rtmpClient = client;
        new Thread(() -> {
            try {
                // Network work stays off the UI thread; playAsync returns once play is sent, and
                // audio keeps arriving on the connection's reader thread.
                client.connect();
                client.playAsync(url, new AacStreamWriter());
            } catch (Exception e) {
                // Closes the socket and reader thread of a half-set-up client.
                client.shutdown();
                runOnUiThread(() -> {
                    // An error from a client already replaced or stopped is not shown.
                    if (client == rtmpClient) {
                        showErrorMessage(getString(R.string.cannot_play_radio, url));
                    }
                });
            }
        }).start();
    }

    private void stopPlaying() {
        if (rtmpClient != null) {
            // shutdown closes the socket; the reader thread then ends and the pipe is closed.
            rtmpClient.shutdown();
            rtmpClient = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (loadRadiosTask != null) {
            // The retained task drops its reference to this activity until the new one reattaches
            // it in onCreate.
            loadRadiosTask.setActivity(null);
        }
        return loadRadiosTask;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingService.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        stopPlaying();
        billingService.destroy();
        super.onDestroy();
    }
}
