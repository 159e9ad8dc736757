/*
 * Keeps process-wide static state for a Bluetooth sound booster app: the visible activity, one
 * progress HUD, the navigation drawer, the current dialog, and the booster's settings, version
 * strings and PIN details. Packets received by BoosterBluetooth arrive at handleIncomingPacket,
 * which decodes either a framed header format or, when protocolVersion is "v1.0", a byte-by-byte
 * stream. It updates these fields, saves lists through PrefsStore and tells screens about changes
 * with local broadcasts named by action strings. The dialog, HUD and fragment helpers post their
 * work to the current activity's UI thread, and each dialog helper dismisses the previous dialog
 * first. Activities must register through setCurrentActivity, and onCreate must set the
 * application context before logging or resource lookups run; while navigation is paused,
 * back-stack pops and fragment reattaches are recorded and later replayed by restoreNavigation.
 */
package com.PrivoBex.SoundBooster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.insideperformance.insideperformance.insideperformance.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * Only the lifecycle hooks at the end use the instance; every other member is static, so any class
 * can reach these helpers and the shared state without holding an App reference.
 */
public class App extends Application {
    /**
     * Every UI helper, broadcast and fragment lookup goes through this reference, so
     * setCurrentActivity has to point it at the running activity before those helpers are used.
     */
    private static Activity currentActivity = new MainActivity();
    /**
     * Set in onCreate and cleared in onTerminate; logInfo, the screen-size helpers and the
     * resource strings in the dialogs all read it, so they only work after onCreate.
     */
    private static Context appContext;
    /**
     * Read and written only through getFirmwareVersionLimit and setFirmwareVersionLimit; no other
     * code in this class uses the value.
     */
    private static int firmwareVersionLimit = 236;
    /**
     * Created by initProgressHud; the show and hide helpers check for null and do nothing until it
     * exists.
     */
    private static SVProgressHUD progressHud;
    /**
     * Opened by the hamburger button wired in setupTitleBar and closed by showFragment after a
     * screen change; stays null until setDrawerLayout is called.
     */
    private static DrawerLayout drawerLayout;
    /**
     * Pop request saved while navigation is paused: the string "nothing" means no pop is waiting,
     * null means one plain pop is waiting, and any other value is a back-stack name to pop to
     * inclusively.
     */
    private static String pendingPopTag = "nothing";
    /**
     * Set when reattachFragment is called while navigation is paused, so restoreNavigation knows
     * to redo the detach and attach.
     */
    private static boolean restartFragmentPending = false;
    /**
     * navigationPaused makes popBackStackTo and reattachFragment defer their work; pinRequested is
     * checked after a full init and in the pairing read request; diagnosisBanned is only stored
     * and read through its accessors.
     */
    private static boolean navigationPaused, pinRequested, diagnosisBanned;
    /**
     * protocolVersion picks the decoder in handleIncomingPacket and must be non-null before the
     * first packet, because equals is called on it; the other version strings and carEcuName come
     * from the init payload or from the placeholders in loadDefaultVersions, and the pin fields
     * come from the comma-separated pairing payload.
     */
    public static String mainSoftwareVersion,
            bootSoftwareVersion,
            diagSoftwareVersion,
            ecuSoftwareVersion,
            protocolVersion,
            bootloaderVersion,
            carEcuName,
            boosterPin,
            pinEmail,
            pinBoosterAddress,
            pinDeviceAddress;
    /**
     * Mirror of the booster's current settings; screens read them after the matching broadcast.
     * currentSetting (1 to 4) chooses which of volumeValue, idleValue, dynamicValue or
     * starterValue a knob or value message writes.
     */
    public static int mainSwitchState, cityHighwayMode, volumeSettingMode, starterProfile, changingMethod,
            profileCount, currentProfile, volumeValue, idleValue, profileSync, currentSetting,
            dynamicValue, starterValue, settingSwitchState;

    /**
     * Only stored and returned through the accessors; nothing else in this class reads it.
     */
    private static byte lastPacketType;
    /**
     * State of the v1.0 byte decoder: receiveState holds the marker byte (0xA1 to 0xA5) of the
     * transfer in progress, or 0 when single bytes are parsed as messages, and receiveIndex is the
     * next write slot in BoosterBluetooth.packetBuffer.
     */
    private static int receiveState, receiveIndex;
    /**
     * Text collected during a v1.0 list transfer; each new marker byte resets it to an empty
     * string.
     */
    private static String receivedName;
    /**
     * Every dialog helper dismisses this one before building its own and stores the new dialog
     * here, so a new alert replaces the old one instead of stacking on top of it.
     */
    private static AlertDialog currentDialog;


