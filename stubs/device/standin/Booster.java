// Stand-in for the sound booster (a device, not rebuilt): it advertises as "MAXHAUST" to the
// phone's LE scan, accepts the GATT link through Robolectric's Bluetooth shadows and answers the
// app's own protocol from its own state. Replies reach the app as notifications posted to the
// main looper: [F8][n][type+1][opcode][payload]. Its texts are UTF-8, the app's encoding; the first
// generation sends names one byte a character, as the app reads them.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.PrivoBex.SoundBooster.BoosterBluetooth.Opcode;
import com.PrivoBex.SoundBooster.BoosterBluetooth.PacketType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class Booster {
    static final UUID SERVICE = UUID.fromString("0b6e1000-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID INFO_SERVICE = UUID.fromString("0b6e2000-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID INFO = UUID.fromString("0b6e2001-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID MODULE_V1 = UUID.fromString("0b6e1001-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID MODULE_V2 = UUID.fromString("0b6e1002-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID NOTIFY = UUID.fromString("0b6e1003-5c3a-4f52-9d61-7f2a3c4b5d6e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int boosters;

    /** The booster within reach of the phone. */
    static Booster current;

    public final String address;
    public final BluetoothDevice device;
    /**
     * Every advertisement reports this same signal strength until a caller changes the field,
     * unlike a real radio, whose readings vary from scan to scan.
     */
    public int rssi = -70;
    public boolean advertising = true;

    // Settings and profiles
    public int mainSwitch = 0xF0;
    public int cityHighwayMode = 0, volumeMode = 0, starterProfile = 6, changingMethod = 114, profileSync = 113;
    public int profileCount = 3, currentProfile = 1, currentSetting = 1, settingSwitch = 177, demoMode;
    /** Volume, idle, dynamic and starter value of each of the five profiles. */
    public int[][] profiles = {{60, 20, 40, 70}, {50, 10, 30, 60}, {80, 30, 50, 90}, {40, 10, 20, 50}, {90, 40, 60, 100}};
    /** Values of the arc while they are not saved (setting 250) into the current profile. */
    public int[] knob = profiles[0].clone();
    public int[] active = {1, 1, 1, 0, 0};
    public String methods = "Car Profiles&ESP Button&E/S/M Button&ECO Button&Reset on Cruise Control 2x";
    public String shortMethods = "Car&ESP&E/S/M&ECO&Reset 2x";
    public String titles = "City&Sport&Track&Night&Show";
    // Versions, car data and ECU
    public boolean carData = true;
    public String carName = "Audi A4 B8 2.0 TFSI";
    public String carVersion = "3&2", firmwareVersion = "9.1", hardwareVersion = "1.4", ecuName = "ECU-MED17";
    /** A first-generation booster: protocol "v1.0", one byte a notification. */
    public boolean firstGeneration, garbleNextInit;
    public int initRequests;
    // PIN and the phones paired with it
    public String pin, email;
    public final Set<Integer> pairedPhones = new HashSet<>();

    // Diagnosis and function unlock: the ids the booster hands out and the codes the support line gives
    public int diagId = 4711, unlockId = 815, diagVersion = 3, diagPort;
    public String diagCode = "123456", unlockCode = "654321";
    public boolean diagSession;
    // Flash memory, by address, as the bootloader wrote it
    public final java.util.TreeMap<Long, Byte> memory = new java.util.TreeMap<>();
    public boolean bootloader, nackNextFrame, dropLinkWhileWriting, silent;
    public int nacks;
    public static final long FIRMWARE = 0x8000000L, CAR_DATA = FIRMWARE + 92 * 1024, DIAG_SOFTWARE = CAR_DATA + 16 * 1024,
            DIAG_VERSION = DIAG_SOFTWARE + 18 * 1024;
    private boolean erased, halfFlashed;
    private int command;
    private long writeAddress = -1;
    private int expected = -1;
    private ByteArrayOutputStream block;

    private BluetoothGatt gatt;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService infoService = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = characteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic info = characteristic(infoService, INFO, BluetoothGattCharacteristic.PROPERTY_READ);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            advertise();
            main.postDelayed(this, 1000);
        }
    };

    public Booster() {
        address = String.format("00:11:22:33:44:%02X", ++boosters);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("MAXHAUST");
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        accept(newGatt);
                    }
                });
            }
        });
        characteristic(service, MODULE_V1, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        characteristic(service, MODULE_V2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        current = this;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService owner, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        owner.addCharacteristic(c);
        return c;
    }

    /** Starts advertising once a second while no phone is linked. */
    public Booster powerOn() {
        main.removeCallbacks(advertiser);
        main.post(advertiser);
        return this;
    }

    public void powerOff() {
        main.removeCallbacks(advertiser);
        if (current == this) {
            current = null;
        }
    }

    public boolean isLinked() {
        return gatt != null;
    }

    void advertise() {
        if (gatt != null || !advertising) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
            // The scan record is an empty array, whereas a real advertising device delivers its
            // advertising data in onLeScan's scanRecord, so an app that reads a name or service
            // UUIDs from the record finds nothing there.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    private BoosterGattShadow link() {
        return (BoosterGattShadow) Shadow.extract(gatt);
    }

    private void accept(BluetoothGatt newGatt) {
        if (gatt != null) {
            return;
        }
        gatt = newGatt;
        info.setValue(revision());
        BoosterGattShadow link = link();
        link.addDiscoverableService(service);
        link.addDiscoverableService(infoService);
        link.allowCharacteristicNotification(notify);
        link.notifyConnection(address);
    }

    /** The info characteristic's text: empty for the current protocol. */
    String revision() {
        return firstGeneration ? "Software Revision" : "";
    }

    void linkClosed(BluetoothGatt closed) {
        if (closed == gatt) {
            gatt = null;
        }
    }

    /** Drops the link as a booster does when it restarts or leaves the phone's reach. */
    public void dropLink() {
        if (gatt != null) {
            BluetoothGatt dropped = gatt;
            gatt = null;
            ((BoosterGattShadow) Shadow.extract(dropped)).notifyDisconnection(address);
        }
    }

    /** Notifies the app with raw bytes, posted to the main looper. */
    public void notifyApp(final byte[] bytes) {
        final BluetoothGatt target = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && target == gatt) {
                    notify.setValue(bytes);
                    link().getGattCallback().onCharacteristicChanged(target, notify);
                }
            }
        });
    }

    void reply(PacketType type, Opcode opcode, byte[] payload) {
        notifyApp(frame(type, opcode, payload));
    }

    /** A booster → app frame: [F8][n][type+1][opcode][payload]. */
    public static byte[] frame(PacketType type, Opcode opcode, byte[] payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) 0xF8;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (type.ordinal() + 1);
        frame[3] = (byte) opcode.ordinal();
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    void reply(PacketType type, Opcode opcode, int value) {
        reply(type, opcode, new byte[]{(byte) value});
    }

    public void sendAlert(String text) {
        reply(PacketType.packetTypeAlert, Opcode.opcodeWriteRequest, text.getBytes(StandardCharsets.UTF_8));
    }

    public void changeEcuName(String name) {
        ecuName = name;
        reply(PacketType.packetTypeECU, Opcode.opcodeWriteRequest, name.getBytes(StandardCharsets.UTF_8));
    }

    /** A write of the app to one of the booster's characteristics. */
    void received(UUID uuid, byte[] value) {
        // half-flashed, it answers nothing until the app starts programming again
        if (silent || (halfFlashed && !uuid.equals(MODULE_V1))) {
            return;
        }
        if (uuid.equals(MODULE_V1) && firstGeneration) {
            firstGenerationByte(value[0] & 0xFF);
        } else if (uuid.equals(MODULE_V1)) {
            int b = value[0] & 0xFF;
            if (b == 250) {
                bootloader = true;
                halfFlashed = false;
                sendBytes(0x79);
            } else if (b == 251 && bootloader) {
                bootloader = false;
                restart();
            } else if (b == 251) {
                diagSession = false;
            }
        } else if (bootloader) {
            bootloaderFrame(value);
        } else if (value.length >= 5 && value[1] == (byte) 0xF8 && value.length == 5 + (value[2] & 0xFF)) {
            packet(PacketType.values()[value[3] - 1], Opcode.values()[value[4]], Arrays.copyOfRange(value, 5, value.length));
        } else if (diagSession && value.length == (value[0] & 0xFF) + 1) {
            notifyApp(diagnosisAnswer(Arrays.copyOfRange(value, 1, value.length)));
        }
    }

    private void packet(PacketType type, Opcode opcode, byte[] payload) {
        int par = payload.length > 0 ? payload[0] & 0xFF : 0;
        switch (type) {
            case packetTypeInit:
                if (opcode == Opcode.opcodeReadRequest) {
                    int phone = payload.length == 4 ? java.nio.ByteBuffer.wrap(payload).getInt() : 0;
                    if (pin != null && !pairedPhones.contains(phone)) {
                        reply(PacketType.packetTypePairing, Opcode.opcodeNack, pinDetails());
                    } else {
                        sendInit();
                    }
                }
                break;
            case packetTypePairing:
                pairing(opcode, payload);
                break;
            case packetTypeProfileData:
                if (par >= 101 && par <= 105) {
                    currentProfile = par - 100;
                    knob = profiles[currentProfile - 1].clone();
                    int[] p = profiles[currentProfile - 1];
                    reply(type, Opcode.opcodeWriteRequest, new byte[]{(byte) currentProfile, (byte) p[0], (byte) p[1], (byte) p[2], (byte) p[3]});
                }
                break;
            case packetTypeSwitch:
                mainSwitch = mainSwitch == 0xF0 ? 0xF1 : 0xF0;
                reply(type, Opcode.opcodeWriteRequest, mainSwitch);
                break;
            case packetTypeSettings:
                if (par >= 201 && par <= 204) {
                    currentSetting = par - 200;
                    reply(type, Opcode.opcodeWriteRequest, currentSetting);
                } else if (par == 250) {
                    profiles[currentProfile - 1] = knob.clone();
                }
                break;
            case packetTypeKnobControl:
                knob[currentSetting - 1] = par;
                break;
            case packetTypeSettingSwitch:
                // the app sends this write, without a value, when it closes its settings panel
                settingSwitch = 177;
                break;
            case packetTypeChangingMethod:
                changingMethod = par;
                reply(type, Opcode.opcodeWriteRequest, changingMethod);
                break;
            case packetTypeStarterProfile:
                starterProfile = par - 192;
                reply(type, Opcode.opcodeWriteRequest, starterProfile);
                break;
            case packetTypeCityHighwayMode:
                cityHighwayMode = par - 208;
                reply(type, Opcode.opcodeWriteRequest, cityHighwayMode);
                break;
            case packetTypeVolumeSetting:
                volumeMode = par - 221;
                reply(type, Opcode.opcodeWriteRequest, volumeMode);
                break;
            case packetTypeActiveProfiles:
                active[par - 224] ^= 1;
                break;
            case packetTypeProfileTitles:
                String text = new String(payload, StandardCharsets.UTF_8);
                titles = text.endsWith("&#") ? text.substring(0, text.length() - 2) : text;
                break;
            case packetTypeDemoMode:
                demoMode = par;
                break;
            case packetTypeDiag:
                if (opcode == Opcode.opcodeReadRequest && payload.length == 0) {
                    reply(type, Opcode.opcodeWriteRequest, new byte[]{(byte) diagId, (byte) (diagId >> 8)});
                } else if (opcode == Opcode.opcodeReadRequest) {
                    if (codeMatches(payload, diagId, diagCode)) {
                        reply(type, Opcode.opcodeReadRequest, new byte[]{(byte) diagPort, (byte) (diagPort >> 8), (byte) diagVersion});
                    } else {
                        reply(type, Opcode.opcodeNack, new byte[0]);
                    }
                } else if (opcode == Opcode.opcodeWriteRequest) {
                    diagSession = true;
                }
                break;
            case packetTypeFunctionUnlock:
                if (opcode == Opcode.opcodeReadRequest && payload.length == 0) {
                    reply(type, Opcode.opcodeWriteRequest, new byte[]{(byte) unlockId, (byte) (unlockId >> 8)});
                } else if (opcode == Opcode.opcodeReadRequest) {
                    reply(type, codeMatches(payload, unlockId, unlockCode) ? Opcode.opcodeAck : Opcode.opcodeNack, new byte[0]);
                }
                break;
            default:
                break;
        }
    }

    private byte[] pinDetails() {
        return (pin + "," + email + "," + address).getBytes(StandardCharsets.UTF_8);
    }

    private void pairing(Opcode opcode, byte[] payload) {
        if (opcode == Opcode.opcodeAck) {
            reply(PacketType.packetTypePairing, Opcode.opcodeAck, pin == null ? new byte[0] : pinDetails());
        } else if (opcode == Opcode.opcodeWriteRequest) {
            if (payload.length == 0) {
                pin = null;
                email = null;
            } else {
                String text = new String(payload, StandardCharsets.UTF_8);
                pin = text.substring(0, 4);
                email = text.substring(4);
                sendInit();
            }
        } else if (opcode == Opcode.opcodeReadRequest && payload.length == 8) {
            if (pin != null && pin.equals(new String(payload, 0, 4, StandardCharsets.UTF_8))) {
                pairedPhones.add(java.nio.ByteBuffer.wrap(payload, 4, 4).getInt());
                sendInit();
            } else {
                reply(PacketType.packetTypePairing, Opcode.opcodeNack, pinDetails());
            }
        }
    }

    /** Init data as App.applyInitiationData reads it: 12 values, 5 active flags, then strings. */
    void sendInit() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] p = profiles[currentProfile - 1];
        int[] values = {mainSwitch - 240, cityHighwayMode, volumeMode, starterProfile, changingMethod,
                carData ? profileCount : 238, currentProfile, p[0], p[1], p[2], p[3], profileSync};
        for (int v : values) {
            out.write(v);
        }
        for (int flag : active) {
            out.write(flag);
        }
        String strings = methods + "&$" + shortMethods + "&%"
                + (carData ? carName : "") + "&" + carVersion + "&" + firmwareVersion + "&" + hardwareVersion + "&~"
                + titles + "&#" + ecuName + "^";
        byte[] text = strings.getBytes(StandardCharsets.UTF_8);
        out.write(text, 0, text.length);
        knob = p.clone();
        reply(PacketType.packetTypeInit, Opcode.opcodeWriteRequest, out.toByteArray());
    }

    // First generation: the reply still to send and the echo that lets it go on
    private final java.util.ArrayDeque<byte[]> pending = new java.util.ArrayDeque<>();
    private int expectedEcho = -1;

    private void sendBytes(int... bytes) {
        for (int b : bytes) {
            notifyApp(new byte[]{(byte) b});
        }
    }

    /** Sends the next part of a first-generation reply; it waits for the app's echo after it. */
    private void sendNextPart() {
        byte[] part = pending.poll();
        if (part != null) {
            for (int i = 0; i < part.length - 1; i++) {
                sendBytes(part[i] & 0xFF);
            }
            expectedEcho = part[part.length - 1];
        }
    }

    /** Queues a name list as its length, its characters and '&', then 0xEF with the count. */
    private void sendList(int request, String list) {
        String[] names = list.split("&");
        pending.clear();
        for (String name : names) {
            byte[] part = new byte[name.length() + 3];
            part[0] = (byte) name.length();
            System.arraycopy(name.getBytes(StandardCharsets.ISO_8859_1), 0, part, 1, name.length());
            part[name.length() + 1] = '&';
            part[name.length() + 2] = (byte) name.length();
            pending.add(part);
        }
        pending.add(new byte[]{(byte) 0xEF, (byte) names.length});
        sendBytes(request);
        sendNextPart();
    }

    private void firstGenerationByte(int b) {
        if (expectedEcho >= 0 && b == expectedEcho) {
            expectedEcho = -1;
            if (pending.isEmpty()) {
                sendBytes(0xEE);
            } else {
                sendNextPart();
            }
            return;
        }
        int[] p = profiles[currentProfile - 1];
        if (b == 0xA0) {
            initRequests++;
            pending.clear();
            sendBytes(0xA1, 16, mainSwitch - 240, cityHighwayMode, volumeMode, starterProfile, changingMethod,
                    profileCount, currentProfile, p[0], p[1], p[2], p[3], profileSync,
                    active[0], active[1], active[2], active[3], active[4], garbleNextInit ? 0x55 : 0xEF);
            expectedEcho = garbleNextInit ? -1 : 16;
            garbleNextInit = false;
        } else if (b == 0xA3) {
            sendList(0xA3, methods);
        } else if (b == 0xA4) {
            sendList(0xA4, shortMethods);
        } else if (b == 0xA5) {
            sendList(0xA5, titles);
        } else if (b >= 101 && b <= 105) {
            currentProfile = b - 100;
            p = profiles[currentProfile - 1];
            knob = p.clone();
            sendBytes(0xA2, currentProfile, p[0], p[1], p[2], p[3]);
        } else if (b == 153) {
            mainSwitch = mainSwitch == 0xF0 ? 0xF1 : 0xF0;
            sendBytes(mainSwitch);
        } else if (b >= 201 && b <= 204) {
            currentSetting = b - 200;
            sendBytes(b);
        } else if (b == 250) {
            profiles[currentProfile - 1] = knob.clone();
        } else if (b > 112 && b < 118) {
            changingMethod = b;
            sendBytes(b);
        } else if (b > 192 && b < 199) {
            starterProfile = b - 192;
            sendBytes(b);
        } else if (b >= 0xD0 && b < 0xD3) {
            cityHighwayMode = b - 0xD0;
            sendBytes(b);
        } else if (b == 0xDD || b == 0xDE) {
            volumeMode = b - 0xDD;
            sendBytes(b);
        } else if (b >= 224 && b <= 228) {
            active[b - 224] ^= 1;
        } else if (b == 176 || b == 177) {
            settingSwitch = b;
        } else if (b <= 100) {
            knob[currentSetting - 1] = b;
        }
    }

    /** The app sends the shown id, padded to four digits, followed by the six-digit code. */
    private static boolean codeMatches(byte[] payload, int id, String code) {
        String text = new String(payload, StandardCharsets.UTF_8);
        return text.equals(String.format("%04d", id) + code);
    }

    /** The booster's answer to a diagnosis request: the request's service with 0x40 set, then its data. */
    static byte[] diagnosisAnswer(byte[] request) {
        byte[] answer = request.clone();
        answer[0] |= 0x40;
        return answer;
    }

    // Bootloader frames: [size][size bytes]; commands [cmd][~cmd], erase and write as the app sends them
    private void bootloaderFrame(byte[] frame) {
        // an erase that names no pages comes as an empty write
        boolean ok = (frame.length == 0 ? command == 0x43 : frame.length == (frame[0] & 0xFF) + 1) && !nackNextFrame;
        nackNextFrame = false;
        byte[] body = frame.length == 0 ? frame : Arrays.copyOfRange(frame, 1, frame.length);
        if (!ok) {
            nacks++;
            sendBytes(0x1F);
        } else if (expected >= 0 && block.size() < expected) {
            block.write(body, 0, body.length);
        } else if (expected >= 0) {
            byte[] bytes = block.toByteArray();
            int sum = expected - 1;
            for (byte b : bytes) {
                sum ^= b;
            }
            expected = -1;
            command = 0;
            if ((byte) sum == body[0]) {
                for (int i = 0; i < bytes.length; i++) {
                    memory.put(writeAddress + i, bytes[i]);
                }
                if (dropLinkWhileWriting) {
                    // the link is lost in the middle of programming: the booster stays in its bootloader
                    dropLinkWhileWriting = false;
                    halfFlashed = true;
                    dropLink();
                    return;
                }
                sendBytes(0x79);
            } else {
                sendBytes(0x1F);
            }
        } else if (command == 0x31 && writeAddress >= 0 && body.length == 1) {
            expected = (body[0] & 0xFF) + 1;
            block = new ByteArrayOutputStream();
        } else if (command == 0x31 && body.length == 5 && (body[0] ^ body[1] ^ body[2] ^ body[3]) == body[4]) {
            writeAddress = java.nio.ByteBuffer.wrap(body, 0, 4).getInt() & 0xFFFFFFFFL;
            if (writeAddress == CAR_DATA) {
                memory.subMap(CAR_DATA, DIAG_SOFTWARE).clear();
            }
            sendBytes(0x79);
        } else if (command == 0x43) {
            erase(body);
        } else if (body.length == 1 && body[0] == 0x7F) {
            sendBytes(0x79);
        } else if (body.length == 2 && (body[0] ^ body[1]) == (byte) 0xFF && (body[0] == 0x43 || body[0] == 0x31)) {
            command = body[0];
            writeAddress = -1;
            sendBytes(0x79);
        } else {
            sendBytes(0x1F);
        }
    }

    /** Erase: no pages named, all (0xFF 0x00), or a page count, the pages and their XOR. */
    private void erase(byte[] body) {
        command = 0;
        if (body.length == 2 && body[0] == (byte) 0xFF && body[1] == 0) {
            memory.clear();
            erased = true;
        } else if (body.length > 2) {
            int sum = 0;
            for (int i = 0; i < body.length - 1; i++) {
                sum ^= body[i];
            }
            if ((byte) sum != body[body.length - 1] || (body[0] & 0xFF) + 3 != body.length) {
                sendBytes(0x1F);
                return;
            }
            for (int i = 1; i < body.length - 1; i++) {
                long page = FIRMWARE + (body[i] & 0xFF) * 1024L;
                memory.subMap(page, page + 1024).clear();
            }
        }
        sendBytes(0x79);
    }

    /** The text written from an address on, up to the first address not written. */
    private String written(long from) {
        StringBuilder text = new StringBuilder();
        for (long a = from; memory.containsKey(a); a++) {
            text.append((char) (memory.get(a) & 0xFF));
        }
        return text.toString();
    }

    /** Leaving the bootloader the booster restarts, a moment later, with what was written: it drops the link and advertises again. */
    private void restart() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                reboot();
            }
        }, 300);
    }

    private void reboot() {
        String firmware = written(FIRMWARE);
        if (firmware.startsWith("FW ")) {
            firmwareVersion = firmware.substring(3, firmware.indexOf('\n'));
        }
        String diagnosis = written(DIAG_VERSION);
        if (!diagnosis.isEmpty()) {
            diagVersion = diagnosis.charAt(0) - '0';
        }
        String car = written(CAR_DATA);
        if (!car.isEmpty()) {
            String[] fields = car.split(",", -1);
            carName = fields[0];
            carVersion = fields[4] + "&" + fields[5];
            carData = true;
        } else if (erased) {
            carData = false;
        }
        erased = false;
        dropLink();
    }
}
