package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Host part (Robolectric), registered in robolectric.properties: Robolectric's BluetoothGatt keeps
 * only the last write, so this hands every written value, MTU request and disconnect on to the
 * engraver stand-in behind that address, refuses descriptor writes on a link that is down, and
 * keeps Robolectric's behaviour otherwise.
 */
@Implements(BluetoothGatt.class)
public class GattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        boolean written = super.writeCharacteristic(characteristic);
        Engraver engraver = Engraver.at(realGatt);
        if (written && engraver != null) engraver.onWrite(realGatt, value);
        return written;
    }

    /** As on Android, a descriptor write on a link that is down fails and calls nothing back. */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        Engraver engraver = Engraver.at(realGatt);
        if (engraver != null && !engraver.isConnectedTo(realGatt)) return false;
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        Engraver engraver = Engraver.at(realGatt);
        if (getGattCallback() == null || engraver == null) return super.requestMtu(mtu);
        getGattCallback().onMtuChanged(realGatt, engraver.onMtuRequest(realGatt, mtu), BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        Engraver engraver = Engraver.at(realGatt);
        if (engraver != null) engraver.onDisconnect(realGatt);
        super.disconnect();
    }
}
