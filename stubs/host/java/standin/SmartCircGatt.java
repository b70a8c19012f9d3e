package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the SmartCirc stand-in: Robolectric's GATT client shadow, with the writes, reads and
 * MTU request handed to the SmartCirc in range at the client's address.
 */
@Implements(BluetoothGatt.class)
public class SmartCircGatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        if (written) {
            device().written(characteristic);
        }
        return written;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device().read(characteristic);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return super.requestMtu(device().negotiateMtu(mtu));
    }

    private SmartCirc device() {
        return SmartCirc.at(gatt.getDevice().getAddress());
    }
}
