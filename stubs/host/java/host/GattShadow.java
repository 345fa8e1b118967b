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
 * only the last write, so this hands every written value, descriptor write, MTU request and
 * disconnect on to the engraver stand-in behind that address, and keeps Robolectric's behaviour
 * otherwise.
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

    /**
     * As on Android, a descriptor write on a link that is down, or while an earlier one waits for
     * its answer, fails and calls nothing back; the engraver answers the others later.
     */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        Engraver engraver = Engraver.at(realGatt);
        if (engraver == null) return super.writeDescriptor(descriptor);
        return engraver.onDescriptorWrite(realGatt, descriptor);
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
