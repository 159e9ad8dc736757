/*
 * Runs the single Bluetooth LE link to a booster: scanning, connecting, enabling notifications,
 * framing outgoing packets, reassembling incoming ones and streaming images into the device's
 * flash. All state is static and shared, so the scan callback, the GATT callback, the handlers and
 * the public send methods all read and write the same connection state, flash step and buffers.
 * After connecting, the info characteristic is read to set App.protocolVersion. That value decides
 * whether later sends are raw bytes or framed packets, and whether received data goes straight to
 * App or is reassembled first. Flashing is a step machine: setFlashStep writes each command,
 * onDataReceived advances on the device's replies, and onCharacteristicWrite pushes the data
 * blocks in step 7. loadCorruptedBoosters has to run before any flash or connection timeout,
 * because corruptedBoosters is then used without null checks.
 */
package com.PrivoBex.SoundBooster;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.insideperformance.insideperformance.insideperformance.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class BoosterBluetooth {
    /**
     * Service holding both write characteristics and the notify characteristic;
     * writeToCharacteristic and onServicesDiscovered look it up by this UUID.
     */
    private static final UUID serviceUuid = UUID.fromString("0b6e1000-5c3a-4f52-9d61-7f2a3c4b5d6e");
    /**
     * Separate service whose info characteristic is read once after discovery; its text sets
     * App.protocolVersion in onCharacteristicRead.
     */
    private static final UUID infoServiceUuid = UUID.fromString("0b6e2000-5c3a-4f52-9d61-7f2a3c4b5d6e");
    private static final UUID infoCharacteristicUuid = UUID.fromString("0b6e2001-5c3a-4f52-9d61-7f2a3c4b5d6e");
    /**
     * Write characteristics chosen through BluetoothModule in writeToCharacteristic. V1 carries
     * raw bytes and flash commands; V2 carries framed packets and flash step commands.
     */
    private static final UUID moduleV1Uuid = UUID.fromString("0b6e1001-5c3a-4f52-9d61-7f2a3c4b5d6e");
    private static final UUID moduleV2Uuid = UUID.fromString("0b6e1002-5c3a-4f52-9d61-7f2a3c4b5d6e");
    /**
     * Incoming data arrives through notifications on this characteristic and is passed from
     * onCharacteristicChanged to onDataReceived.
     */
    private static final UUID notifyCharacteristicUuid = UUID.fromString("0b6e1003-5c3a-4f52-9d61-7f2a3c4b5d6e");

    /**
     * Set as a side effect of isBluetoothEnabled; setScanning does nothing while it is still null.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection, set in onDeviceFound when connectGatt is called and cleared by
     * disconnectGatt. onDeviceFound opens a new connection only while this is null, and
     * writeToCharacteristic sends nothing while it is null.
     */
    private static BluetoothGatt gatt;
    private static BluetoothDevice device;
    /**
     * Handlers created without a Looper argument bind to the Looper of the thread that initialises
     * this class.
     */
    private static Handler rssiHandler = new Handler();
    private static int rssi = 0;
    private static ConnectionState connectionState = ConnectionState.connectionStateReady;
    /**
     * Cleared when the info characteristic is read and set by every notification; timeoutRunnable
     * treats it still being false after timeoutMs as a booster that never answered.
     */
    private static boolean dataReceived;
    private static Handler backgroundHandler = new Handler();
    /**
     * Addresses added by banBooster; kept only in this static list for the life of the process and
     * checked by onDeviceFound.
     */
    private static ArrayList bannedAddresses = new ArrayList();
    /**
     * Raw diagnostic bytes collected by onDataReceived while the diagnostic transfer screen is
     * shown; read by others through getResponseBuffer.
     */
    private static ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    private static Long lastDiscoveredTime;
    /**
     * Start addresses of the four images, each offset from the previous one: 0x8000000, then +92
     * KiB gives 0x8017000 for car data, +16 KiB gives 0x801B000 for diagnosis software and +18 KiB
     * gives 0x801F800 for the diagnosis version.
     */
    private static long firmwareAddress = 0x8000000;
    private static long carDataAddress = firmwareAddress + 92*1024;
    private static long diagnosisSoftwareAddress = carDataAddress + 16*1024;
    private static long diagnosisVersionAddress = diagnosisSoftwareAddress + 18*1024;
    /**
     * Address sent in flash step 6. startUpdate sets it, and onCharacteristicWrite advances it
     * after each frame's checksum.
     */
    private static long flashAddress;
    /**
     * 0 means no flash in progress. Values 1 to 7 select both the command setFlashStep writes and
     * how onDataReceived reads the next reply.
     */
    private static int flashStep = 0;
    /**
     * Frame bookkeeping for step 7. bytesSent is the offset into firmwareBytes. blockTotal and
     * blockSize describe the current frame of up to 16 blocks of 16 bytes, and blockIndex counts
     * write callbacks within that frame. checksum starts as the frame's byte count minus one and
     * is XORed with every data byte sent.
     */
    private static int bytesSent;
    private static int blockTotal = 0;
    private static int blockSize = 0;
    private static int blockIndex = 0;
    private static int checksum;
    /**
     * Image being flashed; startUpdate fills it either from a download or from the stored car
     * dictionary.
     */
    private static byte[] firmwareBytes;
    private static Handler timeoutHandler = new Handler();
    /**
     * Delay before timeoutRunnable checks whether the booster has sent anything after the info
     * read.
     */
    private static int timeoutMs = 3000;
    /**
     * Reassembly state for framed incoming data. packetBuffer collects one packet across
     * notifications, packetIndex is the next write position, and packetLength is the payload
     * length taken from the packet's second byte.
     */
    private static boolean packetInProgress = false;
    /**
     * Scratch space for sendPacketByte's payload before it is copied behind the header; only the
     * first payloadLength bytes belong to the current packet.
     */
    private static byte[] payloadBuffer = new byte[1000];
    public static byte[] packetBuffer = new byte[1000];
    private static int packetIndex;
    private static int packetLength;
    /**
     * Ensures the location permission explanation dialog is shown at most once per process; later
     * refusals only get a toast.
     */
    private static boolean locationPermissionAsked;
    private static int fullBlockCount;
    /**
     * Keyed by device address; each value is [address, mainSoftwareVersion], recorded when a flash
     * starts and removed when it finishes. An interrupted flash is therefore still listed on the
     * next connection. The map is persisted through PrefsStore after each change.
     */
    public static HashMap<String, ArrayList> corruptedBoosters;

    /**
     * Image currently being flashed. It selects the step 4 command and which image follows when
     * one finishes.
     */
    private static UpdateStep updateStep;
    /**
     * Header of the packet most recently built by sendPacketByte or sendPacketBytes; overwritten
     * by every send.
     */
    public static Packet currentPacket = new Packet();

    /**
     * writeToCharacteristic drops writes in Ready and Reconnecting. PincodePending survives
     * connect and disconnect so the pin flow can reconnect to App.pinBoosterAddress. EmptyBooster
     * is set by timeoutRunnable.
     */
    public enum ConnectionState {
        connectionStateReady,
        connectionStateConnected,
        connectionStateReconnecting,
        connectionStateEmptyBooster,
        connectionStatePincodePending,
        connectionStateBannedBooster
    }

    /**
     * Selects the flash address and image source in startUpdate and the step 4 command in
     * setFlashStep. Finishing one image can chain into the next: diagnosis software into diagnosis
     * version, and firmware plus car data into car data.
     */
    public enum UpdateStep {
        softwareUpdateCarData,
        softwareUpdateFirmware,
        softwareUpdateFirmwareCarData,
        softwareUpdateReset,
        softwareUpdateDiagnosisSoftware,
        softwareUpdateDiagnosisVersion
    }

    /**
     * Chooses the write characteristic; any value other than Version1, Unknown included, maps to
     * the V2 characteristic.
     */
    public enum BluetoothModule {
        bluetoothModuleVersion1,
        bluetoothModuleVersion2,
        bluetoothModuleUnknown
    }


    /**
     * Ordinal plus one is written as the type byte of a framed packet, so the order here is part
     * of the wire format: packetTypeInit goes out as 2 and packetTypeSettings as 6.
     */
    public enum PacketType {
        packetTypeFlash,
        packetTypeInit,
        packetTypePairing,
        packetTypeProfileTitles,
        packetTypeKnobControl,
        packetTypeSettings,
        packetTypeSettingSwitch,
        packetTypeProfileData,
        packetTypeSwitch,
        packetTypeChangingMethod,
        packetTypeActiveProfiles,
        packetTypeStarterProfile,
        packetTypeCityHighwayMode,
        packetTypeVolumeSetting,
        packetTypeDemoMode,
        packetTypeBtV1,
        packetTypeECU,
        packetTypeDiag,
        packetTypeAlert,
        packetTypeFunctionUnlock
    }

    /**
     * Ordinal is sent as the opcode byte: read 0, write 1, ack 2, nack 3. Reordering changes what
     * the booster receives.
     */
    public enum Opcode {
        opcodeReadRequest,
        opcodeWriteRequest,
        opcodeAck,
        opcodeNack
    }

    /**
     * Header fields of an outgoing framed packet. address is set to -8, which casts to the byte
     * 0xF8 that also marks the start of incoming packets.
     */
    public static class Packet {
        int address;
        int payloadLength;
        PacketType type;
        Opcode opcode;
    }

    /**
     * Asks Play services whether the location settings needed for BLE scanning are met. When the
     * user can change them, it starts the system dialog on the current activity with request code
     * 100. Only the outcome is logged here; the dialog's result goes to that activity.
     */
    private static void requestLocationSettings() {

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(App.getAppContext())
                .addApi(LocationServices.API)
                .build()
        ;
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setNeedBle(true);
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        App.logInfo("All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        App.logInfo("Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            status.startResolutionForResult(App.getCurrentActivity(), 100);
                        } catch (IntentSender.SendIntentException e) {
                            App.logInfo("PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        App.logInfo("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Stores the step and writes that step's command to the V2 characteristic. The reply arrives
     * in onDataReceived, which then calls the next step or repeats this one. writeToCharacteristic
     * wraps single bytes as [1, value], so step 1 goes out as 01 7F and step 2 as 01 00.
     * Multi-byte constants go out as BigInteger produces them, so step 3 is 02 43 BC.
     */
    public static void setFlashStep(int step) {
        flashStep = step;

        switch (flashStep) {
            case 1:
                writeToCharacteristic(BigInteger.valueOf(0x7F).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                break;
            case 2:
                writeToCharacteristic(BigInteger.valueOf(0x00).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                break;
            case 3:
                writeToCharacteristic(BigInteger.valueOf(0x000243BC).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                break;
            case 4:
                // The diagnosis and car-data images send an empty write here. Reset and
                // firmware-plus-car-data send 02 FF 00. Only a plain firmware update reaches the
                // last branch.
                if (updateStep == UpdateStep.softwareUpdateDiagnosisSoftware) {
                    writeToCharacteristic(new byte[]{}, BluetoothModule.bluetoothModuleVersion2);
                } else if (updateStep == UpdateStep.softwareUpdateDiagnosisVersion) {
                    writeToCharacteristic(new byte[]{}, BluetoothModule.bluetoothModuleVersion2);
                } else if (updateStep == UpdateStep.softwareUpdateCarData) {
                    writeToCharacteristic(new byte[]{}, BluetoothModule.bluetoothModuleVersion2);
                } else if (updateStep == UpdateStep.softwareUpdateReset || updateStep == UpdateStep.softwareUpdateFirmwareCarData) {
                    writeToCharacteristic(BigInteger.valueOf(0x0002FF00).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                } else {

                    // substring(1,4) takes the three characters after the first, so "v8.5" gives
                    // 8.5. A version between 7 and 8.7 turns a plain firmware update into firmware
                    // plus car data and re-enters step 4, which then sends 02 FF 00 instead of the
                    // buffer below. Version text shorter than four characters, or not a number,
                    // throws here.
                    float versionNo = Float.valueOf(App.diagSoftwareVersion.substring(1,4));
                    if (versionNo > 7 && versionNo < 8.7F) {
                        updateStep = UpdateStep.softwareUpdateFirmwareCarData;
                        BoosterBluetooth.setFlashStep(4);
                        return;
                    }

                    // The buffer is [34, 31, 0, 1, …, 31, xor], 35 bytes in all. The XOR of 0
                    // through 31 is 0, so the final byte equals 31. Because it is longer than 19
                    // bytes, writeToCharacteristic sends it as a write with response.
                    byte[] sendBuffer = new byte[35];
                    sendBuffer[0] = 34; // size
                    sendBuffer[1] = 31; // 1F buffer length
                    int xor = 31;

                    for (int i = 0; i < 32; i++) { // 0x20 buffer
                        xor ^= i;
                        sendBuffer[i + 2] = (byte) i;
                    }

                    sendBuffer[34] = (byte) xor;

                    writeToCharacteristic(sendBuffer, BluetoothModule.bluetoothModuleVersion2);
                }
                break;
            case 5:
                // Sends 02 31 CE; step 7 also returns here after every accepted frame while bytes
                // remain.
                writeToCharacteristic(BigInteger.valueOf(0x000231CE).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                break;
            case 6:
                // Sends [5, four address bytes, XOR of those four]. For flashAddress 0x8000000,
                // BigInteger gives 08 00 00 00, so the frame is 05 08 00 00 00 08. The loop reads
                // four bytes, which is what BigInteger returns for the addresses startUpdate sets.
                byte[] sendBuffer = new byte[6];
                byte[] fb = BigInteger.valueOf(flashAddress).toByteArray();
                sendBuffer[0] = 5; // Size
                int xor = fb[0];

                for (int i = 0; i < 4; i++) {
                    sendBuffer[i + 1] = fb[i];
                    if (i != 0) {
                        xor ^= fb[i];
                    }
                }

                sendBuffer[5] = (byte) xor;

                writeToCharacteristic(sendBuffer, BluetoothModule.bluetoothModuleVersion2);
                break;
            case 7:
                // Plans the next frame from the bytes still unsent. With more than 256 left, the
                // frame is 16 blocks of 16 and checksum starts at 255. With 100 left, checksum
                // starts at 99 and there are six full blocks plus one partial block, so blockTotal
                // is 7. Exactly 256 left falls into the else branch and gives the same 16 blocks
                // and 255.
                App.logInfo("length : "+firmwareBytes.length+" total sent "+bytesSent+" FlashCounter : "+blockIndex);
                if (firmwareBytes.length-bytesSent > 256) {
                    blockSize = 16;
                    blockTotal = 16;
                    checksum = blockTotal*blockSize-1;
                } else {
                    blockSize = 16;
                    checksum =  firmwareBytes.length-bytesSent-1;
                    fullBlockCount = (firmwareBytes.length-bytesSent)/blockSize;
                    blockTotal = ((firmwareBytes.length-bytesSent)%blockSize == 0)?fullBlockCount:(fullBlockCount+1);
                }

                // Only the frame's first byte is written here. Its write callback in
                // onCharacteristicWrite sends the first data block, and each later callback sends
                // the next block, then the checksum. (byte) 255 is -1, whose BigInteger form is
                // the single byte FF, so it goes out as 01 FF.
                if (blockIndex == 0) {
                    writeToCharacteristic(BigInteger.valueOf((byte) checksum).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                }
                break;
        }
    }

    public static void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * Sends a packet with no payload argument. The types that copy the payload byte get 00, and
     * the raw v1.0 path sends a lone 00.
     */
    public static void sendPacket(PacketType type, Opcode opcode) {
        sendPacketByte(type, opcode, 0);
    }

    /**
     * With protocol v1.0, only the payload byte is sent, raw, on the V1 characteristic, and type
     * and opcode are ignored. Otherwise a framed packet [4+len, F8, len, type+1, opcode, payload…]
     * is built and sent on V2. A packetTypeSettings write with 3 gives 05 F8 01 06 01 03. Some
     * types carry no payload, and some show version dialogs before sending.
     */
    public static void sendPacketByte(PacketType type, Opcode opcode, int payloadByte) {
        if (App.protocolVersion.equals("v1.0")) {
            writeToCharacteristic(new byte[] {(byte) payloadByte}, BluetoothModule.bluetoothModuleVersion1);
        } else {
            BoosterBluetooth.currentPacket.address = -8;
            BoosterBluetooth.currentPacket.payloadLength = 0;
            BoosterBluetooth.currentPacket.type = type;
            BoosterBluetooth.currentPacket.opcode = opcode;

            switch (type) {
                // An init read carries the device id as payload, as many bytes as intToBytes
                // returns.
                case packetTypeInit:
                    if (BoosterBluetooth.currentPacket.opcode == Opcode.opcodeReadRequest) {
                        byte[] id = ByteConverter.intToBytes(NetworkHelper.getDeviceId());
                        BoosterBluetooth.currentPacket.payloadLength = id.length;
                        for (int i=0; i<BoosterBluetooth.currentPacket.payloadLength; i++) {
                            payloadBuffer[i] = id[i];
                        }
                    }
                    break;
                case packetTypePairing:
                    // A pairing ack within the version range shows the firmware update alert; the
                    // packet is still sent afterwards.
                    if (opcode == Opcode.opcodeAck) {
                        float versionNo = Float.valueOf(App.diagSoftwareVersion.substring(1,4));
                        if (versionNo > 7 && versionNo < 8.7F) {
                            App.showFirmwareUpdateAlert(versionNo);
                        }
                    }
                    break;
                case packetTypeDiag:
                    if (opcode == Opcode.opcodeWriteRequest) {
                        payloadBuffer[0] = (byte) payloadByte;
                        BoosterBluetooth.currentPacket.payloadLength = 1;
                        App.setLastPacketType((byte) payloadByte);

                        // The comparison uses the int argument, so this case needs 255 passed, not
                        // the byte value -1. It sends the end command raw on V1 and returns
                        // without sending the framed packet.
                        if (payloadByte == 0xFF) {
                            writeToCharacteristic(new byte[] {(byte) Constants.endCommand}, BluetoothModule.bluetoothModuleVersion1);
                            return;
                        }

                    } else if (opcode == Opcode.opcodeReadRequest) {
                        float versionNo = Float.valueOf(App.diagSoftwareVersion.substring(1,4));
                        if (versionNo > 7 && versionNo < 8.7F) {
                            App.showFirmwareUpdateDiagnosisDialog();
                        }
                    }
                    break;
                case packetTypeFunctionUnlock:
                    if (opcode == Opcode.opcodeReadRequest) {
                        BoosterBluetooth.currentPacket.payloadLength = 0;
                        float versionNo;

                        // Unlike the other version checks, parse failures are caught here and
                        // reset the version text to "v0.0". A version of 0 then counts as outdated
                        // and shows the diagnosis update dialog. The upper bound here is 8.9, not
                        // 8.7.
                        try {
                            String subVersion = App.diagSoftwareVersion.substring(1,4);
                            versionNo = Float.valueOf(subVersion);
                        } catch (Exception e) {
                            App.diagSoftwareVersion = "v0.0";
                            versionNo = 0;
                        }

                        if (versionNo == 0 || (versionNo > 7 && versionNo < 8.9F)) {
                            App.showFirmwareUpdateDiagnosisDialog();
                        }

                    }
                    break;
                // These types carry exactly one payload byte, the argument truncated to a byte.
                case packetTypeSettings:
                case packetTypeProfileData:
                case packetTypeChangingMethod:
                case packetTypeStarterProfile:
                case packetTypeCityHighwayMode:
                case packetTypeVolumeSetting:
                case packetTypeDemoMode:
                case packetTypeActiveProfiles:
                case packetTypeKnobControl:
                    payloadBuffer[0] = (byte) payloadByte;
                    BoosterBluetooth.currentPacket.payloadLength = 1;
                    break;
            }

            // The first byte counts the bytes after it (four header bytes plus the payload), so
            // the array is one byte longer than that count.
            byte[] packetData = new byte[4 + BoosterBluetooth.currentPacket.payloadLength + 1];
            packetData[0] = (byte)(4 + BoosterBluetooth.currentPacket.payloadLength);
            packetData[1] = (byte) BoosterBluetooth.currentPacket.address;
            packetData[2] = (byte) BoosterBluetooth.currentPacket.payloadLength;
            packetData[3] = (byte) (BoosterBluetooth.currentPacket.type.ordinal()+1);
            packetData[4] = (byte) BoosterBluetooth.currentPacket.opcode.ordinal();

            for (int i=0; i<BoosterBluetooth.currentPacket.payloadLength; i++) {
                packetData[5+i] = payloadBuffer[i];
            }

            // Flash commands skip the frame: the payload byte goes raw to V1. The start command
            // sets flashStep to 1 without writing anything, so the flash branch of onDataReceived
            // reads the booster's next reply. It also records the booster as corrupted until the
            // flash completes; an existing entry keeps the version recorded first.
            if (type == PacketType.packetTypeFlash) {
                writeToCharacteristic(new byte[]{(byte) payloadByte}, BluetoothModule.bluetoothModuleVersion1);

                if (payloadByte == Constants.startFlashCommand) {
                    flashStep = 1;
                    ArrayList corruptedBooster = new ArrayList();
                    corruptedBooster.add(device.getAddress());
                    corruptedBooster.add(App.mainSoftwareVersion);

                    if (corruptedBoosters.get(device.getAddress()) == null) {
                        corruptedBoosters.put(device.getAddress(), corruptedBooster);
                    }

                    PrefsStore.saveCorruptedBoosters(corruptedBoosters);
                }
            } else {
                writeToCharacteristic(packetData, BluetoothModule.bluetoothModuleVersion2);
            }
        }
    }

    /**
     * Multi-byte counterpart of sendPacketByte. Under v1.0, data is sent raw on V1. Otherwise the
     * header is framed around data, with two exceptions: flash data is sent raw on V1, and diag
     * writes are sent as [len, data…] on V2 with no header.
     */
    public static void sendPacketBytes(PacketType type, Opcode opcode, byte[] data) {
        if (App.protocolVersion.equals("v1.0")) {
            writeToCharacteristic(data, BluetoothModule.bluetoothModuleVersion1);
        } else {
            BoosterBluetooth.currentPacket.address = -8;
            BoosterBluetooth.currentPacket.payloadLength = data.length;
            BoosterBluetooth.currentPacket.type = type;
            BoosterBluetooth.currentPacket.opcode = opcode;

            byte[] packetData = new byte[4 + BoosterBluetooth.currentPacket.payloadLength + 1];
            packetData[0] = (byte)(4 + BoosterBluetooth.currentPacket.payloadLength);
            packetData[1] = (byte) BoosterBluetooth.currentPacket.address;
            packetData[2] = (byte) BoosterBluetooth.currentPacket.payloadLength;
            packetData[3] = (byte) (BoosterBluetooth.currentPacket.type.ordinal()+1);
            packetData[4] = (byte) BoosterBluetooth.currentPacket.opcode.ordinal();

            for (int i=0; i<BoosterBluetooth.currentPacket.payloadLength; i++) {
                packetData[5+i] = data[i];
            }

            if (type == PacketType.packetTypeFlash) {
                writeToCharacteristic(data, BluetoothModule.bluetoothModuleVersion1);

                // Only the first byte is compared with the start command; the corrupted-booster
                // record is kept the same way as in sendPacketByte.
                if (data[0] == Constants.startFlashCommand) {
                    flashStep = 1;
                    ArrayList corruptedBooster = new ArrayList();
                    corruptedBooster.add(device.getAddress());
                    corruptedBooster.add(App.mainSoftwareVersion);

                    if (corruptedBoosters.get(device.getAddress()) == null) {
                        corruptedBoosters.put(device.getAddress(), corruptedBooster);
                    }

                    PrefsStore.saveCorruptedBoosters(corruptedBoosters);
                }
            } else if (type == PacketType.packetTypeDiag && opcode == Opcode.opcodeWriteRequest) {
                // A one-byte diag write becomes two bytes here, so writeToCharacteristic does not
                // wrap it again.
                byte[] diagData = new byte[BoosterBluetooth.currentPacket.payloadLength + 1];
                diagData[0] = (byte) BoosterBluetooth.currentPacket.payloadLength;

                for (int i=0; i<BoosterBluetooth.currentPacket.payloadLength; i++) {
                    diagData[1+i] = data[i];
                }

                writeToCharacteristic(diagData, BluetoothModule.bluetoothModuleVersion2);

            } else {
                writeToCharacteristic(packetData, BluetoothModule.bluetoothModuleVersion2);
            }
        }
    }

    public static void setUpdateStep(UpdateStep step) {
        updateStep = step;
    }

    /**
     * The device parameter is an address string and shadows the field. Banning makes onDeviceFound
     * skip that address, shows the pin failure dialog, clears the pending pin target and returns
     * the state to Ready.
     */
    public static void banBooster(String device, String error) {
        bannedAddresses.add(device);
        App.showPincodeFailedDialog(error, true);
        connectionState = ConnectionState.connectionStateReady;
        App.pinBoosterAddress = null;
    }

    /**
     * Uses the adapter's LE scan with leScanCallback; nothing happens until isBluetoothEnabled has
     * set bluetoothAdapter.
     */
    public static void setScanning(boolean isScanning) {
        if (bluetoothAdapter != null) {
            if (isScanning) {
                bluetoothAdapter.startLeScan(leScanCallback);
                App.logInfo("Scan started");
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
                App.logInfo("Scan stopped");
            }
        }
    }

    /**
     * Entry point for every notification. Under v1.0 the chunk goes straight to App. Otherwise, a
     * non-zero flashStep means the chunk is a reply to the last flash command, and only its first
     * byte is read. With flashStep at 0, the chunk is the start or continuation of a framed
     * packet, or raw diagnostic data.
     */
    public static void onDataReceived(byte[] byteArray) {
        if (App.protocolVersion.equals("v1.0")) {
            App.handleIncomingPacket(byteArray);
            return;
        } else {
            byte result;

            if (flashStep != 0) {
                //// ONLY FOR FLASHING

                result = (byte) ByteConverter.toUnsigned(byteArray[0]);
                App.logInfo("Flash Data: "+Integer.toHexString(result));

                // Each step waits for 0x79 (step 2 waits for 0x1F). Any other reply calls
                // setFlashStep with the same step, resending its command until the expected byte
                // arrives.
                switch (flashStep) {
                    case 1:
                        // A successful step 1 or 2 loads the image for the current updateStep
                        // through startUpdate, which then sends step 3. Any other step, reset and
                        // firmware-plus-car-data included, loads the firmware image while
                        // updateStep is left unchanged, so step 4 still sends that step's command.
                        if (result == 0x79) {
                            if (updateStep == UpdateStep.softwareUpdateDiagnosisSoftware) {
                                startUpdate(UpdateStep.softwareUpdateDiagnosisSoftware, true);
                            } else if (updateStep == UpdateStep.softwareUpdateDiagnosisVersion) {
                                startUpdate(UpdateStep.softwareUpdateDiagnosisVersion, true);
                            } else if (updateStep == UpdateStep.softwareUpdateCarData) {
                                startUpdate(UpdateStep.softwareUpdateCarData, true);
                            } else {
                                startUpdate(UpdateStep.softwareUpdateFirmware, true);
                            }
                        } else {
                            setFlashStep(1);
                        }
                        return;
                    case 2:
                        if (result == 0x1F) {
                            if (updateStep == UpdateStep.softwareUpdateDiagnosisSoftware) {
                                startUpdate(UpdateStep.softwareUpdateDiagnosisSoftware, true);
                            } else if (updateStep == UpdateStep.softwareUpdateDiagnosisVersion) {
                                startUpdate(UpdateStep.softwareUpdateDiagnosisVersion, true);
                            } else if (updateStep == UpdateStep.softwareUpdateCarData) {
                                startUpdate(UpdateStep.softwareUpdateCarData, true);
                            } else {
                                startUpdate(UpdateStep.softwareUpdateFirmware, true);
                            }
                        } else {
                            setFlashStep(2);
                        }
                        return;
                    case 3:
                        if (result == 0x79) {
                            setFlashStep(4);
                        } else {
                            setFlashStep(3);
                        }
                        return;
                    case 4:
                        if (result == 0x79) {
                            setFlashStep(5);
                        } else {
                            setFlashStep(4);
                        }
                        return;
                    case 5:
                        if (result == 0x79) {
                            setFlashStep(6);
                        } else {
                            setFlashStep(5);
                        }
                        return;
                    case 6:
                        if (result == 0x79) {
                            setFlashStep(7);
                        } else {
                            setFlashStep(6);
                        }
                        return;
                    case 7:
                        if (result == 0x79) {

                            // Frame accepted. If bytes remain, progress is the fraction sent as a
                            // percentage (512 of 2048 gives 25). The sequence then returns to step
                            // 5, then step 6 with the advanced address, then step 7 for the next
                            // frame.
                            if (bytesSent < firmwareBytes.length) {
                                App.showFlashProgress((int) ((float) bytesSent / firmwareBytes.length * 100));
                                setFlashStep(5);
                                App.logInfo(" total sent data : "+bytesSent+" "+firmwareBytes.length);
                            } else {
                                App.showFlashProgress(100);

                                // Finishing the diagnosis software chains into the diagnosis
                                // version image, restarting at step 3 through startUpdate.
                                if (updateStep == UpdateStep.softwareUpdateDiagnosisSoftware) {
                                    updateStep = UpdateStep.softwareUpdateDiagnosisVersion;
                                    startUpdate(UpdateStep.softwareUpdateDiagnosisVersion, true);
                                } else {
                                    // After the firmware in a firmware-plus-car-data run, car data
                                    // is loaded with shouldSend false and the sequence resumes at
                                    // step 5, skipping steps 3 and 4. updateStep becomes car data,
                                    // so when that finishes it takes the final branch below.
                                    if (updateStep == UpdateStep.softwareUpdateFirmwareCarData) {
                                        updateStep = UpdateStep.softwareUpdateCarData;
                                        startUpdate(UpdateStep.softwareUpdateCarData, false);
                                        BoosterBluetooth.setFlashStep(5);
                                        break;
                                    }

                                    // Last image done. The end command goes out as a flash packet,
                                    // the flash state is reset, and the booster's corrupted record
                                    // is removed and persisted. Reset and diagnosis-version runs
                                    // do not ask for the pin again.
                                    BoosterBluetooth.sendPacketByte(PacketType.packetTypeFlash, Opcode.opcodeWriteRequest, Constants.endCommand);
                                    flashStep = 0;
                                    bytesSent = 0;
                                    App.setFirmwareVersionLimit(0xEC);

                                    if (updateStep != UpdateStep.softwareUpdateReset && updateStep != UpdateStep.softwareUpdateDiagnosisVersion) {
                                        App.setPinRequested(true);
                                    }

                                    if (corruptedBoosters.get(device.getAddress()) != null) {
                                        corruptedBoosters.remove(device.getAddress());
                                    }

                                    PrefsStore.saveCorruptedBoosters(corruptedBoosters);
                                }
                            }
                            return;
                        } else {
                            // Any other reply re-enters step 7, which recomputes the frame plan
                            // from bytesSent; it writes again only if blockIndex is back at 0.
                            setFlashStep(7);
                            App.logInfo( "Error! Step7 stucked");
                            return;
                        }
                }

            } else {
                App.logInfo("Received Hex Value: "+ByteConverter.bytesToHex(byteArray));

                int receivedBytes = byteArray.length;

                // A chunk starting with 0xF8 while no packet is open starts a packet. The loop
                // below then copies this chunk from its first byte, so packetBuffer always begins
                // with F8 followed by the payload length.
                if (ByteConverter.toUnsigned(byteArray[0]) == 0xF8 && !packetInProgress) {
                    packetInProgress = true;
                    packetIndex = 0;
                    packetLength = ByteConverter.toUnsigned(byteArray[1]);

                } else if (byteArray[0] != 0xF8 && !packetInProgress && App.getCurrentFragment() instanceof DiagnosticTransferFragment) {

                    // Outside a packet, while the diagnostic transfer screen is shown, chunks are
                    // treated as raw diagnostic data. They are appended to responseBuffer and
                    // announced by broadcast when the code entry screen reports a connection;
                    // otherwise the buffer is emptied.
                    if (EnterCodeFragment.isConnected()) {
                        try {
                            responseBuffer.write(byteArray);
                        } catch (Exception e) {
                            App.logInfo("ERROR "+e);
                        }

                        if (responseBuffer != null) {
                            App.broadcastAction("bluetoothDataReceived");
                        }

                    } else {
                        responseBuffer.reset();
                    }

                    return;
                }

                if (packetInProgress) {
                     for (int i=0; i<receivedBytes; i++) {
                         packetBuffer[packetIndex++] = byteArray[i];

                         // the length byte may come in the next chunk when a packet starts at a chunk's end
                         if (packetIndex == 2) {
                             packetLength = ByteConverter.toUnsigned(packetBuffer[1]);
                         }

                         // A packet is complete at payload length plus the four header bytes that
                         // getPacketHeaderLength reports. For example, F8 02 followed by four more
                         // bytes completes at index 6. App receives the whole shared 1000-byte
                         // buffer, so bytes past this packet may be left over from earlier ones.
                         if (packetIndex == packetLength + 4) {
                             packetInProgress = false;
                             App.handleIncomingPacket(packetBuffer);

                             // If a complete packet is followed by 0xF8 in the same chunk, a new
                             // packet starts; the loop keeps copying from that byte at index 0.
                             if (i+1 < receivedBytes) {
                                 if (ByteConverter.toUnsigned(byteArray[i+1]) == 0xF8) {
                                     packetInProgress = true;
                                     packetIndex = 0;
                                     packetLength = (i+2 < receivedBytes) ? ByteConverter.toUnsigned(byteArray[i+2]) : 0;
                                     App.logInfo("next packet in same received data");
                                 }
                             }
                         }
                     }
                }
            }
        }
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                // A pending pin state is kept so that onCharacteristicRead sends the pairing
                // packet instead of init. Characteristics can only be found after service
                // discovery finishes. RSSI polling starts after one second and repeats through
                // rssiRunnable.
                case BluetoothProfile.STATE_CONNECTED:
                    App.logInfo("BLE Device is Connected.");

                    if (connectionState != ConnectionState.connectionStatePincodePending) {
                        connectionState = ConnectionState.connectionStateConnected;
                    }

                    BoosterBluetooth.gatt.discoverServices();
                    rssiHandler.postDelayed(rssiRunnable, 1000);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    App.logInfo("BLE Device is Disconnected. state "+status+" new "+newState);

                    // Only the current connection is torn down; a disconnect reported for an
                    // earlier, replaced gatt is ignored. The reconnect in onDeviceFound ends here
                    // too: its gatt.disconnect leads to disconnectGatt, which returns the state to
                    // Ready.
                    if ((gatt != null && BoosterBluetooth.gatt != null) &&  gatt == BoosterBluetooth.gatt) {
                        disconnectGatt();
                    }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Enables notifications on the notify characteristic by writing
            // ENABLE_NOTIFICATION_VALUE to its Client Characteristic Configuration descriptor
            // (0x2902). It also starts the read of the info characteristic, whose result arrives
            // in onCharacteristicRead.
            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getUuid().equals(serviceUuid)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().equals(notifyCharacteristicUuid)) {
                            gatt.setCharacteristicNotification(characteristic, true);

                            UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                } else if (service.getUuid().equals(infoServiceUuid)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().equals(infoCharacteristicUuid)) {
                            gatt.readCharacteristic(characteristic);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification counts as an answer, which stops timeoutRunnable from treating the
            // booster as empty.
            dataReceived = true;
            onDataReceived(characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int newRssi, int status) {
            // Stores the value for getRssi and tells listeners it changed.
            rssi = newRssi;
            App.broadcastAction("broadcast-rssi");
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Drives the data phase of flash step 7; each completed write, the frame's first byte
            // included, triggers the next. Each of the first blockTotal callbacks sends [n, n
            // image bytes], where n is 16 or the smaller remainder, XORing the bytes into
            // checksum. The next callback sends the checksum and advances flashAddress. The one
            // after that resets blockIndex for the next frame. A full frame is 16 blocks, and
            // flashAddress grows by 256.
            if (flashStep == 7) {

                if (blockIndex < blockTotal) {
                    blockIndex++;
                    blockSize = (blockSize < (firmwareBytes.length-bytesSent)) ? blockSize : (firmwareBytes.length-bytesSent);
                    byte[] sendBuffer = new byte[blockSize + 1]; // +1 For size

                    sendBuffer[0] = (byte) blockSize;

                    for (int i = 0; i < blockSize; i++) {
                        sendBuffer[i+1] = firmwareBytes[bytesSent++];
                        checksum ^= sendBuffer[i + 1];
                    }

                    writeToCharacteristic(sendBuffer, BluetoothModule.bluetoothModuleVersion2);
                } else if (blockIndex == blockTotal) {
                    blockIndex++;

                    writeToCharacteristic(BigInteger.valueOf((byte) checksum).toByteArray(), BluetoothModule.bluetoothModuleVersion2);
                    flashAddress += blockSize * blockTotal;
                } else {

                    blockIndex = 0;
                    return;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] buffer = characteristic.getValue();

            if (characteristic.getUuid().equals(infoCharacteristicUuid)) {
                String revision = ByteConverter.bytesToString(buffer);
                if (revision.equals("Software Revision")) {
                    App.protocolVersion = "v1.0";
                    BoosterBluetooth.sendPacketByte(PacketType.packetTypeInit, Opcode.opcodeReadRequest, 0xA0);
                } else if (revision.equals("") || revision.equals("")) {
                    App.protocolVersion = revision;

                    if (App.getCurrentFragment() instanceof DiagnosticTransferFragment) {
                        App.broadcastAction("broadcast-init");
                        BoosterBluetooth.sendPacketByte(PacketType.packetTypeDiag, BoosterBluetooth.Opcode.opcodeWriteRequest, App.getLastPacketType());
                        App.hideProgress();
                        return;
                    } else if (connectionState == ConnectionState.connectionStatePincodePending) {
                        // The pairing payload is the first four bytes of App.boosterPin in the
                        // default charset, then the first four bytes of the device id. Each source
                        // needs at least four bytes.
                        byte[] data = new byte[8];

                        for (int i=0; i<4; i++) {
                            data[i] = App.boosterPin.getBytes()[i];
                        }

                        for (int i=0; i<4; i++) {
                            data[i+4] = ByteConverter.intToBytes(NetworkHelper.getDeviceId())[i];
                        }

                        BoosterBluetooth.sendPacketBytes(PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeReadRequest, data);
                    } else {
                        BoosterBluetooth.sendPacket(PacketType.packetTypeInit, BoosterBluetooth.Opcode.opcodeReadRequest);
                    }
                } else {
                    App.protocolVersion = "unknown";
                }
                // The answer timeout starts here for every path except the diagnostic screen,
                // which returned above; notifications set dataReceived again before
                // timeoutRunnable checks it.
                dataReceived = false;
                timeoutHandler.postDelayed(timeoutRunnable, BoosterBluetooth.timeoutMs);
            }
        }
    };

    private static BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // A device is accepted by a fixed comparison on hex characters 10 to 17 of its
                    // scan record (record bytes 5 to 8), or by its advertised name matching a
                    // fixed name.
                    if (scanRecord.length > 18 && ByteConverter.bytesToHex(scanRecord).substring(10, 18).equals("")) {
                        onDeviceFound(device);
                    } else if (!(device.getName() == null || device.getName().equals(""))) {
                        if (!device.getName().equals("null") && device.getName().equals("MAXHAUST")) {
                            onDeviceFound(device);
                        }
                    }
                }
            };

    /**
     * Called for each matching advertisement, repeatedly for the same device while scanning.
     * Banned addresses are skipped. With a pin pending, only App.pinBoosterAddress is connected.
     * Otherwise, no connection plus the Ready state starts a connection. Seeing the connected
     * device advertise again marks the state Reconnecting and drops the link, so the next sighting
     * reconnects. While reconnecting, only the progress label is kept visible.
     */
    private static void onDeviceFound(final BluetoothDevice device) {

        if (isBanned(device.getAddress())) {
            App.logInfo("booster was banned to connect");
            return;
        }

        if (getConnectionState() == ConnectionState.connectionStatePincodePending) {
            if (device.getAddress().equals(App.pinBoosterAddress)) {
               App.getCurrentActivity().runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // connectGatt runs on the UI thread with autoConnect false. device is
                       // stored alongside gatt for getDeviceAddress and the reconnect check.
                       gatt = device.connectGatt(App.getAppContext(), false,
                               gattCallback);
                       BoosterBluetooth.device = device;
                       App.showProgressLabel(App.getAppContext().getResources().getString(R.string.connecting_status));

                   }
               });
            }
        } else {
            App.logInfo("discovered booster. state : "+connectionState);
            lastDiscoveredTime = System.currentTimeMillis();

            if (gatt == null && connectionState == ConnectionState.connectionStateReady) {
                App.logInfo("try to connect to new device");
                App.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gatt = device.connectGatt(App.getAppContext(), false,
                                gattCallback);
                        BoosterBluetooth.device = device;
                        App.showProgressLabel(App.getAppContext().getResources().getString(R.string.connecting_status));
                    }
                });
            } else if (device.getAddress().equals(BoosterBluetooth.device.getAddress()) && gatt != null  && connectionState == ConnectionState.connectionStateConnected) {
                App.logInfo("Previous device found!!(reconnecting)");
                connectionState = ConnectionState.connectionStateReconnecting;

                App.showProgressLabel(App.getAppContext().getResources().getString(R.string.reconnecting_status));
                gatt.disconnect();
            } else if (connectionState == BoosterBluetooth.ConnectionState.connectionStateReconnecting && !App.isProgressShowing()) {
                App.showProgressLabel(App.getAppContext().getResources().getString(R.string.reconnecting_status));
            }
        }
    }

    /**
     * When location is switched on in any mode, restarts scanning if ensureBluetoothReady passes;
     * switching it off only logs. It is registered only for manufacturers other than the one
     * excluded in registerReceivers.
     */
    private static BroadcastReceiver locationReceiver = new BroadcastReceiver(){
        public void onReceive(Context context,Intent intent) {

            if (intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
                try {
                    int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                    switch (locationMode) {
                        case Settings.Secure.LOCATION_MODE_OFF:
                            App.logInfo("LOCATION_MODE_OFF");

                            break;

                        case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:

                            if (ensureBluetoothReady()) {
                                setScanning(true);
                            }

                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Arms the 10-second background check. false clears every pending callback on
     * backgroundHandler, including backgroundRunnable's own re-posts.
     */
    public static void setBackgroundTimer(boolean isSetting) {
        if (isSetting) {
            backgroundHandler.postDelayed(backgroundRunnable, 10000);
        } else {
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public static boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(App.getCurrentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission() {
        // Uses request code 2; the answer goes to the current activity's permission callback.
        ActivityCompat.requestPermissions(App.getCurrentActivity(),  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    public static boolean isNetworkLocationEnabled() {
        // ensureBluetoothReady asks for location settings when this provider is off.
        LocationManager locationManager = (LocationManager) App.getCurrentActivity().getSystemService(App.getCurrentActivity().LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isBluetoothEnabled() {
        // Also refreshes bluetoothAdapter, which setScanning and bluetoothStateReceiver depend on.
        // Returns false when there is no adapter or it is off.
        BluetoothManager bluetoothManager = (BluetoothManager) App.getCurrentActivity().getSystemService(App.getCurrentActivity().BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }

    public static void requestEnableBluetooth() {
        // Uses request code 1; the user's answer goes to the current activity's activity result.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        App.getCurrentActivity().startActivityForResult(enableBtIntent, 1);
    }

    /**
     * Runs timeoutMs after the info read. If nothing has arrived and the state is still Connected,
     * the booster is treated as empty and its init data is cleared. A booster listed in
     * corruptedBoosters (a flash was started and never finished) gets the redownload dialog with
     * the version recorded when that flash started. Any other booster gets the empty-booster
     * dialog.
     */
    static final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (!dataReceived && connectionState == ConnectionState.connectionStateConnected) {

                connectionState = ConnectionState.connectionStateEmptyBooster;
                App.applyInitiationData(null, false);

                if (corruptedBoosters.get(device.getAddress()) != null) {
                    ArrayList corruptedBooster = corruptedBoosters.get(device.getAddress());
                    App.mainSoftwareVersion = String.valueOf(corruptedBooster.get(1));
                    App.showRedownloadDialog(false);
                } else {
                    App.hideProgress();
                    App.showEmptyBoosterDialog();
                }
            }

        }
    };

    private static boolean isBanned(String address) {
        return bannedAddresses.contains(address);
    }

    /**
     * Fetches the image for the step from a fixed address into memory, 4096 bytes per read, and
     * returns it. Returns null on a non-200 status or any exception. It runs on the calling
     * thread; when flashing, that is the thread delivering onDataReceived. Streams and the
     * connection are closed in every case.
     */
    private static byte[] downloadFirmware(UpdateStep step, boolean isBackground) {

        InputStream input = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream firmwareStream = new ByteArrayOutputStream();

        final String fileUrl;

        if (step == UpdateStep.softwareUpdateDiagnosisSoftware) {
            fileUrl = "https://firmware.example/Diagnostics/Diagnose.bin";
        } else if (step == UpdateStep.softwareUpdateDiagnosisVersion) {
            fileUrl = "https://firmware.example/Diagnostics/DiagnoseVersion.txt";
        } else {
            fileUrl = "https://firmware.example/firmware/firmware.bin";
        }

        try {
            URL url = new URL(fileUrl);

            connection = (HttpURLConnection)
                    url.openConnection();

            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                App.logInfo("Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());

                return null;
            }

            input = connection.getInputStream();
            byte data[] = new byte[4096];
            int count;
            int progress = 0;

            while ((count = input.read(data)) != -1) {
                progress += count;
                App.logInfo("total downloaded: "+progress);
                firmwareStream.write(data, 0, count);
            }

            return firmwareStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (firmwareStream != null) {
                    firmwareStream.close();
                }

                if (input != null) {
                    input.close();
                }
            }
            catch (IOException ignored) { }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prepares one image: sets flashAddress to its start, resets bytesSent and fills
     * firmwareBytes, then sends step 3 if shouldSend is true. A failed load logs, leaves flashStep
     * as it was and sends nothing further.
     */
    private static void startUpdate(UpdateStep step, boolean shouldSend) {
        switch (step) {
            // Reset uses the same firmware image and start address as a firmware update; step 4
            // tells them apart through updateStep.
            case softwareUpdateReset:
            case softwareUpdateFirmware:
                flashAddress = firmwareAddress;
                bytesSent = 0;
                firmwareBytes = downloadFirmware(BoosterBluetooth.UpdateStep.softwareUpdateFirmware, false);

                if (firmwareBytes == null) {
                    App.logInfo("Failed to open file");
                    return;
                }

                App.logInfo("Got file " + firmwareBytes.length);

                if (shouldSend) {
                    setFlashStep(3);
                }
                break;

            // Only logs. This step reaches flashing through the firmware image and then car data,
            // chained in onDataReceived.
            case softwareUpdateFirmwareCarData:
                App.logInfo("Error! Both Firmware and Car data cannot be sent at the same time!");
                break;
            case softwareUpdateCarData:
                flashAddress = carDataAddress;
                bytesSent = 0;

                String carDataText =  "";

                try {
                    // Blocks until the UpdateChecker task returns. An exception is only logged;
                    // the dictionary used below is read from PrefsStore afterwards either way.
                    carDataText = (String) new UpdateChecker(App.getAppContext()).execute("saveLatestDictionary").get();
                } catch (Exception e) {
                    App.logInfo("Exception "+e);
                }

                HashMap<String,ArrayList> carDictionary = PrefsStore.loadMaxHaustData();

                // Two lookups. The entry under "<carBrandsLabel> <mainSoftwareVersion>" holds the
                // brand as its first element, and the entry under "<carDataLabel> <brand>" holds
                // the car data. A missing entry at either level logs and stops.
                if (carDictionary == null || carDictionary.get(Constants.carBrandsLabel+" "+App.mainSoftwareVersion) == null) {
                    App.logInfo("Failed to open file");
                    return;
                }

                String carBrand =  String.valueOf(carDictionary.get(Constants.carBrandsLabel+" "+App.mainSoftwareVersion).get(0));
                if (carDictionary.get(Constants.carDataLabel+" " + carBrand) == null) {
                    App.logInfo("Failed to open file");
                    return;
                }
                String carData = String.valueOf(carDictionary.get(Constants.carDataLabel+" " + carBrand).get(0));

                // The image is the version text followed by the car data, encoded in the platform
                // default charset.
                carDataText = App.mainSoftwareVersion + carData;
                App.logInfo(""+carDataText);

                firmwareBytes = carDataText.getBytes();

                if (firmwareBytes == null) {
                    App.logInfo("Failed to open file");
                    return;
                }

                App.logInfo("Got file " + firmwareBytes.length);

                if (shouldSend) {
                    setFlashStep(3);
                }
                break;
            case softwareUpdateDiagnosisVersion:
                // The diagnosis version image goes to 0x801F800, right after the diagnosis
                // software area.
                flashAddress = diagnosisVersionAddress;
                bytesSent = 0;
                firmwareBytes = downloadFirmware(BoosterBluetooth.UpdateStep.softwareUpdateDiagnosisVersion, false);

                if (firmwareBytes == null) {
                    App.logInfo("Failed to open file");
                    return;
                }

                App.logInfo("Got file " + firmwareBytes.length);

                if (shouldSend) {
                    setFlashStep(3);
                }
                break;
            case softwareUpdateDiagnosisSoftware:
                // The diagnosis software image goes to 0x801B000; when it finishes, onDataReceived
                // chains into the version image.
                flashAddress = diagnosisSoftwareAddress;
                bytesSent = 0;
                firmwareBytes = downloadFirmware(BoosterBluetooth.UpdateStep.softwareUpdateDiagnosisSoftware, false);

                if (firmwareBytes == null) {
                    App.logInfo("Failed to open file");
                    return;
                }

                App.logInfo("Got file " + firmwareBytes.length);

                if (shouldSend) {
                    setFlashStep(3);
                }
                break;
        }
    }

    static final Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            // Ten seconds after setBackgroundTimer(true), if a connection exists in any form and
            // App reports navigation paused, scanning stops and the link is closed. While
            // flashing, the check is instead re-posted every 10 seconds until flashStep returns to
            // 0.
            if (BoosterBluetooth.connectionState != ConnectionState.connectionStateReady && App.isNavigationPaused()) {
                App.logInfo("The App runs in background for 10 seconds");

                if (flashStep != 0) {

                    App.logInfo("programming process is running");
                    backgroundHandler.postDelayed(backgroundRunnable,10000);
                    return;
                }

                BoosterBluetooth.setScanning(false);

                if (gatt != null) {
                    App.logInfo("Disconnected in background");
                    disconnectGatt();
                }
            }
        }
    };

    static final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls RSSI once per second and keeps re-posting even when gatt is null, until
            // disconnectGatt removes it; results arrive in onReadRemoteRssi.
            if (gatt != null) {
                gatt.readRemoteRssi();
            }
            rssiHandler.postDelayed(this, 1000);
        }
    };

    public static void loadCorruptedBoosters() {
        // Leaves corruptedBoosters non-null by loading the persisted map, or by creating and
        // saving an empty one. sendPacketByte, sendPacketBytes, onDataReceived and timeoutRunnable
        // all use it without a null check.
        corruptedBoosters = PrefsStore.loadCorruptedBoosters();

        if (corruptedBoosters == null) {
            corruptedBoosters = new HashMap<>();
            App.logInfo("corruptedBoosters was null");
            PrefsStore.saveCorruptedBoosters(corruptedBoosters);
        }
    }

    public static void disconnectGatt() {
        // Needs gatt to be non-null. Clears the connection, stops RSSI polling and ends any flash
        // in progress: flashStep and blockIndex go to 0, while bytesSent is reset only by
        // startUpdate. A pending pin keeps its state and stops scanning. Any other state returns
        // to Ready, which lets onDeviceFound connect to the next advertisement.
        gatt.close();
        gatt.disconnect();

        gatt = null;
        device = null;

        rssiHandler.removeCallbacks(rssiRunnable);

        if (getConnectionState() != ConnectionState.connectionStatePincodePending) {
            connectionState = ConnectionState.connectionStateReady;
        }

        flashStep = 0;
        blockIndex = 0;

        App.loadDefaultVersions();

        if (connectionState == ConnectionState.connectionStatePincodePending) {
            BoosterBluetooth.setScanning(false);
        }

        App.dismissDialog();

        if (!(App.getCurrentFragment() instanceof PinEnterFragment)) {
            App.showErrorToast(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
        }

        App.broadcastAction("broadcast-disconnect");
    }


    public static ConnectionState getConnectionState() {
        return connectionState;
    }

    public static int getPacketHeaderLength() {
        // Matches the four bytes added to the payload length when onDataReceived decides a packet
        // is complete.
        return 4;
    }

    public static int getFlashStep() {
        return flashStep;
    }

    public static boolean ensureBluetoothReady() {
        // Checks each prerequisite for scanning and starts the request for the first one missing,
        // returning true only when scanning may begin. Outside MainActivity it returns true
        // without checking. Otherwise it checks location permission, then network location
        // (skipped for one manufacturer), then whether Bluetooth is on. A request that needs the
        // user returns false, except the first permission request, which returns true before the
        // user answers.
        if (!isBleSupported()) {
            App.showErrorToast(App.getAppContext().getResources().getString(R.string.device_bluetooth_version_is_old));
        } else if (App.getCurrentActivity() instanceof MainActivity){

            if (!hasLocationPermission()) {

                // The stored preference separates the first permission request from later ones.
                // After the first, the system rationale decides whether to ask again. Once the
                // system no longer allows that, the explanation dialog is shown once, then only a
                // toast.
                String hasRequestedPermission = PrefsStore.getStringPref("LocationService", false);

                if (hasRequestedPermission.equals("firstPermissionRequested")) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(App.getCurrentActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)){
                        requestLocationPermission();
                    } else {
                        if (!locationPermissionAsked) {
                            App.showLocationPermissionDialog();
                            locationPermissionAsked = true;
                        } else {
                            App.showErrorToast(App.getAppContext().getResources().getString(R.string.enable_location_app_settings_toast));
                        }
                    }
                } else {
                    requestLocationPermission();
                    PrefsStore.setStringPref("firstPermissionRequested", "LocationService");
                    return true;
                }
            } else {
                if (!isNetworkLocationEnabled() && !Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                    requestLocationSettings();
                } else {
                    if (!isBluetoothEnabled()) {
                        requestEnableBluetooth();
                    } else {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }

        return false;
    }

    public static boolean isDataReceived() {
        return dataReceived;
    }

    public static int getRssi() {
        return rssi;
    }

    public static ByteArrayOutputStream getResponseBuffer() {
        return responseBuffer;
    }

    public static void registerReceivers(boolean shouldStart) {
        // Calls must pair: unregistering a receiver that was never registered throws
        // IllegalArgumentException. The location receiver is skipped for the same manufacturer on
        // both registration and unregistration.
        if (shouldStart) {
            App.getAppContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            if (!Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                App.getAppContext().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }

        } else {
            App.getAppContext().unregisterReceiver(bluetoothStateReceiver);

            if (!Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                App.getAppContext().unregisterReceiver(locationReceiver);
            }
        }
    }

    private static final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On any adapter state change with no adapter yet, runs the readiness checks, which
            // also fetch the adapter. Once an adapter is known, scanning restarts only when the
            // state is STATE_ON.
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (BoosterBluetooth.bluetoothAdapter == null) {

                    if (ensureBluetoothReady()) {
                        BoosterBluetooth.setScanning(true);
                    }
                } else {
                    final int state = BoosterBluetooth.bluetoothAdapter.getState();

                    if (state != BluetoothAdapter.STATE_OFF) {

                        if (state == BluetoothAdapter.STATE_ON) {

                            if (ensureBluetoothReady()) {
                                BoosterBluetooth.setScanning(true);
                            }

                        }
                    }
                }
            }
        }
    };

    private static void writeToCharacteristic(byte[] newValue, BluetoothModule module) {
        // Every send ends here. Nothing is written without a gatt or in the Ready or Reconnecting
        // state, so sends during a reconnect are dropped. Writes longer than 19 bytes use write
        // with response; shorter ones are written without response.
        UUID targetUUID = (module == BluetoothModule.bluetoothModuleVersion1) ? moduleV1Uuid : moduleV2Uuid;

        if (BoosterBluetooth.gatt == null || connectionState == ConnectionState.connectionStateReady || connectionState == ConnectionState.connectionStateReconnecting) {
            App.logInfo("No Connection");
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);

        if (service == null) {
            App.logInfo("Service not found");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(targetUUID);

        if (newValue.length > 19) {
            if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
        }

        // On V2 a lone byte is framed as [1, b]; V1 single bytes go out unchanged.
        if (module == BluetoothModule.bluetoothModuleVersion2 && newValue.length == 1) {
            byte[] packetData = new byte[2];
            packetData[0] = 1; // Packet Length
            packetData[1] = newValue[0]; // Payload
            App.logInfo("");

            characteristic.setValue(packetData);
        } else {
            characteristic.setValue(newValue);
        }

        // A false result means only that the request was refused locally. The write's completion
        // arrives in onCharacteristicWrite, which flash step 7 depends on.
        if (!gatt.writeCharacteristic(characteristic)) {

            App.logInfo("Failed to wirte " + ByteConverter.bytesToHex(newValue) + " to bluetooth "+ module);
            return;
        }

        App.logInfo("Sent: "+ ByteConverter.bytesToHex(newValue) +" to bluetooth "+ module);
    }

    public static String getDeviceAddress() {
        // device is null between disconnectGatt and the next connection.
        return device.getAddress();
    }

    public static boolean isBleSupported() {
        PackageManager pm = App.getCurrentActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
