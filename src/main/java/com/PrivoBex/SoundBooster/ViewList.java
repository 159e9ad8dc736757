/*
 * Shows one level of a nested list passed in the intent: a map from titles to item lists, plus the
 * title of the level to show. Tapping an item builds a key from the title and the item. If the map
 * holds a list under that key, another ViewList opens with the same map; otherwise the item is a
 * final choice. A final choice puts the prepare status in the progress HUD, and the HUD's show
 * listener then checks requirements and asks for confirmation before sending the flash start
 * command.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.insideperformance.insideperformance.insideperformance.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewList extends ListActivity {

    /**
     * Key of the last tapped item. It is also shown in the confirmation dialog and stored as the
     * main software version once the flash is confirmed.
     */
    String selectedItem = "";

    /**
     * Lists for every level, keyed by title, passed unchanged to each child ViewList.
     */
    HashMap<String, ArrayList> listsByCategory;

    TextView backText;
    TextView titleText;

    private void initViews(){
        backText = (TextView) findViewById(R.id.backText);
        titleText = (TextView) findViewById(R.id.title);
    }

    private void loadList(){
        Intent intent = getIntent();
        listsByCategory = (HashMap<String, ArrayList>) intent.getSerializableExtra("extra");
        String categoryTitle = intent.getStringExtra("temp");
        // A missing or empty map shows the loading-problem text as the title and sets no adapter,
        // so the list stays empty.
        if (listsByCategory == null || listsByCategory.isEmpty()){
            titleText.setText(App.getAppContext().getResources().getString(R.string.internet_loading_problem));
        }else {
            ArrayAdapter adapter = new ArrayAdapter(this, R.layout.list_view_design, R.id.tv, listsByCategory.get(categoryTitle));
            setListAdapter(adapter);

            titleText.setText(categoryTitle);
        }
    }

    /**
     * Reads the title that loadList set. Only the top car-brands level gets the download-center
     * back label.
     */
    private void showBackText() {
        if (titleText.getText().equals(Constants.carBrandsLabel)) {
            backText.setText(App.getAppContext().getResources().getString(R.string.back_button_download_center));
        } else {
            backText.setText(App.getAppContext().getResources().getString(R.string.back_button));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        App.setCurrentActivity(this);
        App.initProgressHud(this);

        // Views must be found before loadList writes the title, and the title must be set before
        // showBackText reads it.
        initViews();
        App.setupTitleBar(findViewById(R.id.ListLayout), false);
        loadList();
        showBackText();

        App.setProgressHudListener(hudListener);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (App.isProgressShowing() && BoosterBluetooth.getFlashStep() != 0) {
            App.showCancelProgrammingDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared listener only while a ViewList is still current, so an activity of
        // another kind that has already taken over is not affected.
        if (App.getCurrentActivity() instanceof ViewList)
            App.setProgressHudListener(null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String name = (String) l.getItemAtPosition(position);

        if (titleText.getText().equals(Constants.carBrandsLabel)) {
            selectedItem = name;
        } else {
            // Below the top level the key is the title, a space and the item, so title "Brand"
            // with row "Model" looks up "Brand Model".
            selectedItem = titleText.getText() + " " + name ;
        }

        // A key with its own list opens the next level. A key with none is a final choice and
        // starts the update path through the HUD listener.
        if (listsByCategory.get(selectedItem) != null) {
            Intent intent = new Intent(ViewList.this, ViewList.class);
            intent.putExtra("extra", listsByCategory);
            intent.putExtra("temp", selectedItem);
            startActivity(intent);
        } else {
            App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
        }
    }

    private SVProgressHUD.OnShowListener hudListener = new SVProgressHUD.OnShowListener()
    {
        @Override
        public void onShow(SVProgressHUD hud) {
            // Runs on every HUD show but acts only when the prepare status is the shown text, so
            // other messages this class puts in the HUD do not restart the update.
            if (App.getProgressText().equals(App.getAppContext().getResources().getString(R.string.HUDPrepareStatus))) {
                startFirmwareUpdate();
            }
        }
    };

    private void startFirmwareUpdate()
    {
        // Without a network the HUD shows the internet requirement text instead, which the
        // listener ignores.
        if (!NetworkHelper.isNetworkAvailable()){
            App.showProgressLabel(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
        } else {
            String message = NetworkHelper.getUpdateRequirementMessage();
            // An empty requirement message or the firmware one lets the update go ahead. Any other
            // message is shown and the flow stops there.
            if (message.equals("") || message.equals(App.getAppContext().getResources().getString(R.string.updateRequirementFirmware))) {

                new UpdateChecker(ViewList.this).execute("checkSoftwareUpdateAvailable");

                // The HUD is hidden before the confirmation dialog; answering no just closes the
                // dialog without sending anything.
                App.hideProgress();
                new AlertDialog.Builder(new ContextThemeWrapper(ViewList.this, R.style.DialogCustom))
                        .setTitle(App.getAppContext().getResources().getString(R.string.alert_header_confirmation))
                        .setMessage(selectedItem + "\n\n" + App.getAppContext().getResources().getString(R.string.you_sure_question_msg))
                        .setPositiveButton(App.getAppContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes records the selection, sends the flash start command and
                                // shows flash progress starting at 0.
                                App.mainSoftwareVersion = selectedItem;
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                                App.showFlashProgress(0);
                            }
                        })
                        .setNegativeButton(App.getAppContext().getResources().getString(R.string.cancel_in_alert), null).show();
            } else {
                App.showProgressMessage(message);
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        App.setNavigationPaused(true);
        BoosterBluetooth.setBackgroundTimer(true);
        BoosterBluetooth.setScanning(false);
    }

    @Override
    public void onResume(){
        super.onResume();
        if (App.getCurrentActivity() != this)
        {
            App.setCurrentActivity(this);
            App.initProgressHud(this);
        }

        // Same resume steps as MainActivity, except that navigation is not restored here.
        App.setNavigationPaused(false);
        BoosterBluetooth.setBackgroundTimer(false);
        if (BoosterBluetooth.getConnectionState() != BoosterBluetooth.ConnectionState.connectionStatePincodePending &&
                BoosterBluetooth.hasLocationPermission() &&
                BoosterBluetooth.isBluetoothEnabled()) {
            BoosterBluetooth.setScanning(true);
        }
    }
}
