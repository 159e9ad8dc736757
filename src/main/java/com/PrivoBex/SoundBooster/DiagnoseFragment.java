package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.insideperformance.insideperformance.insideperformance.R;

/**
 * Diagnosis screen. It lets the user call the support number or request a diagnosis code from the
 * Booster.
 */
public class DiagnoseFragment extends Fragment implements View.OnClickListener{

	View rootView;

    Button contactButton;
    Button enterCodeButton;

    /** Register or unregister the receiver to process the broadcasted intent "diagId". */
    private void registerReceiver(boolean register) {
        if (register) {
            // The receiver is registered in onCreate and unregistered in onDestroy, so it lasts
            // across view recreation.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(diagnoseReceiver, new IntentFilter("diagId"));
        }
        else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(diagnoseReceiver);
        }
    }

	private BroadcastReceiver diagnoseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the intent has no "id" extra, 0 is passed on.
            int diagId = intent.getIntExtra("id", 0);

            /* Show the enter code fragment. */
            Fragment fragment = new EnterCodeFragment();
            Bundle bundle = new Bundle();
            // EnterCodeFragment reads the diagnosis ID under the key "id".
            bundle.putInt("id", diagId);
            fragment.setArguments(bundle);
            App.showFragment(fragment, true, true, null);
        }
    };

    /** Set the click listeners for all buttons of this layout. */
    private void setButtonListeners ()
    {
        contactButton.setOnClickListener(this);
        enterCodeButton.setOnClickListener(this);
    }

    /** Find all buttons of this layout. */
    public void findButtons ()
    {
        contactButton = (Button)rootView.findViewById(R.id.diagnose_description_contactButton);
        enterCodeButton = (Button)rootView.findViewById(R.id.diagnose_description_EnterCodeButton);
    }

    /** Adjust all elements of this layout to the device size. */
    public void layoutElements ()
    {
        /* Load the actually usable area size for laying out. */
        int height = App.getUsableHeight();

        /* Adjust the images position and size. */
        View view = rootView.findViewById(R.id.diagnose_description_image);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // All sizes are fractions of the usable height, and the image keeps a 1.4 width to height
        // ratio. E.g. height 1000 gives top 150, height 300 and width 420.
        layoutParams.topMargin = (int) (height * 0.15);
        layoutParams.height = (int) (height * 0.30);
        layoutParams.width = (int)(height * 0.30 * 1.4);

        /* Adjust the descriptions position. */
        int top = layoutParams.topMargin + layoutParams.height;
        view = rootView.findViewById(R.id.diagnose_description_text);
        layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The text starts 3% below the image's bottom edge, e.g. 450 + 30 = 480 for height 1000.
        layoutParams.topMargin = top + (int) (height * 0.03);

        /* Adjust the contact button size and position. */
        layoutParams = (FrameLayout.LayoutParams) contactButton.getLayoutParams();
        // The buttons sit at 70% and 80% of the height, each 5.5% tall, e.g. tops 700 and 800 with
        // height 55 for height 1000.
        layoutParams.topMargin = (int) (height * 0.7);
        layoutParams.height = (int) (height * 0.055);

        /* Adjust the enter code button size and position. */
        layoutParams = (FrameLayout.LayoutParams) enterCodeButton.getLayoutParams();
        layoutParams.topMargin = (int) (height * 0.8);
        layoutParams.height = (int) (height * 0.055);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Register the receiver for the diagnosis ID sent by the Booster. */
        registerReceiver(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	rootView = inflater.inflate(R.layout.diagnostic_service, container, false);
        App.setupTitleBar(rootView, false);

        // findButtons must run first, because layoutElements and setButtonListeners use the button
        // fields.
        findButtons();
        layoutElements();
        setButtonListeners();

        // The flag is set once the diagnosis PIN attempts have run out. Then the ban dialog is shown
        // and only the enter code button is greyed out and disabled; the contact button keeps working.
        if (App.isDiagnosisBanned())
        {
            App.showDiagnosisBanDialog();

            /* Disable the button. */
            enterCodeButton.setEnabled(false);
            enterCodeButton.setTextColor(Color.GRAY);
            enterCodeButton.setBackground(getResources().getDrawable(R.drawable.downloadcenter_buttons_border_gray));

        }
    /* Return the prepared view. */
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Unregister diagnosis receiver */
        registerReceiver(false);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.diagnose_description_contactButton: {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + App.getAppContext().getResources().getString(R.string.diagnose_phoneNumber)));
                startActivity(intent);
                break;
            }
            case R.id.diagnose_description_EnterCodeButton: {

                String messageText = NetworkHelper.getUpdateRequirementMessage();

                // An empty message means that no connection or firmware requirement blocks the
                // request; internet access is checked after that.
                if (messageText.equals("")) {
                    if (!NetworkHelper.isNetworkAvailable()) {
                        App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                    }else {
                        /* Get all information by sending a diag request to the Booster. */
                        BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeReadRequest);
                    }
                }else {
                    App.showProgressMessage(messageText);
                }
                break;
            }
        }
    }
}
