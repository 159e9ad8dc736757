/*
 * Runs the PIN entry step of a diagnostic session, then relays bytes between a Bluetooth device
 * and a TCP server. Typed digits pass through digitFilter, which copies each one into one of six
 * display views, and a sixth digit triggers sendPin, which sends the shown ID and the PIN over
 * Bluetooth. Broadcast replies decide what happens next: pinError counts down the attempts, and
 * pinIsOk starts ConnectTask with a port, which fetches the server host over HTTP and opens a
 * SocketClient. After that, server data goes to Bluetooth through publishProgress, and Bluetooth
 * data reaches the server through receiverData and sendBytes.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EnterCodeFragment extends Fragment
{
    private                             SocketClient connection;
    /**
     * Number of wrong PINs allowed for each view creation; onCreateView copies it into
     * attemptsLeft.
     */
    private                             int maxAttempts = 3;
    /**
     * Static, so the idle timer posted by updateTransferState is shared by all instances and
     * outlives view recreation.
     */
    private static                      Handler delayHandler = new Handler();
    private static                      Handler uiHandler = new Handler();
    EditText                            pinField;
    TextView                            pinDigitViews[];
    View                                rootView;
    /**
     * Counts down from maxAttempts on each pinError broadcast; reaching zero bans diagnosis.
     */
    int                                 attemptsLeft = 0;
    /**
     * Diagnostic state taken from the pinIsOk broadcast and written to Bluetooth once the socket
     * connects.
     */
    int                                 diagState;
    /**
     * Static flags that other classes read through isDataTransferring and isConnected; the
     * SocketClient callbacks set them.
     */
    private static boolean              dataTransferring = false;
    private static boolean              connected = false;

    // Accepts single digits only and mirrors each typed or deleted digit into its display view
    private InputFilter digitFilter = new InputFilter() {
        private String      digits = "0123456789";
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String  digit;

            // A replacement longer than one character, such as a paste, is rejected whole by
            // returning an empty string.
            if (end > 1)
            {
                return "";
            }
            else if (!source.equals("") && !digits.contains(source + ""))
            {
                // Non-empty input that is not a digit shows a hint and is dropped.
                App.showProgressMessage(App.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
                return "";
            }
            else if (source.equals("") || dest.length() <= 5)
            {
                // An empty source means a deletion. dend sits just past the removed character, so
                // decrementing it gives that digit's index: deleting the third digit gives dstart
                // 2 and dend 3, and view 2 goes back to a dash. A typed digit keeps dend as the
                // insertion point, so typing into a two-digit field writes view 2.
                if (source.toString().equals("") || source.toString() == null)
                {
                    if (--dend < 0)
                    {
                        dend = 0;
                    }
                    digit = "\u2013";
                }
                else
                {
                    digit = String.valueOf(source);
                }
                // Typing is accepted only while dest holds at most five digits, so the field never
                // exceeds six and the index stays within 0 to 5 of pinDigitViews.
                pinDigitViews[dend].setText(digit);
                ViewAnimator.pulse(pinDigitViews[dend], 0, 1, 1.2f, 150, 0, 1.0f, 200);
                // Returning null keeps the change as typed; the empty strings returned elsewhere
                // cancel it.
                return null;
            }
            return "";
        }
    };

    /**
     * Must run before layoutViews and showPaddedId, which read the views it assigns; the digit and
     * code views are static fields, so each new view replaces them for every instance.
     */
    private void matchViews()
    {
        codeText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_code);
        failedAttemptsText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_failed_attempts);
        pinField = (EditText)rootView.findViewById(R.id.pin_enter_pincodeField);
        pinDigit1Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText1);
        pinDigit2Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText2);
        pinDigit3Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText3);
        pinDigit4Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText4);
        pinDigit5Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText5);
        pinDigit6Text = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText6);
    }

    /**
     * Leaves this screen on disconnect, but only when it is in front, so a broadcast that arrives
     * after navigating away does nothing.
     */
    private BroadcastReceiver receiverDisconnect = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if (App.getCurrentFragment() instanceof EnterCodeFragment)
            {
                App.popBackStackTo(null);
            }
        }
    };

    private BroadcastReceiver receiverPinError = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            Vibrator vibrator = (Vibrator)App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

            failedAttemptsText.setVisibility(View.VISIBLE);
            --attemptsLeft;
            failedAttemptsText.setText(App.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft);
            ViewAnimator.shake(failedAttemptsText);

            // With the default of three attempts, the third wrong PIN shows 0, then bans diagnosis
            // and returns to the root.
            if (attemptsLeft == 0)
            {
                App.setDiagnosisBanned(true);
                App.popBackStackTo(null);
            }

            vibrator.vibrate(300);

            // The six views are reset explicitly because clearing the field reaches digitFilter as
            // a single deletion, which redraws only one view.
            pinField.setText("");
            pinDigit1Text.setText("\u2013");
            pinDigit2Text.setText("\u2013");
            pinDigit3Text.setText("\u2013");
            pinDigit4Text.setText("\u2013");
            pinDigit5Text.setText("\u2013");
            pinDigit6Text.setText("\u2013");
        }
    };

    private BroadcastReceiver receiverPinRight = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // A missing port extra gives 0. The port travels to ConnectTask as a string because
            // that task also accepts the literal "reconnect".
            int port = intent.getIntExtra("port", 0);

            diagState = intent.getIntExtra("diagState", 0);
            new ConnectTask().execute(String.valueOf(port));
        }
    };

    public static boolean isDataTransferring() { return (dataTransferring); }
    public static boolean isConnected() { return (connected); }

    /**
     * Positions views with margins computed as fractions of the usable height and screen width,
     * using measure(0, 0) to get each text's natural size; for a usable height of 1000 the title
     * sits 90 + 60 = 150 pixels down.
     */
    private void layoutViews()
    {
        int     usableHeight = App.getUsableHeight();
        int     screenWidth = App.getScreenWidth();
        TextView titleText;
        TextView yourIdTitle;
        FrameLayout.LayoutParams layoutParams;
        int pos;

        titleText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_text);
        layoutParams = (FrameLayout.LayoutParams)titleText.getLayoutParams();
        layoutParams.topMargin = (int)(usableHeight * 0.09f) + (int)(usableHeight * 0.06);
        titleText.measure(0, 0);
        // pos tracks the bottom edge of the last placed view, so the ID title and then the code
        // stack below the title.
        pos = layoutParams.topMargin + titleText.getMeasuredHeight();

        yourIdTitle = (TextView)rootView.findViewById(R.id.diagnose_enterCode_yourIDTitle);
        layoutParams = (FrameLayout.LayoutParams)yourIdTitle.getLayoutParams();
        layoutParams.topMargin = pos + (int)(usableHeight * 0.05);
        yourIdTitle.measure(0, 0);
        pos = layoutParams.topMargin + yourIdTitle.getMeasuredHeight();

        layoutParams = (FrameLayout.LayoutParams)codeText.getLayoutParams();
        layoutParams.topMargin = pos + (int)(usableHeight * 0.01);

        layoutParams = (FrameLayout.LayoutParams)failedAttemptsText.getLayoutParams();
        failedAttemptsText.measure(0, 0);
        // Centres the attempts label vertically at 37.5% of the usable height.
        layoutParams.topMargin = (int)(usableHeight * 0.375) - (failedAttemptsText.getMeasuredHeight() / 2);
        failedAttemptsText.setTextColor(Color.RED);

        titleText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_enterText);
        layoutParams = (FrameLayout.LayoutParams)titleText.getLayoutParams();
        layoutParams.topMargin = (int)(usableHeight * 0.425);

        pinDigit1Text.measure(0, 0);

        // The six digit views are centred at 25, 35, 45, 55, 65 and 75% of the screen width on the
        // 52.5% line, all using the first view's measured size. With a width of 1000 and a
        // 40-pixel digit, view 1 starts at 250 - 20 = 230.
        layoutParams = (FrameLayout.LayoutParams)pinDigit1Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.25) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinDigit2Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.35) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinDigit3Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.45) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinDigit4Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.55) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinDigit5Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.65) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinDigit6Text.getLayoutParams();
        layoutParams.leftMargin = (int)(screenWidth * 0.75) - (pinDigit1Text.getMeasuredWidth() / 2);
        layoutParams.topMargin = (int)(usableHeight * 0.525) - (pinDigit1Text.getMeasuredHeight() / 2);

        layoutParams = (FrameLayout.LayoutParams)pinField.getLayoutParams();
        // Placing the input field 100 pixels below the usable height keeps it off screen while it
        // still takes focus and keyboard input; the digit views show what is typed.
        layoutParams.topMargin = usableHeight + 100;
    }

    /**
     * Implements an idle timeout: true schedules clearing dataTransferring after 2000 ms, and
     * false removes every pending callback on delayHandler. onWritten calls false then true for
     * each later write, so the flag drops only two seconds after the last write.
     */
    private static void updateTransferState(boolean transferStarted)
    {
        if (transferStarted)
        {
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    dataTransferring = false;
                    App.broadcastAction("dataTransferingStateChanged");
                }}, 2000);
        }
        else
        {
            if (delayHandler != null)
            {
                delayHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private BroadcastReceiver receiverData = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            // Forwards the bytes BoosterBluetooth has collected to the server, then empties that
            // buffer so the next broadcast sends only new data.
            sendBytes(BoosterBluetooth.getResponseBuffer().toByteArray());
            BoosterBluetooth.getResponseBuffer().reset();
        }
    };

    private BroadcastReceiver receiverPassResend = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendPin();
        }
    };

    /**
     * Uses LocalBroadcastManager, so only in-process broadcasts reach these receivers.
     * Unregistering works because the same field instances are passed to both branches.
     */
    private void registerReceivers(boolean reg)
    {
        if (reg)
        {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverDisconnect, new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverPinError, new IntentFilter("pinError"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverPinRight, new IntentFilter("pinIsOk"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverData, new IntentFilter("bluetoothDataReceived"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverPassResend,new IntentFilter("passResend"));
        }
        else
        {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverDisconnect);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverPinError);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverPinRight);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverData);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverPassResend);
        }
    }

    private void addPinWatcher(EditText view)
    {
        view.addTextChangedListener(new TextWatcher()
        {
            @Override public void afterTextChanged(Editable theText)
            {
                // The filter caps the field at six digits, so this fires once per full PIN;
                // deleting a digit and typing another sends again.
                if (pinField.length() == 6)
                {
                    // Complete PIN entered: send it over Bluetooth
                    sendPin();
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
    }

    private void setupEditorAction()
    {
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done with a short PIN only shows a hint. Returning true for Done stops the
                // keyboard's default handling whether or not the PIN is complete.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (pinField.length() < 6) {
                        App.showProgressMessage(App.getAppContext().getResources().getString(R.string.pincodeField_digits_6));
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    static TextView pinDigit1Text;
    static TextView pinDigit2Text;
    static TextView pinDigit3Text;
    static TextView pinDigit4Text;
    static TextView pinDigit5Text;
    static TextView pinDigit6Text;
    static TextView codeText;
    static TextView failedAttemptsText;

    private void showPaddedId()
    {
        // Left-pads the ID to four digits, so 42 becomes 0042; longer IDs are kept as they are.
        String  code = String.valueOf(getArguments().getInt("id"));

        while (code.length() < 4)
        {
            code = "0" + code;
        }
        codeText.setText(code);
    }

    /**
     * Does blocking network I/O, so it is called only from ConnectTask.doInBackground, since
     * Android rejects network access on the main thread. All response lines are joined with no
     * separators, and a non-200 status or an IOException returns an empty host.
     */
    private String downloadServerHost()
    {
        String  host = "";

        try
        {
            URL url = new URL("https://firmware.example/Diagnostics/Diagnostics.txt");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    host += line;
                }
                reader.close();
                conn.disconnect();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            host = "";
        }
        return (host);
    }

    /**
     * Takes one of two arguments: a port number, which builds a new SocketClient, or "reconnect",
     * which reuses the existing connection after an error.
     */
    public class ConnectTask extends AsyncTask<String, byte[], String>
    {
        @Override
        protected String doInBackground(String... args)
        {
            int     port;
            String  host;

            if (args [0].equals("reconnect"))
            {
                connection.connectAndRead();
            }
            else
            {
                // Integer.valueOf throws NumberFormatException for any argument that is neither a
                // number nor "reconnect".
                port = Integer.valueOf(args[0]);

                // The server host is empty if the download fails or the response isn't HTTP
                // 200.
                host = downloadServerHost();
                App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
                connection = new SocketClient(new SocketClient.ConnectionCallback() {
                    @Override
                    public void onConnected()
                    {
                        App.logInfo("Connected");
                        connected = true;
                        // Only a connection made while this screen is in front moves on to
                        // DiagnosticTransferFragment and sends diagState; a later reconnect only
                        // notifies listeners.
                        if (App.getCurrentFragment() instanceof EnterCodeFragment)
                        {
                            App.showFragment(new DiagnosticTransferFragment(), true, true, null);
                            BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeWriteRequest, diagState);
                        }
                        else
                        {
                            App.broadcastAction("serverStatusChanged");
                        }
                    }

                    @Override
                    public void onError(String errorMessage)
                    {
                        App.logInfo("socketDidDisconnect " + errorMessage);
                        connected = false;
                        if (App.getCurrentFragment() instanceof EnterCodeFragment)
                        {
                            App.hideProgress();
                            App.popBackStackTo(null);
                        }
                        else if (App.getCurrentFragment() instanceof DiagnosticTransferFragment)
                        {
                            App.broadcastAction("serverStatusChanged");
                            // While the transfer screen is shown, a failure retries every five
                            // seconds, because each failed reconnect calls onError again and
                            // schedules another try. The Handler is built inside runOnUiThread so
                            // it binds to the main looper, since this callback may run off the
                            // main thread.
                            App.getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            App.logInfo("try to reconnect");
                                            new ConnectTask().execute("reconnect");
                                        }
                                    }, 5000);
                                }
                            });
                        }
                    }

                    @Override
                    public void onData(byte[] data)
                    {
                        // publishProgress moves server bytes to the UI thread, where
                        // onProgressUpdate writes them to Bluetooth.
                        publishProgress(data);
                    }

                    @Override
                    public void onWritten()
                    {
                        App.logInfo("messageDidSend");
                        // The first write sets the flag and notifies listeners; later writes only
                        // restart the two-second idle timer.
                        if (dataTransferring == false)
                        {
                            dataTransferring = true;
                            App.broadcastAction("dataTransferingStateChanged");
                            updateTransferState(true);
                        }
                        else
                        {
                            updateTransferState(false);
                            updateTransferState(true);
                        }
                    }
                }, port, host);
                connection.connectAndRead();

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(byte[]... data)
        {
            super.onProgressUpdate(data);

            // Each publishProgress call here carries one chunk, so only data[0] is forwarded.
            BoosterBluetooth.sendPacketBytes(BoosterBluetooth.PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeWriteRequest, data[0]);
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so a write does not queue behind a ConnectTask still running on
     * the default serial executor; before Honeycomb it uses execute(). Bytes are dropped while
     * connection is null.
     */
    public void sendBytes(final byte[] bytes)
    {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                if (connection != null)
                {
                    connection.send(bytes);
                }
                return null;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            asyncTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedData)
    {
        super.onCreate(savedData);
        // Receivers live from onCreate to onDestroy rather than with the view, so broadcasts still
        // arrive between view recreations.
        registerReceivers(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancesState)
    {
        rootView = inflater.inflate(R.layout.diagnostic_entercode, container, false);
        App.setupTitleBar(rootView, false);
        matchViews();
        layoutViews();
        showPaddedId();
        // Each new view starts a fresh session: the transfer flag is cleared, any old socket is
        // closed and dropped, and the attempts are restored.
        dataTransferring = false;
        if (connection != null)
        {
            connection.disconnect();
        }
        connection = null;
        attemptsLeft = maxAttempts;
        failedAttemptsText.setVisibility(View.INVISIBLE);
        // pinDigitViews lists the static views in order, matching the character positions that
        // digitFilter receives.
        pinDigitViews = new TextView[] { pinDigit1Text, pinDigit2Text, pinDigit3Text, pinDigit4Text,
                pinDigit5Text, pinDigit6Text
        };
        // The numeric password variation masks the hidden field's text and asks for a number
        // keypad.
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        addPinWatcher(pinField);
        setupEditorAction();
        pinField.setFilters(new InputFilter[] {digitFilter});

        return (rootView);
    }

    // Packet layout: displayed ID code followed by the entered PIN
    private void sendPin()
    {
        // A four-digit code and a six-digit PIN fill the ten bytes exactly: 0042 and 123456 give
        // 0042123456. Android's default UTF-8 encodes each digit as one byte, and shorter contents
        // leave trailing zero bytes.
        byte    packet[] = new byte[10];
        byte    code[];
        byte    pin[];

        code = codeText.getText().toString().getBytes();
        pin = pinField.getText().toString().getBytes();

        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(pin, 0, packet, code.length, pin.length);
        BoosterBluetooth.sendPacketBytes(BoosterBluetooth.PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeReadRequest, packet);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters the receivers added in onCreate and closes the socket, because connection
        // outlives the view.
        registerReceivers(false);
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard when the screen goes to the background and shows it again on resume,
        // since the off-screen field is the only way to type.
        App.toggleKeyboard(pinField, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        App.toggleKeyboard(pinField, true);
    }
}
