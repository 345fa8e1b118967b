/*
 * Each instance registers itself by address in a static map, and GattShadow looks it up there to
 * route writes, descriptor writes, MTU requests and disconnects to it. Frames are answered by
 * their category and id bytes from little-endian settings, layer and flash buffers.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalmeno.tools.CRC32_Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the laser engraver, a BLE device this machine lacks. It plays the device over
 * Robolectric's Bluetooth shadows: it advertises to running scans, accepts connectGatt with one
 * service (write characteristic FFE9, notify characteristic FFEA with its client-config
 * descriptor, and if set a read-only user description before it), takes one descriptor write at a
 * time and notifies only once its client config is enabled, sees every byte the app writes (through GattShadow), puts the writes together into
 * frames by their length byte, and answers from its own state, split to the negotiated MTU.
 * Every call back into the app is posted to the main looper, as a radio would deliver it.
 */
public class Engraver {
    public static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY = UUID.fromString("0000FFEA-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805F9B34FB");
    static final byte IDLE = 0, PAUSED = 1, WORKING = 17;
    static final byte HOMING_FLAGS = 2 | 4 | 8;

    private static final Map<String, Engraver> byAddress = new HashMap<>();

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler radio = new Handler(Looper.getMainLooper());

    // What a run or a test may set.
    public boolean inRange = true;
    public boolean answerHandshake = true;
    public boolean answerErase = true;
    public byte eraseResult = 0;
    public int maxMtu = 247;
    public byte model = 0x30, ctrlVer = 2;
    public float workWidth = 60, workHeight = 45;
    public byte blockState, workState, externState;
    public float x, y;
    public byte laserType = 1, temperature = 36, temperatureTenths = 5;
    public int progressStep = 5;
    public boolean homingFails;
    public boolean userDescription;

    // What it has seen and holds.
    public final List<byte[]> frames = new ArrayList<>();
    public int connections, handshakes;
    public int previewMode;
    final byte[] settings = new byte[51];
    final byte[] layer0 = new byte[73];
    boolean hasLayer0 = true;
    public short taskId;
    byte layerCount = 1, progress;
    long workMillis, lastTick;
    byte[] flash = new byte[0];
    public int flashExpected, flashReceived;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private int mtu = 23;
    private boolean descriptorPending, notifying;
    private final ArrayList<Integer> received = new ArrayList<>();

    /** A device in range under this name and address, advertising every 200 ms. */
    public Engraver(BluetoothAdapter adapter, String name, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        byAddress.put(address, this);
        le(settings).put(7, (byte) 5).putFloat(8, 0.1f).putFloat(12, 3000).putFloat(16, 3000)
                .putFloat(20, 1000).putFloat(24, 1000).putFloat(28, workWidth).putFloat(32, workHeight)
                .putFloat(36, 0).putFloat(40, workHeight);
        le(layer0).put(9, (byte) 'P').put(10, (byte) 1).putFloat(24, 20).putFloat(28, 100)
                .putFloat(32, 50).putFloat(36, 100).putFloat(40, 0.075f);
        radio.postDelayed(this::advertise, 200);
    }