    /**
     * Reads an integer version from a remote text file with a blocking HTTP GET on the calling
     * thread and returns it, or 0 when the reply is not 200, the connection fails, or the body is
     * not an integer. Lines are joined without separators and the result is trimmed, so a body of
     * "12" followed by a newline gives 12; handleIncomingPacket treats 0 as unknown.
     */
    private static int fetchDiagnosisVersion() {
        int versionNumber = 0; // returned when the version can't be read
        try {
            URL url = new URL("https://firmware.vendor.example/Diagnostics/DiagnoseVersion.txt");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // optional default is GET
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            // Only a 200 reply body is read; any other status falls through to the 0 fallback.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpConn.getInputStream()));
                String inputLine, response = "";
                while ((inputLine = in.readLine()) != null)
                    response += inputLine;
                in.close();
                httpConn.disconnect();
                // A non-numeric body throws NumberFormatException here, which the catch below
                // turns into the 0 result.
                return Integer.valueOf(response.trim());

            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return versionNumber;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setLastPacketType(byte lastPacketType) {
        App.lastPacketType = lastPacketType;
    }

    /**
     * Shows a prompt, which back and outside taps cannot close, to update the firmware for the
     * given diagnosis version. Download starts a firmware flash when a network is present; without
     * one it reports the missing internet and saves 0 as the remembered version. Cancel saves this
     * version, and applyInitiationData skips the prompt while the reported version equals the
     * saved one: cancelling at 8.5 hides it for 8.5 but a later 8.6 prompts again.
     */
    public static void showFirmwareUpdateAlert(final float version) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The HUD and any earlier dialog are cleared before this dialog is built, so
                // neither stays on screen with it.
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setTitle(getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                        .setMessage(getAppContext().getResources().getString(R.string.firmware_update_msg))
                        .setPositiveButton(getAppContext().getResources().getString(R.string.download_install_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (NetworkHelper.isNetworkAvailable()) {
                                    // The update step is stored before the flash command is sent,
                                    // so it is already in place when the booster replies to that
                                    // command.
                                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateFirmware);
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                                    // Starts the HUD at 0 percent; later flash progress calls move
                                    // it forward.
                                    showFlashProgress(0);
                                } else {
                                    showProgressMessage(getAppContext().getResources().getString(R.string.updateRequirementInternet));
                                    // Saving 0 means the saved value differs from any version that
                                    // passes the range check in applyInitiationData, so the prompt
                                    // appears again on the next init.
                                    currentActivity.getSharedPreferences("savedFirmwareVersion", Context.MODE_PRIVATE).edit().putFloat("savedFirmwareVersion", 0).commit();

                                }
                            }
                        })
                        .setNegativeButton(getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logInfo("Cancel btn pressed");
                                // commit writes the preference synchronously, so the next init
                                // already sees the cancelled version.
                                currentActivity.getSharedPreferences("savedFirmwareVersion", Context.MODE_PRIVATE).edit().putFloat("savedFirmwareVersion", version).commit();
                            }
                        });
                currentDialog = builder.create();
                currentDialog.setCancelable(false);
                currentDialog.show();
            }
        });

    }

    /**
     * Shows the HUD with a percentage label and matching bar position, for example 42 gives the
     * text "42%" and bar value 42; does nothing before initProgressHud.
     */
    public static void showFlashProgress(final int progress) {
        if (progressHud != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.showWithProgress(progress + "%", SVProgressHUD.SVProgressHUDMaskType.Black);
                    progressHud.getProgressBar().setProgress(progress);
                }
            });
        }
    }

    /**
     * Called by each activity as it becomes current so that dialogs, broadcasts and fragment
     * changes target it; the activity must be non-null because its class name is logged right
     * away. It also keeps that window's screen on and asks BoosterBluetooth to make Bluetooth
     * ready.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        logInfo("current activity changed to : " + activity.getLocalClassName());
        currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BoosterBluetooth.ensureBluetoothReady();
    }

    /**
     * Inside MainActivity the fragment goes into mainFrame: the same instance already shown is
     * reattached, addToBackStack pushes a replace under backStackName, and otherwise the whole
     * back stack is cleared before replacing. From any other activity MainActivity is started with
     * an extra named after the fragment's class set to true and the fragment's arguments under
     * "bundle", and the current activity is finished.
     */
    public static void showFragment(final Fragment fragment, final boolean keepState, final boolean addToBackStack, final String backStackName) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getCurrentActivity().getFragmentManager().beginTransaction();
                if (currentActivity instanceof MainActivity) {
                    // This compares instances, not classes, so a new instance of the same fragment
                    // class is replaced rather than reattached.
                    if (getCurrentFragment() == fragment) {
                        reattachFragment();
                    } else if (addToBackStack) {
                        transaction.replace(R.id.mainFrame, fragment)
                                .addToBackStack(backStackName)
                                .commit();
                    } else {
                        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every
                        // entry, so the new fragment becomes the root screen with nothing to go
                        // back to.
                        getCurrentActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        transaction.replace(R.id.mainFrame, fragment)
                                .commit();
                    }
                } else {
                    Intent mainActivityIntent = new Intent(appContext, MainActivity.class);
                    // The extra key is the simple class name, for example "HomeFragment" mapped to
                    // true.
                    mainActivityIntent.putExtra(fragment.getClass().getSimpleName(), true);
                    if (fragment.getArguments() != null) {
                        mainActivityIntent.putExtra("bundle", fragment.getArguments());
                    }
                    // CLEAR_TOP brings an existing MainActivity forward and removes activities
                    // above it instead of stacking a second copy.
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    currentActivity.startActivity(mainActivityIntent);
                    currentActivity.finish();
                }
                // The drawer is closed 30 ms later, and only if it is open, after the fragment
                // change has been queued.
                if (drawerLayout != null)
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                                drawerLayout.closeDrawer(Gravity.START);
                            }
                        }
                    }, 30);
            }
        });

    }

    /**
     * Must run before the HUD helpers do anything, since each of them checks for this instance
     * first.
     */
    public static void initProgressHud(Context context) {
        progressHud = new SVProgressHUD(context);
    }

    public static void setDrawerLayout(DrawerLayout dLayout) {
        drawerLayout = dLayout;
    }

    /**
     * Sizes the title bar from the usable height and screen width and colours the status bar. With
     * a usable height of 1800 px and width of 1080 px the title is 162 px high; the hamburger
     * variant uses a 90 px square button with a 54 px left margin that opens the drawer, and the
     * back variant uses a 64 by 36 px icon inside a 720 px wide tap area that calls onBackPressed.
     */
    public static void setupTitleBar(View templateView, boolean hamburgerVisible) {
        setStatusBarColor("#B3373737");//faded black
        int heightPixels = App.getUsableHeight();
        int widthPixels = App.getScreenWidth();

        if (hamburgerVisible) {
            View titleView = templateView.findViewById(R.id.cellTitle);
            // The layout parameters are changed in place on the views already inflated, so the new
            // sizes apply at the next layout pass.
            titleView.getLayoutParams().height = (int) (heightPixels * 0.09f);
            ImageButton hamburgerBtn = (ImageButton) templateView.findViewById(R.id.ham);
            FrameLayout.LayoutParams hamParams = (FrameLayout.LayoutParams) hamburgerBtn.getLayoutParams();
            hamParams.height = (int) (heightPixels * 0.05);
            hamParams.width = hamParams.height;
            hamParams.leftMargin = (int) (widthPixels * 0.05);
            hamburgerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });

        } else {
            templateView.findViewById(R.id.cellTitle).getLayoutParams().height = (int) (heightPixels * 0.09f);
            ViewGroup.LayoutParams backIconParams = templateView.findViewById(R.id.backIcon).getLayoutParams();
            // Back icon height is the title height divided by 2.5 and its width the title height
            // divided by 4.5, which keeps the icon taller than wide at every screen size.
            backIconParams.height = (int) ((heightPixels * 0.09f) / 2.5);
            backIconParams.width = (int) ((heightPixels * 0.09f) / 4.5);
            View backView = templateView.findViewById(R.id.back);
            // The tap area spans two thirds of the screen width, so the title text next to the
            // icon also triggers back.
            backView.getLayoutParams().width = (int) (widthPixels / 1.5);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentActivity.onBackPressed();
                }
            });
        }

    }

    /**
     * Shows or hides the soft keyboard after a 50 ms delay. Showing focuses the given field first
     * and forces the keyboard; hiding uses whatever view currently has focus in the activity, not
     * the given field, and does nothing when no view has focus or it has no window token.
     */
    public static void toggleKeyboard(final EditText et, boolean show) {
        final InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (show) {
            et.postDelayed(new Runnable() {
                public void run() {
                    et.requestFocus();
                    imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
                }
            }, 50);
        } else {
            final View currentView = currentActivity.getCurrentFocus();
            if (currentView != null && currentView.getWindowToken() != null)
                currentView.postDelayed(new Runnable() {
                    public void run() {
                        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                    }
                }, 50);

        }


    }

    /**
     * Listeners set before initProgressHud are dropped, since there is no HUD to attach them to.
     */
    public static void setProgressHudListener(SVProgressHUD.OnShowListener listener) {
        if (progressHud != null) {
            progressHud.setOnShowListener(listener);
        }

    }


    /**
     * Uses the app_name string as the log tag, so it needs the application context from onCreate;
     * a null argument is logged as the text "null".
     */
    public static void logInfo(Object log) {
        if (log != null)
            Log.i(getAppContext().getResources().getString(R.string.app_name), log.toString());
        else
            Log.i(getAppContext().getResources().getString(R.string.app_name), "null");
    }

    /**
     * A HUD already on screen is dismissed first so the info style and new text replace it.
     */
    public static void showProgressMessage(final String message) {
        if (progressHud != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    progressHud.showInfoWithStatus(message);
                }
            });
        }
    }

    /**
     * Shows a failure notice with the ECU name placed in front of the message text; when
     * scanDevices is true, device scanning is turned back on after the dialog is shown, on the UI
     * thread.
     */
    public static void showPincodeFailedDialog(final String ecuName, final boolean scanDevices) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setTitle(getAppContext().getResources().getString(R.string.pincode_failed_title))
                        .setMessage(ecuName + getAppContext().getResources().getString(R.string.pincode_failed_msg))
                        .setPositiveButton(getAppContext().getResources().getString(R.string.ok), null);
                currentDialog = builder.create();
                currentDialog.show();
                if (scanDevices) {
                    BoosterBluetooth.setScanning(true);
                }
            }
        });
    }


    public static void setNavigationPaused(boolean value) {
        navigationPaused = value;
    }

    /**
     * Decodes one packet from the booster and updates state. Outside v1.0, byte 0 is the address,
     * byte 1 the payload length, byte 2 a 1-based PacketType index, byte 3 an Opcode index, and
     * the payload starts at the header length from BoosterBluetooth; the packet is checked, copied
     * and dispatched on its type. In v1.0 only the first byte is used, and the stream is decoded
     * by the receiveState machine.
     */
    public static void handleIncomingPacket(byte[] data) {
        if (!App.protocolVersion.equals("v1.0")) {
            // Four bytes are needed to read the header fields below, so shorter or null packets
            // are dropped.
            if (data == null || data.length < 4) {
                logInfo("received packet too short");
                return;
            }
            // With a header length of 4, data beginning 0x05, 0x02, 0x03, 0x00 gives address 5, a
            // 2-byte payload at indices 4 and 5, the third PacketType and the first Opcode, and
            // the array must then hold at least 6 bytes.
            int packetLength = ByteConverter.toUnsigned(data[1]);
            // Bytes are signed in Java, so a type or opcode byte above 127 becomes negative and
            // fails the range check below.
            int typeIndex = data[2] - 1;
            int opcodeIndex = data[3];
            int dataOffset = BoosterBluetooth.getPacketHeaderLength();
            // Rejecting bad indices here keeps the enum lookups and the payload copy inside their
            // arrays; a rejected packet is logged and leaves all state untouched.
            if (typeIndex < 0 || typeIndex >= BoosterBluetooth.PacketType.values().length
                    || opcodeIndex < 0 || opcodeIndex >= BoosterBluetooth.Opcode.values().length
                    || dataOffset < 0 || dataOffset + packetLength > data.length) {
                logInfo("received packet has invalid header");
                return;
            }
            // currentPacket is shared with BoosterBluetooth and overwritten for each packet;
            // applyInitiationData later reads its payloadLength to know where the text sections
            // end.
            BoosterBluetooth.currentPacket.address = ByteConverter.toUnsigned(data[0]);
            BoosterBluetooth.currentPacket.payloadLength = packetLength;
            BoosterBluetooth.currentPacket.type = BoosterBluetooth.PacketType.values()[typeIndex];
            BoosterBluetooth.currentPacket.opcode = BoosterBluetooth.Opcode.values()[opcodeIndex];
            // Copying the payload to its own array lets every handler below index it from 0.
            byte[] packetData = new byte[BoosterBluetooth.currentPacket.payloadLength];
            for (int i = 0; i < BoosterBluetooth.currentPacket.payloadLength; i++) {
                packetData[i] = data[dataOffset + i];
            }
            switch (BoosterBluetooth.currentPacket.type) {
                case packetTypeInit:
                    // An init write request carries the initiation data. If the PIN entry screen
                    // is showing, it is popped and, 200 ms later, the init broadcast and the
                    // paired message are shown.
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        if (getCurrentFragment() instanceof PinEnterFragment) {
                            popBackStackTo(null);
                            currentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            broadcastAction("broadcast-init");
                                            showProgressDone(getAppContext().getResources().getString(R.string.devicePaired_status));
                                        }
                                    }, 200);
                                }
                            });
                        }

                        // Empty booster path: the state becomes empty booster, settings are
                        // applied without the init broadcast, and a booster found in
                        // corruptedBoosters gets the re-download prompt with mainSoftwareVersion
                        // taken from element 1 of its entry; any other booster gets the
                        // empty-booster dialog.
                        if (ByteConverter.toUnsigned(packetData[5]) == 238) { // No Car Data Byte
                            logInfo("NO CAR DATA");
                            BoosterBluetooth.setConnectionState(BoosterBluetooth.ConnectionState.connectionStateEmptyBooster);
                            applyInitiationData(packetData, false);
                            if (BoosterBluetooth.corruptedBoosters.get(BoosterBluetooth.getDeviceAddress()) != null) {
                                mainSoftwareVersion = String.valueOf(BoosterBluetooth.corruptedBoosters.get(BoosterBluetooth.getDeviceAddress()).get(1));
                                showRedownloadDialog(true);
                            } else {
                                showEmptyBoosterDialog();
                            }
                            // Leaving the switch here keeps the connected path below from running
                            // and from applying the data a second time.
                            break;
                        } else {
                            BoosterBluetooth.setConnectionState(BoosterBluetooth.ConnectionState.connectionStateConnected);
                        }
                        // The full init sends broadcast-init, and a pending PIN request then shows
                        // the programming completed dialog and clears the flag so it appears once.
                        applyInitiationData(packetData, true);
                        if (pinRequested) {
                            showProgrammingCompletedDialog();
                            pinRequested = false;
                        }
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeReadRequest) {
                        // A read request from the booster is answered 50 ms later on the UI
                        // thread: the code entry screen is told to resend with "passResend", and
                        // on any other screen an init read request is sent back and the HUD
                        // hidden.
                        logInfo("Init read request received");
                        currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (getCurrentFragment() instanceof EnterCodeFragment) {
                                            broadcastAction("passResend");
                                        } else {
                                            BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypeInit, BoosterBluetooth.Opcode.opcodeReadRequest);
                                            hideProgress();
                                        }
                                    }
                                }, 50);
                            }
                        });
                    }
                    break;
                case packetTypePairing:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeReadRequest) {
                        // pinRequested is passed as the without-PIN flag, which picks the message
                        // text in showPinUpdatedDialog.
                        showPinUpdatedDialog(pinRequested);
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeNack) {
                        // A NACK outside the PIN entry screen carries "pin,email,address" text,
                        // which is saved, the PIN entry screen is pushed and, 200 ms later, the
                        // state becomes pincode pending and GATT is disconnected; inside that
                        // screen the NACK only sends "passError".
                        if (!(getCurrentFragment() instanceof PinEnterFragment)) {
                            String[] ecuDetails = ByteConverter.bytesToString(packetData).split(",");
                            boosterPin = ecuDetails[0];
                            pinEmail = ecuDetails[1];
                            pinBoosterAddress = ecuDetails[2];
                            pinDeviceAddress = BoosterBluetooth.getDeviceAddress();
                            showFragment(new PinEnterFragment(), true, true, null);
                            hideProgress();
                            currentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            // it will disconnect only when we are in pincode fragment
                                            BoosterBluetooth.setConnectionState(BoosterBluetooth.ConnectionState.connectionStatePincodePending);
                                            BoosterBluetooth.disconnectGatt();
                                        }
                                    }, 200);
                                }
                            });

                        } else {
                            broadcastAction("passError");

                        }

                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeAck) {
                        // An ACK with a payload opens PIN entry with checkPin set, using the same
                        // comma-separated fields; an empty ACK clears all four pin fields and
                        // sends "pinIsOk".
                        if (BoosterBluetooth.currentPacket.payloadLength > 0) {
                            if (!(getCurrentFragment() instanceof PinEnterFragment)) {
                                String[] ecuDetails = ByteConverter.bytesToString(packetData).split(",");
                                boosterPin = ecuDetails[0];
                                pinEmail = ecuDetails[1];
                                pinBoosterAddress = ecuDetails[2];
                                pinDeviceAddress = BoosterBluetooth.getDeviceAddress();
                                Fragment fragment = new PinEnterFragment();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("checkPin", true);//tells PinEnterFragment to check the pin
                                fragment.setArguments(bundle);
                                showFragment(fragment, true, true, null);
                            }
                        } else {
                            boosterPin = null;
                            pinEmail = null;
                            pinBoosterAddress = null;
                            pinDeviceAddress = null;
                            broadcastAction("pinIsOk");
                        }

                    }
                    break;
                case packetTypeSettings:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        logInfo("setting write request received. current setting is: " + packetData[0]);
                        // The chosen setting is stored so that later knob packets know which value
                        // to change.
                        currentSetting = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-profilset");
                    }
                    break;
                case packetTypeProfileData:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        // The profile payload is five unsigned bytes in order: profile number,
                        // volume, idle, dynamic and starter.
                        currentProfile = ByteConverter.toUnsigned(packetData[0]);
                        volumeValue = ByteConverter.toUnsigned(packetData[1]);
                        idleValue = ByteConverter.toUnsigned(packetData[2]);
                        dynamicValue = ByteConverter.toUnsigned(packetData[3]);
                        starterValue = ByteConverter.toUnsigned(packetData[4]);
                        logInfo("profile values = (\n currentPr:" + currentProfile + " \n, volume: " + volumeValue + "\n, idle: " + idleValue + "\n, dynamic: "
                                + dynamicValue + "\n, starter: " + starterValue + "\n)");
                        broadcastAction("broadcast-profil");
                    }
                    break;
                case packetTypeSwitch:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        logInfo("switch write request received");
                        mainSwitchState = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-swith");
                    }
                    break;
                case packetTypeChangingMethod:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        // lastActiveProfiles stores the profile count as text when changingMethod
                        // equals a nonzero profileSync, otherwise the literal key
                        // "activeProfiles": with profileSync 3, changingMethod 3 and profileCount
                        // 4 it stores "4", and with profileSync 0 it stores "activeProfiles".
                        changingMethod = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-cm");
                        String savedProfiles = changingMethod == profileSync && profileSync != 0 ? String.valueOf(profileCount) : "activeProfiles";
                        PrefsStore.setStringPref(savedProfiles, "lastActiveProfiles");

                    }
                    break;
                case packetTypeStarterProfile:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        starterProfile = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-StarterProfil");
                    }
                    break;
                case packetTypeCityHighwayMode:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        cityHighwayMode = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-highway");
                    }
                    break;
                case packetTypeVolumeSetting:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        volumeSettingMode = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-VCBD");
                    }
                    break;

                case packetTypeSettingSwitch:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        settingSwitchState = ByteConverter.toUnsigned(packetData[0]);
                        broadcastAction("broadcast-state");
                    }
                    break;
                case packetTypeKnobControl:
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        // The knob byte goes to the value chosen by currentSetting: with
                        // currentSetting 2 and byte 0x3C, idleValue becomes 60. Any other
                        // currentSetting is only logged, and the broadcast is still sent.
                        int currentValue = ByteConverter.toUnsigned(packetData[0]);
                        switch (currentSetting) {
                            case 1:
                                volumeValue = currentValue;
                                break;
                            case 2:
                                idleValue = currentValue;
                                break;
                            case 3:
                                dynamicValue = currentValue;
                                break;
                            case 4:
                                starterValue = currentValue;
                                break;
                            default:
                                logInfo("Error in knob control received value ");
                                break;
                        }
                        broadcastAction("broadcast-volume");
                    }
                    break;
                case packetTypeECU:
                    // The ECU name is taken from the payload text for every opcode of this type.
                    App.setCarEcuName(ByteConverter.bytesToString(packetData));
                    broadcastAction("carECUChanged");
                    break;
                case packetTypeDiag:

                    // A diagnosis read request needs a network to compare versions; without one
                    // the missing internet is reported and nothing is sent. The remote version is
                    // fetched on this thread and compared with payload byte 2, read as a signed
                    // byte.
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeReadRequest) {
                        if (!NetworkHelper.isNetworkAvailable()) {
                            showProgressMessage(getAppContext().getResources().getString(R.string.updateRequirementInternet));
                            break;
                        }
                        int diagVersion = fetchDiagnosisVersion();
                        int currentDiagVersion = packetData[2];
                        // A known remote version higher than the booster's starts a diagnosis
                        // software flash; otherwise the diagnosis screen gets the port and the
                        // remote version, which is 0 when it could not be read.
                        if (diagVersion != 0 && diagVersion > currentDiagVersion) {
                            BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateDiagnosisSoftware);
                            BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                            showFlashProgress(0);

                        } else {
                            Intent pinVerifiedIntent = new Intent("pinIsOk");
                            // Bytes 0 and 1 form a little-endian number, low byte first: 0x90 then
                            // 0x1F gives 0x1F90, which is 8080.
                            int diagPort = packetData[0] & 0xFF | (packetData[1] & 0xFF) << 8;
                            pinVerifiedIntent.putExtra("port", diagPort);
                            pinVerifiedIntent.putExtra("diagState", diagVersion);
                            sendLocalBroadcast(pinVerifiedIntent);
                        }
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        Intent diagIdIntent = new Intent("diagId");
                        // The diagnosis id uses the same two-byte little-endian layout as the port
                        // above.
                        int diagId = packetData[0] & 0xFF | (packetData[1] & 0xFF) << 8;
                        diagIdIntent.putExtra("id", diagId);
                        sendLocalBroadcast(diagIdIntent);
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeNack) {
                        broadcastAction("pinError");
                    }
                    break;
                case packetTypeAlert:
                    // The payload text is shown as-is in a message dialog, replacing any current
                    // dialog.
                    showMessageDialog(ByteConverter.bytesToString(packetData));
                    break;

                case packetTypeFunctionUnlock:
                    // ACK and NACK map to "pinIsOk" and "pinError"; a write request carries a
                    // two-byte little-endian function id that is forwarded under
                    // "functionUnlockId".
                    if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeAck) {
                        broadcastAction("pinIsOk");
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeNack) {
                        broadcastAction("pinError");
                    } else if (BoosterBluetooth.currentPacket.opcode == BoosterBluetooth.Opcode.opcodeWriteRequest) {
                        Intent unlockIdIntent = new Intent("functionUnlockId");
                        int functionId = packetData[0] & 0xFF | (packetData[1] & 0xFF) << 8;
                        unlockIdIntent.putExtra("id", functionId);
                        sendLocalBroadcast(unlockIdIntent);
                    }
                    break;
            }
        } else {
            // In v1.0 each call handles one byte, read as unsigned 0 to 255 so it can be compared
            // with hex constants.
            int dataByte = ByteConverter.toUnsigned(data[0]);

            // The signed form is what gets stored in packetBuffer, which holds bytes.
            byte dataByteCasted = (byte) dataByte;
            logInfo("received data: " + Integer.toHexString(dataByte));
            // Bytes 0xA1 to 0xA5 start a new transfer in the else branch below; every other byte
            // is handled by the transfer named in receiveState, or by the single-byte parser in
            // the default branch when receiveState is 0.
            if (dataByte != 0xA1 && dataByte != 0xA2 && dataByte != 0xA3 && dataByte != 0xA4 && dataByte != 0xA5) {
                switch (receiveState) {
                    // initialization mode
                    case 0xA1:
                        // packetBuffer[0] is the length byte, and bytes are kept while
                        // receiveIndex is at most that length plus 1. With a length byte of 17,
                        // indices 0 to 18 are filled, and the byte at index 19 decides: 0xEF is
                        // answered with receiveIndex minus 2, which is 17; 0xEE applies the data;
                        // any other byte resets the state and sends 0xA0.
                        BoosterBluetooth.packetBuffer[receiveIndex] = dataByteCasted;
                        if (receiveIndex <= BoosterBluetooth.packetBuffer[0] + 1) {
                            BoosterBluetooth.packetBuffer[receiveIndex] = dataByteCasted;
                            receiveIndex++;
                        } else {
                            if (dataByte == 0xEF) {
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, receiveIndex - 2);
                            } else if (dataByte == 0xEE) {
                                logInfo("Initiation Finished");
                                receiveState = 0;
                                // Adding 240 maps buffer value 1 to 241 (0xF1), the same form the
                                // single-byte main switch messages 0xF0 and 0xF1 are stored in.
                                mainSwitchState = BoosterBluetooth.packetBuffer[1] + 240;
                                cityHighwayMode = BoosterBluetooth.packetBuffer[2];
                                volumeSettingMode = BoosterBluetooth.packetBuffer[3];
                                starterProfile = BoosterBluetooth.packetBuffer[4];
                                changingMethod = BoosterBluetooth.packetBuffer[5];
                                profileCount = BoosterBluetooth.packetBuffer[6];
                                currentProfile = BoosterBluetooth.packetBuffer[7];
                                volumeValue = BoosterBluetooth.packetBuffer[8];
                                idleValue = BoosterBluetooth.packetBuffer[9];
                                dynamicValue = BoosterBluetooth.packetBuffer[10];
                                starterValue = BoosterBluetooth.packetBuffer[11];
                                profileSync = BoosterBluetooth.packetBuffer[12];
                                // The knob and value bytes that follow then update volume first.
                                currentSetting = 1;

                                // Buffer slots 13 to 17 hold the five active profile entries,
                                // saved as the int array "activeProfiles".
                                int[] profiles = new int[5];
                                for (int i = 0; i < 5; i++) {
                                    profiles[i] = BoosterBluetooth.packetBuffer[i + 13];
                                }
                                logInfo("ActiveProfiles: " + Arrays.toString(profiles));
                                PrefsStore.saveIntArray(profiles, "activeProfiles", 5);
                                String savedProfiles = changingMethod == profileSync && profileSync != 0 ? String.valueOf(profileCount) : "activeProfiles";
                                PrefsStore.setStringPref(savedProfiles, "lastActiveProfiles");

                                logInfo("initiation values = (\n" +
                                        "main switch: " + mainSwitchState + "\n" +
                                        "CH mode : " + cityHighwayMode + "\n" +
                                        "volume Settings: " + volumeSettingMode + "\n" +
                                        "number of Profiles: " + profileCount + "\n" +
                                        "current Settings: " + currentSetting + "\n" +
                                        "StarterProfil profile: " + starterProfile + "\n" +
                                        "ChangingMethod method: " + changingMethod + "\n" +
                                        "current profile: " + currentProfile + "\n" +
                                        "profile sync: " + profileSync);
                                logInfo("profile values = \n" +
                                        "volume: " + volumeValue + "\n" +
                                        "idle: " + idleValue + "\n" +
                                        "dynamic: " + dynamicValue + "\n" +
                                        "StarterProfil: " + starterValue);
                                // After init the list transfers are requested in a chain: 0xA3,
                                // then 0xA4 from its end handler, then 0xA5 only when titles are
                                // missing.
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, 0xA3);
                            } else {
                                receiveState = 0;
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, 0xA0);
                            }
                        }
                        break;
                    // current profile only
                    case 0xA2:
                        // The current-profile transfer is exactly five bytes; at the fifth byte
                        // the values are applied, a broadcast goes out and receiveState returns to
                        // 0 for single-byte messages.
                        BoosterBluetooth.packetBuffer[receiveIndex] = dataByteCasted;
                        receiveIndex++;
                        if (receiveIndex == 5) {
                            receiveState = 0;
                            currentProfile = BoosterBluetooth.packetBuffer[0];
                            volumeValue = BoosterBluetooth.packetBuffer[1];
                            idleValue = BoosterBluetooth.packetBuffer[2];
                            dynamicValue = BoosterBluetooth.packetBuffer[3];
                            starterValue = BoosterBluetooth.packetBuffer[4];
                            logInfo("profile values: \n" + "currentPr: " + currentProfile + "\n"
                                    + "volume: " + volumeValue + "\n" + "idle: " + idleValue + "\n" + "dynamic: " + dynamicValue + "\n" +
                                    "StarterProfil: " + starterValue);
                            broadcastAction("broadcast-profil");
                        }
                        break;
                    // ChangingMethod methods list
                    case 0xA3:
                        // short ChangingMethod methods list
                    case 0xA4:
                        // booster titles
                    case 0xA5:
                        // Lists 0xA3, 0xA4 and 0xA5 share this handler: each name is sent as a
                        // length byte followed by its characters and ended by '&', collected into
                        // receivedName; 0xEF asks for a count and 0xEE ends the list.
                        BoosterBluetooth.packetBuffer[receiveIndex] = dataByteCasted;
                        if (dataByte == 0xEF) {
                            // String.split drops trailing empty strings, so "A&B&" gives two names
                            // and 2 is sent back.
                            String[] methods = receivedName.split("&");
                            for (int i = 0; i < methods.length; i++) {
                                logInfo("received method: " + methods[i]);
                            }
                            BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, methods.length);
                        } else if (dataByte == 0xEE) {
                            // Each list is saved under its own key: 0xA3 under
                            // "changingMethodsList" then 0xA4 is requested, 0xA4 under
                            // "shortChangingMethodsList", 0xA5 under "titles", and the last list
                            // ends with broadcast-init and a hidden HUD.
                            if (receiveState == 0xA3) {
                                PrefsStore.setStringPref(receivedName, "changingMethodsList");
                                logInfo("ChangingMethod methods list received.");
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, 0xA4);
                            } else if (receiveState == 0xA4) {
                                PrefsStore.setStringPref(receivedName, "shortChangingMethodsList");
                                logInfo("Short ChangingMethod methods list received.");
                                // Five or more saved titles let the 0xA5 transfer be skipped and
                                // the init finish here.
                                String[] titles = PrefsStore.getStringArray("titles", "&", false);
                                if (titles.length < 5) {
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, 0xA5);
                                    logInfo("request to get profiles titles sent");
                                } else {
                                    logInfo("profiles titles existed: " + Arrays.toString(titles));
                                    broadcastAction("broadcast-init");
                                    hideProgress();
                                }
                            } else if (receiveState == 0xA5) {
                                PrefsStore.setStringPref(receivedName, "titles");
                                logInfo("titles list received.");
                                broadcastAction("broadcast-init");
                                hideProgress();
                            }
                            receiveState = 0;
                        } else {

                            // '&' closes one name and is appended to receivedName; the reply is
                            // receiveIndex minus 1, the number of characters after the length
                            // byte. For the length byte 3 and "abc", '&' arrives with receiveIndex
                            // 4 and 3 is sent; the index then resets so the next byte is the next
                            // name's length.
                            if (ByteConverter.toCharacter(dataByteCasted) == '&') {
                                receivedName = receivedName + (char) (dataByte & 0x00FF);
                                logInfo("current name: " + receivedName);
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, receiveIndex - 1);
                                receiveIndex = 0;
                            } else {
                                if (receiveIndex == 0xA3 || receiveIndex == 0xA4) {
                                    logInfo("Restart Request from sound booster received");
                                    receivedName = "";
                                    receiveIndex = 0;
                                } else if (receiveIndex <= BoosterBluetooth.packetBuffer[0]) {
                                    BoosterBluetooth.packetBuffer[receiveIndex] = dataByteCasted;
                                    if (receiveIndex > 0)
                                        receivedName = receivedName + ByteConverter.toCharacter(dataByteCasted);
                                    receiveIndex++;
                                } else {
                                    receiveState = 0;
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeBtV1, BoosterBluetooth.Opcode.opcodeReadRequest, 0xA3);
                                }
                            }
                        }
                        break;
                    default:
                        //here we add the normal sending mode to be executed always when received code is not one of the previous cases
                        // setting message
                        if (dataByte > 200 && dataByte < 208) { //normal case: received integer is from 201 to 207
                            // For example 203 selects setting 3, so later value bytes update
                            // dynamicValue.
                            currentSetting = dataByte - 200;
                            broadcastAction("broadcast-profilset");

                        }
                        // switching main switch
                        else if (dataByte == 0xF0 || dataByte == 0xF1) {
                            mainSwitchState = dataByte;
                            broadcastAction("broadcast-swith");

                        }
                        // active profiles message
                        else if (dataByte >= 0xE0 && dataByte < 0xE6) {
                            // 0xE0 to 0xE5 are only logged: 0xE0 as removed and the others as
                            // added, with no state change.
                            logInfo("ActiveProfiles profile " + (dataByte == 0xE0 ? "removed" : "added"));
                        }
                        // ChangingMethod message
                        else if (dataByte > 112 && dataByte < 118) {
                            // Unlike the starter profile, the raw byte (113 to 117) is stored, and
                            // the same lastActiveProfiles rule as the framed packet follows.
                            changingMethod = dataByte;

                            broadcastAction("broadcast-cm");
                            String savedProfiles = changingMethod == profileSync && profileSync != 0 ? String.valueOf(profileCount) : "activeProfiles";
                            PrefsStore.setStringPref(savedProfiles, "lastActiveProfiles");

                        }
                        // starter profile message
                        else if (dataByte > 192 && dataByte < 199) {
                            // 193 to 198 map to starter profiles 1 to 6, for example 195 gives 3.
                            starterProfile = dataByte - 192;
                            broadcastAction("broadcast-StarterProfil");

                        }
                        // highway mode switch
                        else if (dataByte >= 0xD0 && dataByte < 0xD3) {
                            // 0xD0 to 0xD2 map to modes 0 to 2, and 0xDD and 0xDE map
                            // volumeSettingMode to 0 and 1.
                            cityHighwayMode = dataByte - 0xD0;
                            broadcastAction("broadcast-highway");

                        }
                        // VCBD message
                        else if (dataByte == 0xDD || dataByte == 0xDE) {
                            volumeSettingMode = dataByte - 0xDD;

                            broadcastAction("broadcast-VCBD");

                        }
                        // setting switch message
                        else if (dataByte == 0xB1 || dataByte == 0xB0) {
                            settingSwitchState = dataByte;
                            broadcastAction("broadcast-state");

                        }
                        // values message
                        else if (dataByte <= 100) {
                            // Bytes 0 to 100 are values for the setting chosen by currentSetting;
                            // for a setting outside 1 to 4 nothing changes but the broadcast is
                            // still sent.
                            switch (currentSetting) {
                                case 1:
                                    volumeValue = dataByte;
                                    break;
                                case 2:
                                    idleValue = dataByte;
                                    break;
                                case 3:
                                    dynamicValue = dataByte;
                                    break;
                                case 4:
                                    starterValue = dataByte;
                                    break;
                            }
                            broadcastAction("broadcast-volume");

                        }

                        break;
                }
            } else {
                // Only the init marker shows the loading label; every marker then resets the
                // decoder and zero-fills packetBuffer so bytes from an earlier transfer do not
                // affect the length checks of the new one.
                if (dataByte == 0xA1) {

                    showProgressLabel(App.getAppContext().getResources().getString(R.string.loadingWhenInit));
                }
                receiveState = dataByte;
                receiveIndex = 0;
                receivedName = "";
                Arrays.fill(BoosterBluetooth.packetBuffer, (byte) 0);
            }

        }

    }

    /**
     * When BoosterBluetooth reports data, payload bytes 0 to 11 are the settings, 12 to 16 the
     * active profiles, and 17 up to payloadLength are text sections; otherwise fixed defaults are
     * used and the current profile and value fields are left as they were. fullInitiation adds
     * broadcast-init, and when connected the diagnosis version may trigger the firmware prompt.
     */
    public static void applyInitiationData(byte[] data, boolean fullInitiation) {
        if (BoosterBluetooth.isDataReceived()) {
            // Settings are read from indices one lower than in the v1.0 init buffer, whose slot 0
            // holds the length byte.
            mainSwitchState = data[0] + 240;
            cityHighwayMode = data[1];
            volumeSettingMode = data[2];
            starterProfile = data[3];
            changingMethod = data[4];
            profileCount = data[5];
            currentProfile = data[6];
            volumeValue = data[7];
            idleValue = data[8];
            dynamicValue = data[9];
            starterValue = data[10];
            profileSync = data[11];
            currentSetting = 1;
            int[] profiles = new int[5];
            for (int i = 0; i < 5; i++) {
                profiles[i] = data[i + 12];
            }
            logInfo("ActiveProfiles: " + Arrays.toString(profiles));
            PrefsStore.saveIntArray(profiles, "activeProfiles", 5);
            String savedProfiles = changingMethod == profileSync && profileSync != 0 ? String.valueOf(profileCount) : "activeProfiles";
            PrefsStore.setStringPref(savedProfiles, "lastActiveProfiles");

            byte[] stringBytes = new byte[400];
            int index = 0;
            // Text bytes are collected until a terminator: '$', '%' and '#' save the text under
            // the changing method list, short list and titles keys, '~' saves and parses the
            // version list, and '^' sets carEcuName from the bytes collected so far.
            for (int i = 17; i < BoosterBluetooth.currentPacket.payloadLength; i++) {
                char currentChar = ByteConverter.toCharacter(data[i]);
                if (currentChar == '$' || currentChar == '%' || currentChar == '#' || currentChar == '~') {
                    String identifier = new String();

                    if (currentChar == '$') {
                        identifier = "changingMethodsList";
                    } else if (currentChar == '%') {
                        identifier = "shortChangingMethodsList";
                    } else if (currentChar == '~') {
                        //parse software Versions
                        stringBytes = Arrays.copyOfRange(stringBytes, 0, index - 1);
                        String listString = new String(stringBytes);
                        String[] versionArr = listString.split("&");
                        mainSoftwareVersion = versionArr[0];
                        bootSoftwareVersion = "v" + versionArr[1] + "." + versionArr[2];
                        diagSoftwareVersion = "v" + versionArr[3];
                        ecuSoftwareVersion = "v" + versionArr[4];
                        identifier = "softwareVersions";
                    } else if (currentChar == '#') {
                        identifier = "titles";
                    }
                    // The last byte before each terminator is left out, so "A&B&$" saves "A&B"
                    // under the changing method list key.
                    index--;
                    stringBytes = Arrays.copyOfRange(stringBytes, 0, index);
                    String listString = new String(stringBytes);
                    logInfo(identifier + " is : " + listString);
                    PrefsStore.setStringPref(listString, identifier);
                    // A new buffer and index start the next section; each section can hold at most
                    // 400 bytes.
                    stringBytes = new byte[400];
                    index = 0;
                } else if (currentChar == '^') {
                    byte[] ecuBytes = Arrays.copyOfRange(stringBytes, 0, index);
                    String ecuName = new String(ecuBytes);
                    logInfo("current ECU is : " + ecuName);
                    carEcuName = ecuName;

                } else {
                    stringBytes[index] = data[i];
                    index++;
                }
            }
            logInfo("initiation values = (\n" +
                    "main switch: " + mainSwitchState + "\n" +
                    "CH mode : " + cityHighwayMode + "\n" +
                    "volume Settings: " + volumeSettingMode + "\n" +
                    "number of Profiles: " + profileCount + "\n" +
                    "current Settings: " + currentSetting + "\n" +
                    "StarterProfil profile: " + starterProfile + "\n" +
                    "ChangingMethod method: " + changingMethod + "\n" +
                    "current profile: " + currentProfile + "\n" +
                    "profile sync: " + profileSync);
            logInfo("profile values = \n" +
                    "volume: " + volumeValue + "\n" +
                    "idle: " + idleValue + "\n" +
                    "dynamic: " + dynamicValue + "\n" +
                    "StarterProfil: " + starterValue);


        } else {
            // Defaults for a booster that sent no data; these fields are set without any
            // broadcast.
            mainSwitchState = 0xF1;
            cityHighwayMode = 0;
            volumeSettingMode = 0;
            starterProfile = 6;
            changingMethod = 113;
            profileCount = 3;
            profileSync = 128;

        }
        if (fullInitiation)
            App.broadcastAction("broadcast-init");

        // The HUD is hidden after the data is applied, whether it came from the payload or from
        // the defaults.
        hideProgress();
        if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
            // Characters 1 to 3 of the version string are parsed, so "v8.5" gives 8.5. Only
            // versions above 7 and below 8.7 can prompt, and only if they differ from the saved
            // value: "v8.7" gives 8.7 and never prompts.
            float diagVersion = Float.valueOf(diagSoftwareVersion.substring(1, 4));
            if (diagVersion > 7 && diagVersion < 8.7f) {
                if (currentActivity.getSharedPreferences("savedFirmwareVersion", Context.MODE_PRIVATE).getFloat("savedFirmwareVersion", 0) != diagVersion) {
                    showFirmwareUpdateAlert(diagVersion);
                }
            }
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setFirmwareVersionLimit(int limit) {
        firmwareVersionLimit = limit;
    }

    /**
     * A HUD already on screen is dismissed first so the success style and new text replace it.
     */
    public static void showProgressDone(final String message) {
        if (progressHud != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    progressHud.showSuccessWithStatus(message);
                }
            });
        }
    }

    /**
     * Outside the home screen this opens HomeFragment with "alertShowSetPintWithUpdate" set
     * instead of showing a dialog. On the home screen the message depends on boosterWithoutPin,
     * and true also clears pinRequested; setting a passcode pushes PinSetFragment under "PinSet",
     * and cancel sends a pairing write request.
     */
    public static void showPinUpdatedDialog(final boolean boosterWithoutPin) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                if (!(getCurrentFragment() instanceof HomeFragment)) {
                    HomeFragment fragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("alertShowSetPintWithUpdate", true);
                    fragment.setArguments(bundle);
                    App.showFragment(fragment, false, false, null);
                } else {
                    if (boosterWithoutPin) {
                        builder.setTitle(getAppContext().getResources().getString(R.string.pincode_updated_title))
                                .setMessage(getAppContext().getResources().getString(R.string.pincode_updated_msg));
                        pinRequested = false;
                    } else {
                        builder.setTitle(getAppContext().getResources().getString(R.string.pincode_updated_title))
                                .setMessage(getAppContext().getResources().getString(R.string.pincode_warning_msg));
                    }
                    builder.setPositiveButton(getAppContext().getResources().getString(R.string.set_passcode_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                App.showFragment(new PinSetFragment(), true, true, "PinSet");
                            }

                        })
                            .setNegativeButton(getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeWriteRequest);

                                        }
                                    }
                            );
                    currentDialog = builder.create();
                    currentDialog.setCancelable(false);
                    currentDialog.show();

                }

            }
        });
    }

    /**
     * The text is cleared as well, so getProgressText returns a single space afterwards.
     */
    public static void hideProgress() {
        if (progressHud != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.dismiss();
                    progressHud.setText("");
                }
            });
        }
    }

    /**
     * A HUD already on screen is dismissed first so the spinner and new label replace it.
     */
    public static void showProgressLabel(final String label) {
        if (progressHud != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    progressHud.showWithStatus(label);
                }
            });
        }
    }

    /**
     * OK starts a flash only when NetworkHelper reports no requirement message other than the
     * firmware one and a network is present; otherwise the message or the missing internet is
     * shown. carData selects the car data update step instead of the combined firmware and car
     * data step.
     */
    public static void showRedownloadDialog(final boolean carData) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setMessage(getAppContext().getResources().getString(R.string.re_download_msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String updateRequirementMessage = NetworkHelper.getUpdateRequirementMessage();
                                if (!updateRequirementMessage.equals("")
                                        && !updateRequirementMessage.equals(getAppContext().getResources().getString(R.string.updateRequirementFirmware))) {
                                    showProgressMessage(updateRequirementMessage);
                                } else if (!NetworkHelper.isNetworkAvailable()) {
                                    showProgressMessage(getAppContext().getResources().getString(R.string.updateRequirementInternet));
                                } else {
                                    BoosterBluetooth.setUpdateStep(carData ? BoosterBluetooth.UpdateStep.softwareUpdateCarData : BoosterBluetooth.UpdateStep.softwareUpdateFirmwareCarData);
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                                    showFlashProgress(0);
                                }
                            }
                        });
                currentDialog = builder.create();
                currentDialog.show();
            }
        });
    }

    /**
     * Shows the text with a single OK button that only closes the dialog.
     */
    public static void showMessageDialog(final String message) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setMessage(message)
                        .setPositiveButton(R.string.ok, null);
                currentDialog = builder.create();
                currentDialog.show();
            }
        });
    }

    public static void setPinRequested(boolean value) {
        pinRequested = value;
    }

    public static boolean isProgressShowing() {
        return progressHud != null && progressHud.isShowing();
    }

    /**
     * Returns the HUD text only while it is showing and the text is non-empty and not the literal
     * "null"; otherwise a single space, so callers get a non-empty string.
     */
    public static String getProgressText() {
        return progressHud != null && progressHud.isShowing() && progressHud.getText() != null && !progressHud.getText().isEmpty() && !progressHud.getText().equals("null") ? progressHud.getText() : " ";
    }


    /**
     * A null tag pops the top entry, and a name pops back to and including that entry. While
     * navigation is paused the request is stored instead, and a later request replaces an earlier
     * one; after a real pop the stored request is reset to "nothing".
     */
    public static void popBackStackTo(String tag) {
        if (navigationPaused) {
            pendingPopTag = tag;
        } else {
            if (tag == null) {
                currentActivity.getFragmentManager().popBackStack();
            } else {
                currentActivity.getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            pendingPopTag = "nothing";
        }
    }


    public static void setDiagnosisBanned(boolean value) {
        diagnosisBanned = value;
    }


    /**
     * Screen height minus twice the status bar height: a 1920 px display with a 72 px status bar
     * gives 1776 px. The title bar sizes in setupTitleBar are fractions of this value.
     */
    public static int getUsableHeight() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y - (2 * getStatusBarHeight());
    }

    public static void setStatusBarColor(String colorString) {
        // setStatusBarColor exists from Lollipop on, so older devices are skipped; a bad colour
        // string is caught and printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = currentActivity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(colorString));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static void showErrorToast(String msg) {
        // The toast's message view is looked up by android.R.id.message so its text can be turned
        // red before showing.
        Toast toast = Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG);
        TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
        messageView.setTextColor(Color.RED);
        toast.show();

    }

    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Reads the system status_bar_height dimension; if the identifier lookup returns 0, the
        // height is 0 pixels.
        int resourceID = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceID > 0) {
            statusBarHeight = appContext.getResources().getDimensionPixelSize(resourceID);
        }
        return statusBarHeight;// in pixels
    }

    public static void setCarEcuName(String carECU) {
        carEcuName = carECU;

    }

    public static int getFirmwareVersionLimit() {
        return firmwareVersionLimit;
    }

    public static void broadcastAction(String action) {
        // LocalBroadcastManager delivers only to receivers in this process; the intent carries the
        // action alone, with no extras.
        LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(new Intent(action));
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);
    }

    public static boolean isNavigationPaused() {
        return navigationPaused;
    }

    /**
     * Outside the home screen this opens HomeFragment with "alertShowProgrammingCompleted" set
     * instead of showing a dialog; on the home screen it shows the completed notice with an OK
     * button.
     */
    public static void showProgrammingCompletedDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                if (!(getCurrentFragment() instanceof HomeFragment)) {
                    HomeFragment fragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("alertShowProgrammingCompleted", true);
                    fragment.setArguments(bundle);
                    App.showFragment(fragment, false, false, null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                    builder.setTitle(getAppContext().getResources().getString(R.string.programming_completed_alert_title))
                            .setMessage(getAppContext().getResources().getString(R.string.programming_completed_alert_msg))
                            .setPositiveButton(getAppContext().getResources().getString(R.string.ok), null);
                    currentDialog = builder.create();
                    currentDialog.show();
                }
            }
        });
    }


    /**
     * Yes hides the HUD, resets the flash step to 0 and goes back; No only logs.
     */
    public static void showCancelProgrammingDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setTitle(R.string.cancel_programming_title)
                        .setMessage(R.string.cancel_programming_you_sure_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                App.hideProgress();
                                BoosterBluetooth.setFlashStep(0);
                                currentActivity.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logInfo("Cancel btn pressed");
                            }
                        });
                currentDialog = builder.create();
                currentDialog.show();
            }
        });
    }

    /**
     * When the download center is not showing, the dialog cannot be dismissed by back or outside
     * taps: its neutral button opens DownloadCenterFragment and its cancel button sends
     * broadcast-init. For two app names the neutral button shows the support title instead of the
     * select car text, with the same action; when the download center is already showing, only
     * broadcast-init is sent.
     */
    public static void showEmptyBoosterDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                if (!(getCurrentFragment() instanceof DownloadCenterFragment)) {
                    String secondBtn = getAppContext().getResources().getString(R.string.select_car_btn_in_alert);
                    String appName = getAppContext().getResources().getString(R.string.app_name);
                    if (appName.equals("Active-Sound") || appName.equals("MS-RT")) {
                        secondBtn = getAppContext().getResources().getString(R.string.support_title);
                    }
                    builder.setTitle(R.string.empty_booster_alert_title)
                            .setMessage(R.string.empty_booster_alert_msg)
                            .setNeutralButton(secondBtn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showFragment(new DownloadCenterFragment(), true, false, null);
                                    logInfo("select car pressed");
                                }
                            })
                            .setNegativeButton(R.string.cancel_in_alert, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    broadcastAction("broadcast-init");
                                    logInfo("Cancel btn pressed");
                                }
                            });
                    currentDialog = builder.create();
                    currentDialog.setCancelable(false);
                    currentDialog.show();
                } else {
                    broadcastAction("broadcast-init");
                }
            }
        });
    }

    public static void showLocationPermissionDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                // The message is HTML built from two resource strings, so any link they contain
                // becomes a span.
                String linkString = getAppContext().getResources().getString(R.string.android_need_net_location_for_ble)
                        + getAppContext().getResources().getString(R.string.link_android_need_net_location_for_ble);
                Spanned spanMsg = Html.fromHtml(linkString);
                builder.setTitle(R.string.title_android_need_net_location_for_ble)
                        .setMessage(spanMsg).setCancelable(true)
                        .setNegativeButton(R.string.cancel_in_alert, null)
                        .setPositiveButton(R.string.android_settings_to_aktive_location, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the app's system details screen, where location permission
                                // can be granted.
                                currentActivity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.insideperformance.insideperformance.insideperformance")));
                            }
                        });

                currentDialog = builder.create();
                currentDialog.show();
                ((TextView) currentDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    public static void showDiagnosisBanDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));

                builder.setTitle(R.string.failed_diagnoosis_code_alert_title)
                        .setMessage(R.string.ban_diagnosis_function_alert_msg)
                        .setCancelable(true)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                currentDialog = builder.create();
                currentDialog.show();
            }
        });
    }


    /**
     * Same download flow as showFirmwareUpdateAlert, but neither button stores a version, so this
     * prompt is not suppressed by the saved value.
     */
    public static void showFirmwareUpdateDiagnosisDialog() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, R.style.DialogCustom));
                builder.setTitle(getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                        .setMessage(getAppContext().getResources().getString(R.string.updateFirmware_diagnosis_function_alert_msg))
                        .setPositiveButton(getAppContext().getResources().getString(R.string.download_install_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (NetworkHelper.isNetworkAvailable()) {
                                    BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateFirmware);
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                                    showFlashProgress(0);
                                } else {
                                    showProgressMessage(getAppContext().getResources().getString(R.string.updateRequirementInternet));
                                }
                            }
                        })
                        .setNegativeButton(getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logInfo("Cancel btn pressed");
                            }
                        });
                currentDialog = builder.create();
                currentDialog.setCancelable(false);
                currentDialog.show();
            }
        });

    }


    /**
     * The field keeps the dismissed dialog, so later helpers dismiss it again before showing
     * theirs.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

    }


    /**
     * Returns whatever sits in mainFrame of the current activity, or null when that container has
     * no fragment.
     */
    public static Fragment getCurrentFragment() {
        return currentActivity.getFragmentManager().findFragmentById(R.id.mainFrame);
    }


    /**
     * Detaching and reattaching the same fragment rebuilds its view; while navigation is paused
     * the request is only flagged for restoreNavigation.
     */
    public static void reattachFragment() {
        if (navigationPaused) {
            restartFragmentPending = true;
        } else {
            // getCurrentFragment must not be null here, because the transaction detaches and
            // attaches its result.
            currentActivity.getFragmentManager().beginTransaction()
                    .detach(getCurrentFragment())
                    .attach(getCurrentFragment())
                    .commit();
            restartFragmentPending = false;
        }
    }

    /**
     * Replays the stored pop: null means one plain pop, "nothing" means none. popBackStackTo
     * stores the request again if navigation is still paused. A flagged reattach runs afterwards.
     */
    public static void restoreNavigation() {
        if (pendingPopTag == null) {
            popBackStackTo(pendingPopTag);
        } else if (!pendingPopTag.equals("nothing")) {
            popBackStackTo(pendingPopTag);
        }
        if (restartFragmentPending) reattachFragment();
    }

    /**
     * Called from onCreate and applyLanguage, so the placeholders are always loaded in the current
     * language. The empty booster branch needs diagSoftwareVersion and carEcuName to be non-null.
     */
    public static void loadDefaultVersions() {
        // resets the version strings to their defaults when no booster is connected; on an empty booster only overlong ones
        if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady) {
            bootloaderVersion = "v2.6";
            protocolVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            ecuSoftwareVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            diagSoftwareVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            mainSoftwareVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            bootSoftwareVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            carEcuName = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);

        } else if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster) {
            // A short version such as "v8.5" (4 characters) is kept, while a longer one is
            // replaced by the placeholder.
            if (diagSoftwareVersion.length() > 5) diagSoftwareVersion = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);
            if (carEcuName.length() > 12) carEcuName = getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name);

        }
    }

    // applies the saved language
    public static void applyLanguage() {
        // The saved language code becomes the default Locale and the application resources'
        // configuration, so later getString calls return the new language.
        String language = PrefsStore.getStringPref("language", true);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        appContext.getResources().updateConfiguration(config, null);
        // The placeholders are reloaded so they use the new language as well.
        loadDefaultVersions();
    }

    public static void restartActivity() {
        // The current intent is reused with an extra named after the visible fragment's class, so
        // a current fragment must exist before this is called.
        Intent intent = currentActivity.getIntent();
        intent.putExtra(getCurrentFragment().getClass().getSimpleName(), true);
        currentActivity.finish();
        currentActivity.startActivity(intent);
    }


    public static boolean isPinRequested() {
        return pinRequested;
    }

    public static boolean isDiagnosisBanned() {
        return diagnosisBanned;
    }

    public static byte getLastPacketType() {
        return lastPacketType;
    }


    @Override
    public void onCreate() {
        // The static context is set before loadDefaultVersions, which reads resource strings
        // through getAppContext.
        super.onCreate();

        // initialize static context in application
        appContext = getApplicationContext();

        // initialize versions
        loadDefaultVersions();

        // Receivers are registered here and unregistered in onTerminate with false.
        BoosterBluetooth.registerReceivers(true);

        BoosterBluetooth.loadCorruptedBoosters();
    }

    @Override
    public void onTerminate() {
        // The context is cleared after the receivers are unregistered, so helpers that read it
        // fail if they run afterwards.
        super.onTerminate();
        BoosterBluetooth.registerReceivers(false);
        appContext = null;
    }
}
