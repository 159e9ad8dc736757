// Part of the booster stand-in (a device): the phone's GATT link to it. Writes go to the booster;
// reads of the info characteristic and of the RSSI are answered by it, posted to the main looper.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class BoosterGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (Booster.current != null) {
            Booster.current.received(characteristic.getUuid(), characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    readIncomingCharacteristic(characteristic);
                }
            }
        });
        // Always true here, even when the characteristic lacks the read property or the link is
        // down, in which case no answer is posted; Android returns false for a characteristic
        // without the read property.
        return true;
    }

    @Implementation
    protected boolean readRemoteRssi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isConnected() && Booster.current != null) {
                    getGattCallback().onReadRemoteRssi(gatt, Booster.current.rssi, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (Booster.current != null) {
            Booster.current.linkClosed(gatt);
        }
    }
}