    static Engraver at(BluetoothGatt gatt) {
        return byAddress.get(gatt.getDevice().getAddress());
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public byte senseLevel() {
        return settings[7];
    }

    public float weakLevel() {
        return le(settings).getFloat(8);
    }

    public void setSettings(byte senseLevel, float weakLevel, float parkX, float parkY, float maxRateY) {
        le(settings).put(7, senseLevel).putFloat(8, weakLevel).putFloat(16, maxRateY)
                .putFloat(36, parkX).putFloat(40, parkY);
    }

    public float layer0Feed() {
        return le(layer0).getFloat(24);
    }

    public float layer0Pwm() {
        return le(layer0).getFloat(32);
    }

    public void setHasLayer0(boolean has) {
        hasLayer0 = has;
    }

    public byte progress() {
        return progress;
    }

    /** Frames seen whose bytes 3 and 4 are these, in order. */
    public List<byte[]> framesOf(int category, int id) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] f : frames) if ((f[3] & 0xFF) == category && f[4] == id) list.add(f);
        return list;
    }

    /** The link drops, as when the engraver is switched off or goes out of range. */
    public void dropLink() {
        inRange = false;
        BluetoothGatt lost = gatt;
        gatt = null;
        if (lost != null) radio.post(() -> shadowOf(lost).getGattCallback()
                .onConnectionStateChange(lost, 8 /* GATT_CONN_TIMEOUT */, BluetoothProfile.STATE_DISCONNECTED));
    }

    private void advertise() {
        if (inRange) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                // Every result here carries a fixed RSSI of -60 and no scan record, whereas
                // Android reports the measured signal strength and the advertised data with each
                // result.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
            }
        }
        radio.postDelayed(this::advertise, 200);
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        if (!inRange) return;
        radio.post(() -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            if (userDescription) notifyChar.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION,
                    BluetoothGattDescriptor.PERMISSION_READ));
            notifyChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyChar);
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(notifyChar);
            gatt = newGatt;
            mtu = 23;
            descriptorPending = notifying = false;
            received.clear();
            connections++;
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
    }

    int onMtuRequest(BluetoothGatt from, int requested) {
        int granted = Math.min(requested, maxMtu);
        if (from == gatt) mtu = granted;
        return granted;
    }

    /** Takes a write while no other waits for its answer; a read-only descriptor refuses it. */
    boolean onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor) {
        if (from != gatt || descriptorPending) return false;
        descriptorPending = true;
        byte[] value = descriptor.getValue().clone();
        radio.post(() -> {
            if (from != gatt) return;
            descriptorPending = false;
            boolean writable = (descriptor.getPermissions() & BluetoothGattDescriptor.PERMISSION_WRITE) != 0;
            if (writable && descriptor.getUuid().equals(CLIENT_CONFIG)) {
                notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            shadowOf(from).getGattCallback().onDescriptorWrite(from, descriptor,
                    writable ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        });
        return true;
    }

    void onDisconnect(BluetoothGatt from) {
        if (from == gatt) gatt = null;
    }

    /** Bytes the app wrote; they make frames by the length byte after FF AA (FF AB adds 256). */
    void onWrite(BluetoothGatt from, byte[] bytes) {
        if (from != gatt || bytes == null) return;
        for (byte b : bytes) received.add(b & 0xFF);
        while (!received.isEmpty()) {
            if (received.get(0) != 0xFF) {
                received.remove(0);
                continue;
            }
            if (received.size() < 3) return;
            int marker = received.get(1);
            if (marker != 0xAA && marker != 0xAB) {
                received.remove(0);
                continue;
            }
            int length = 256 * (marker - 0xAA) + received.get(2);
            if (length < 8) {
                received.remove(0);
                continue;
            }
            if (received.size() < length) return;
            byte[] frame = new byte[length];
            for (int i = 0; i < length; i++) frame[i] = (byte) (int) received.remove(0);
            frames.add(frame);
            handle(frame);
        }
    }

    private void handle(byte[] f) {
        int category = f[3] & 0xFF, id = f[4];
        if (category == 0x01 && id == 0x01) {
            if (answerHandshake) {
                handshakes++;
                send(new byte[]{(byte) 0xFF, (byte) 0xAA, 8, 0x01, 0x01, model, ctrlVer, 0x55});
            }
        } else if (category == 0x50 && id == 0x01) {
            read(f[5]);
        } else if (category == 0x60) {
            control(id, f);
        } else if (category == 0x70 && id == 0x01) {
            flashExpected = le(f).getInt(12);
            flash = new byte[Math.max(flashExpected, 0)];
            flashReceived = 0;
            if (answerErase) send(new byte[]{(byte) 0xFF, (byte) 0xAA, 7, 0x70, 0x01, eraseResult, 0x55});
        } else if (category == 0x70 && id == 0x03) {
            writeFlash(f);
        }
    }

    private void control(int id, byte[] f) {
        if (id == 1) {
            if (f[5] == 0 && workState == WORKING) workState = PAUSED;
            else if (f[5] == 1 && workState == PAUSED) {
                workState = WORKING;
                lastTick = SystemClock.uptimeMillis();
            } else if (f[5] == 1 && workState == IDLE && flashExpected > 0 && flashReceived >= flashExpected) startJob();
            else if (f[5] == 2) workState = IDLE;
            else if (f[5] == 3) blockState &= ~1;
        } else if (id == 2) {
            System.arraycopy(f, 7, settings, 7, 43);
        } else if (id == 3 && f[5] == 0) {
            System.arraycopy(f, 8, layer0, 8, 64);
            hasLayer0 = true;
        } else if (id == 4) {
            previewMode = f[6];
            if (previewMode == 1) {
                x = le(f).getFloat(8);
                y = le(f).getFloat(12);
            }
        } else if (id == 5) {
            blockState &= ~HOMING_FLAGS;
            if (homingFails) {
                blockState |= 8;
            } else {
                x = 0;
                y = 0;
            }
        }
    }

    /** A flash block: FF AB|AA len 70 03 . . . offset size payload 0 0 0 0 crc, checked by its CRC byte. */
    private void writeFlash(byte[] f) {
        if ((CRC32_Helper.CRC32(f, 1, f.length - 2) & 0xFF) != (f[f.length - 1] & 0xFF)) return;
        ByteBuffer b = le(f);
        int offset = b.getInt(8), size = b.getInt(12);
        if (offset < 0 || size < 0 || offset + size > flash.length || 16 + size > f.length) return;
        System.arraycopy(f, 16, flash, offset, size);
        flashReceived += size;
        if (flashReceived >= flashExpected && flashExpected > 0) startJob();
    }

    private void startJob() {
        ByteBuffer h = le(flash);
        taskId = h.getShort(0);
        layerCount = flash[3];
        System.arraycopy(flash, 64, layer0, 8, 12);
        le(layer0).putFloat(24, h.getFloat(64 + 16)).putFloat(28, h.getFloat(64 + 20))
                .putFloat(32, h.getFloat(64 + 24)).putFloat(36, h.getFloat(64 + 28))
                .putFloat(40, h.getFloat(64 + 32)).putShort(52, h.getShort(64 + 44))
                .putFloat(56, h.getFloat(64 + 48)).putFloat(60, h.getFloat(64 + 52))
                .putFloat(64, h.getFloat(64 + 56)).putFloat(68, h.getFloat(64 + 60));
        hasLayer0 = true;
        progress = 0;
        workMillis = 0;
        lastTick = SystemClock.uptimeMillis();
        externState = 0;
        workState = WORKING;
    }

    /** Each read moves a running job on: progress by progressStep, time by the clock. */
    private void tick() {
        long now = SystemClock.uptimeMillis();
        if (workState == WORKING) {
            workMillis += now - lastTick;
            progress = (byte) Math.min(100, progress + progressStep);
            if (progress >= 100) {
                workState = IDLE;
                externState = 1;
            }
        }
        lastTick = now;
    }

    private void read(byte mask) {
        tick();
        if ((mask & 0x01) != 0) {
            ByteBuffer b = reply(27, 0x01);
            b.put(9, (byte) 1).put(10, (byte) 0).put(11, (byte) 3).putFloat(12, workWidth).putFloat(16, workHeight)
                    .putInt(20, 4 * 1024 * 1024).put(24, (byte) 8).put(25, (byte) 1);
            send(b.array());
        }
        if ((mask & 0x02) != 0) {
            ByteBuffer b = reply(21, 0x02);
            b.put(8, blockState).put(9, workState).put(10, externState).putFloat(12, x).putFloat(16, y);
            send(b.array());
        }
        if ((mask & 0x04) != 0) {
            ByteBuffer b = reply(21, 0x04);
            b.put(7, workState).putShort(8, taskId).put(10, progress >= 100 ? layerCount : 0)
                    .put(11, layerCount).put(13, (byte) 1).put(14, progress).put(15, progress)
                    .putInt(16, (int) (workMillis / 1000));
            send(b.array());
        }
        if ((mask & 0x08) != 0) {
            ByteBuffer b = reply(41, 0x08);
            ByteBuffer h = le(flash.length >= 64 ? flash : new byte[64]);
            b.put(6, (byte) 0xFF).putShort(8, taskId).put(10, (byte) 1).put(11, layerCount)
                    .putInt(12, h.getInt(4)).putInt(16, h.getInt(8)).putFloat(24, h.getFloat(16))
                    .putFloat(28, h.getFloat(20)).putFloat(32, h.getFloat(24)).putFloat(36, h.getFloat(28));
            send(b.array());
            if (hasLayer0) {
                ByteBuffer l = reply(73, 0x08);
                System.arraycopy(layer0, 8, l.array(), 8, 64);
                l.put(6, (byte) 0);
                send(l.array());
            }
        }
        if ((mask & 0x10) != 0) {
            ByteBuffer b = reply(51, 0x10);
            System.arraycopy(settings, 7, b.array(), 7, 43);
            send(b.array());
        }
        if ((mask & 0x20) != 0) {
            ByteBuffer b = reply(11, 0x20);
            b.put(7, laserType).put(8, temperature).put(9, temperatureTenths);
            send(b.array());
        }
    }

    private static ByteBuffer reply(int length, int area) {
        ByteBuffer b = le(new byte[length]);
        b.put(0, (byte) 0xFF).put(1, (byte) 0xAA).put(2, (byte) length).put(3, (byte) 0x50).put(4, (byte) 0x01)
                .put(5, (byte) area).put(length - 1, (byte) 0x55);
        return b;
    }

    /** Notifications carry at most MTU - 3 bytes; longer replies go out in several. */
    private void send(byte[] reply) {
        BluetoothGatt to = gatt;
        BluetoothGattCharacteristic characteristic = notifyChar;
        if (to == null) return;
        if (!notifying) return;
        for (int start = 0; start < reply.length; start += mtu - 3) {
            byte[] piece = Arrays.copyOfRange(reply, start, Math.min(reply.length, start + mtu - 3));
            radio.post(() -> {
                if (to != gatt) return;
                characteristic.setValue(piece);
                shadowOf(to).getGattCallback().onCharacteristicChanged(to, characteristic, piece);
            });
        }
    }

    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
