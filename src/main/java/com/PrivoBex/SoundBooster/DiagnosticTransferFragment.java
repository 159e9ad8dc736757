/*
 * Shows four status LEDs (internet, booster, server, data) while a diagnostic transfer runs, each
 * driven by a local broadcast receiver. When a status turns bad, its receiver sets the LED red and
 * posts a problem task on the shared static handler, to run two minutes later. When the status
 * recovers, the receiver cancels that task. If a task fires, showExitAlert clears every pending
 * task and offers only an exit. onCreateView must create the handler before refreshStatus and
 * registerReceivers, because every receiver posts to it. The alert's OK button and the back button
 * both leave through exitDiagnostic.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class DiagnosticTransferFragment extends Fragment {
/**
 * Inflated in onCreateView; bindViews and layoutStatusLabels look views up in it, so they must run
 * after inflation.
 */
View rootView;

ImageView ledInternet;
ImageView ledBooster;
ImageView ledServer;
ImageView ledData;
GifImageView processImage;

    /**
     * Static so the static tasks and showExitAlert can reach it. It is assigned only in
     * onCreateView, so those members depend on a view having been created first.
     */
    private static Handler handler;
    /**
     * Posted when the booster LED turns red. If nothing cancels it within the delay, it opens the
     * exit alert with the booster problem text. The other three tasks follow the same pattern with
     * their own message.
     */
    private static Runnable boosterProblemTask = new Runnable() {
        @Override
        public void run() {
            showExitAlert(App.getAppContext().getResources().getString(R.string.diagnose_problem_booster));
        }
    };

    private static Runnable internetProblemTask = new Runnable() {
        @Override
        public void run() {
            showExitAlert(App.getAppContext().getResources().getString(R.string.diagnose_problem_internet));
        }
    };

    private static Runnable serverProblemTask = new Runnable() {
        @Override
        public void run() {
            showExitAlert(App.getAppContext().getResources().getString(R.string.diagnose_problem_server));
        }
    };

    private static Runnable dataProblemTask = new Runnable() {
        @Override
        public void run() {
            showExitAlert(App.getAppContext().getResources().getString(R.string.diagnose_problem_data));
        }
    };

    /**
     * Runs on the current activity's UI thread because it hides the HUD and builds a dialog. The
     * alert body is the exit-alert text followed directly by the problem message.
     */
    public static void showExitAlert(final String message) {
        App.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.hideProgress();
                // A null token matches every callback and message, so the other pending problem
                // tasks are dropped and cannot open more alerts over this one.
                handler.removeCallbacksAndMessages(null);
                String stringWithMessage = App.getAppContext().getResources().getString(R.string.diagnose_exit_alert_body) + message;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(App.getCurrentActivity(), R.style.DialogCustom));

                alertDialogBuilder.setTitle(R.string.diagnose_exit_alert_title).setMessage(stringWithMessage)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                exitDiagnostic();
                            }
                        });

                alertDialogBuilder.show();
            }
        });
    }

    private void setInternetLed(boolean active) {
        if (active) {
            ledInternet.setImageResource(R.drawable.led_green);
        } else {
            ledInternet.setImageResource(R.drawable.led_red);
        }
    }

    private void setBoosterLed(boolean active) {
        if (active) {
            ledBooster.setImageResource(R.drawable.led_green);
        } else {
            ledBooster.setImageResource(R.drawable.led_red);
        }
    }

    private void setServerLed(boolean active) {
        if (active) {
            ledServer.setImageResource(R.drawable.led_green);
        } else {
            ledServer.setImageResource(R.drawable.led_red);
        }
    }

    /**
     * Besides the LED, swaps the process animation between its active and inactive GIFs, so the
     * data state shows in two places.
     */
    private void setDataLed(boolean active) {
        if (active) {
            ledData.setImageResource(R.drawable.led_green);
            processImage.setGifImageResource(R.drawable.diagnose_active);
        } else {
            ledData.setImageResource(R.drawable.led_red);
            processImage.setGifImageResource(R.drawable.diagnose_inactive);
        }
    }

    /**
     * Marks the booster red without checking the connection state. Each broadcast posts another
     * copy of the task; removeCallbacks removes all copies, and the first copy to fire clears the
     * rest through showExitAlert.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBoosterLed(false);
            // 2*60*1000 = 120000 ms, the same two-minute grace period every receiver uses.
            handler.postDelayed(boosterProblemTask, 2*60*1000);
        }
    };

    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected state turns the LED green; any other state turns it red and arms
            // the booster task, as a disconnect does.
            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
                setBoosterLed(true);
                handler.removeCallbacks(boosterProblemTask);
            } else {
                setBoosterLed(false);
                handler.postDelayed(boosterProblemTask, 2*60*1000);
            }
        }
    };

    /**
     * Ignores its arguments and reads the state from EnterCodeFragment, which lets refreshStatus
     * call it with nulls.
     */
    private BroadcastReceiver serverStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = EnterCodeFragment.isConnected();
            setServerLed(connected);
            if (!connected) {
                handler.postDelayed(serverProblemTask, 2*60*1000);
            }
            else {
                handler.removeCallbacks(serverProblemTask);
            }
        }
    };

    private BroadcastReceiver dataTransferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same pattern as the server receiver: the flag comes from EnterCodeFragment, not from
            // the intent.
            boolean transferring = EnterCodeFragment.isDataTransferring();
            setDataLed(transferring);

            if (!transferring) {
                handler.postDelayed(dataProblemTask, 2*60*1000);
            }
            else {
                handler.removeCallbacks(dataProblemTask);
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the application context rather than the context parameter, which is null when
            // refreshStatus calls this.
            ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means no active network, and it takes the red branch just like a
            // network that is not connected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // if network is connected
            if (activeNetwork != null && activeNetwork.isConnected()) {
                setInternetLed(true);
                handler.removeCallbacks(internetProblemTask);
            }

            else {
                setInternetLed(false);
                handler.postDelayed(internetProblemTask, 2*60*1000);
            }
        }
    };

    /**
     * True registers all five receivers on the activity's LocalBroadcastManager under their action
     * strings; false unregisters the same five. It is called with true in onCreateView and with
     * false in onDestroy.
     */
    private void registerReceivers(boolean register) {
        if (register) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(initReceiver, new IntentFilter("broadcast-init"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serverStatusReceiver, new IntentFilter("serverStatusChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataTransferReceiver, new IntentFilter("dataTransferingStateChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverStatusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataTransferReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * The led1 to led4 ids map, in order, to internet, booster, server and data. This must run
     * before any set*Led call.
     */
    private void bindViews() {
        processImage = (GifImageView)rootView.findViewById(R.id.diagnose_process_processImage);
        ledInternet = (ImageView)rootView.findViewById(R.id.led1);
        ledBooster = (ImageView)rootView.findViewById(R.id.led2);
        ledServer = (ImageView)rootView.findViewById(R.id.led3);
        ledData = (ImageView)rootView.findViewById(R.id.led4);
    }

    /*
      Stacks the status labels and sizes each LED to the measured height of its label
     */
    private void layoutStatusLabels() {
        // Pixel value, because LayoutParams margins are in pixels. For example, if every label
        // measures 40 px high, the tops are 8, 56, 104 and 152: each row starts at the previous
        // LED top plus its height plus 8.
        int margin = 8;

        TextView label = (TextView) rootView.findViewById(R.id.DSTransfer_internet);
        FrameLayout.LayoutParams labelLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        labelLayout.topMargin = margin;
        label.measure(0,0);//must call measure!

        FrameLayout.LayoutParams ledLayout = (FrameLayout.LayoutParams) ledInternet.getLayoutParams();
        // The LED is as tall as its label, so each LED lines up with its label row.
        ledLayout.height = label.getMeasuredHeight();
        ledLayout.topMargin = margin;

        // The next row is stacked from the bottom of this LED, which has the same top and height
        // as the label.
        int nextMarginTop = ledLayout.topMargin + label.getMeasuredHeight();

        label = (TextView) rootView.findViewById(R.id.DSTransfer_soundbooster);
        labelLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        labelLayout.topMargin = nextMarginTop + margin;
        label.measure(0,0);

        ledLayout = (FrameLayout.LayoutParams) ledBooster.getLayoutParams();
        ledLayout.height = label.getMeasuredHeight();
        ledLayout.topMargin = nextMarginTop + margin;

        nextMarginTop = ledLayout.topMargin + label.getMeasuredHeight();

        label = (TextView) rootView.findViewById(R.id.DSTransfer_server);
        labelLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        labelLayout.topMargin = nextMarginTop + margin;
        label.measure(0,0);

        ledLayout = (FrameLayout.LayoutParams) ledServer.getLayoutParams();
        ledLayout.height = label.getMeasuredHeight();
        ledLayout.topMargin = nextMarginTop + margin;

        nextMarginTop = ledLayout.topMargin + label.getMeasuredHeight();

        label = (TextView) rootView.findViewById(R.id.DSTransfer_dataTransfer);
        labelLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        labelLayout.topMargin = nextMarginTop + margin;
        // Only the last row gets a bottom margin, which leaves space under the stack.
        labelLayout.bottomMargin = margin;
        label.measure(0,0);

        ledLayout = (FrameLayout.LayoutParams) ledData.getLayoutParams();
        ledLayout.height = label.getMeasuredHeight();
        ledLayout.topMargin = nextMarginTop + margin;
    }
    /**
     * Sets the initial LED states by calling four receivers directly with null arguments; this
     * works because none of them reads its arguments. disconnectReceiver is left out because it
     * always marks the booster red.
     */
    private void refreshStatus() {
        connectivityReceiver.onReceive(null, null);
        initReceiver.onReceive(null, null);
        serverStatusReceiver.onReceive(null, null);
        dataTransferReceiver.onReceive(null, null);
    }

    /**
     * Sends a diagnostic write request with the byte 0xFF, drops all pending problem tasks and
     * shows HomeFragment. It is static so the alert's OK button can call it.
     */
    private static void exitDiagnostic() {
        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeWriteRequest, 0xFF);
        handler.removeCallbacksAndMessages(null);
        App.showFragment(new HomeFragment(), true, false, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.diagnostic_service_transfer, container, false);
        // A new Handler on the thread running onCreateView. It replaces the static reference used
        // by every task and receiver.
        handler = new Handler();
        App.setupTitleBar(rootView, false);
        App.hideProgress();
        bindViews();
        layoutStatusLabels();
        // The LEDs show the current state before any broadcast arrives, and any problem tasks are
        // armed from the start.
        refreshStatus();
        registerReceivers(true);

        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                exitDiagnostic();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending problem tasks are dropped too, so no alert fires after leaving.
        registerReceivers(false);
        handler.removeCallbacksAndMessages(null);
    }

}
