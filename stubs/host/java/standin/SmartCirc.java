package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SmartCirc controller, a device: it plugs into Robolectric's Bluetooth shadows,
 * advertises as SmartCirc, offers the UART, OTA and (optionally) BLE power services, and answers
 * from its own state: its version, settings and timers as a settings reply in its firmware's
 * layout, its log entries, OTA acknowledgements and the live packets the run asks for. It keeps
 * what it is sent. Replies are notifications, MTU-sized and delivered through the main looper.
 */
public class SmartCirc {
    /** Settings reply layouts, after the version field and before the timers field. */
    public static final String[] FAN_AND_TEMPERATURES = {"fan", "low", "high", "dormant", "flowDelay", "initialRun", "timersEnabled"};
    public static final String[] FLOW = {"onFan", "offFan", "dormant", "flowDelay", "initialRun", "timersEnabled"};
    public static final String[] AQUASTAT = {"fan", "low", "high", "dormant", "flowDelay", "timersEnabled", "timeOut", "tempIncOff"};

    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID LD = UUID.fromString("8186E470-AD0D-42C2-A92E-8C0C2C6C79E2");
    static final UUID OTA = UUID.fromString("00002523-1212-efde-1523-785feabcd123");
    static final UUID OTA_DATA = UUID.fromString("00002526-1212-efde-1523-785feabcd123");
    static final UUID ERASE_NVM = UUID.fromString("00002524-1212-EFDE-1523-785FEABCD123");
    static final UUID POWER = UUID.fromString("C89A1251-4899-46C0-BC8E-B6785B16AA8A");
    static final UUID ADVERTISING_POWER = UUID.fromString("C89A1252-4899-46C0-BC8E-B6785B16AA8A");
    static final UUID DEFAULT_POWER = UUID.fromString("C89A1253-4899-46C0-BC8E-B6785B16AA8A");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, SmartCirc> inRange = new HashMap<>();

    public final String address = "C0:FF:EE:00:5C:01";
    public final String version;
    private final String[] layout;
    public final Map<String, Integer> settings = new LinkedHashMap<>();
    public final List<String> timers = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    /** Every UART line received, newline stripped. */
    public final List<String> received = new ArrayList<>();
    public final ByteArrayOutputStream otaReceived = new ByteArrayOutputStream();
    public String eraseNvm;
    public int rssi = -60;
    public int maxMtu = 512;
    public boolean powerService = true;
    public boolean ldService = false;
    public byte advertisingPower = 4;
    public byte defaultPower = 0;
    public boolean spoilNextLog;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder uartBuffer = new StringBuilder();
    private BluetoothGatt gatt;
    private int mtu = 23;
    private int otaPackets;

    public SmartCirc(String version, String... layout) {
        this.version = version;
        this.layout = layout;
        factoryDefaults();
    }

    /** The layout its firmware family uses: aquastat for AL, flow for 4.0.1, else fan and temperatures. */
    public static SmartCirc withFirmware(String version) {
        return new SmartCirc(version, version.endsWith("AL") ? AQUASTAT : version.equals("4.0.1") ? FLOW : FAN_AND_TEMPERATURES);
    }

    private void factoryDefaults() {
        int[] defaults = {30, 95, 100, 10, 75, 10, 1, 5, 10, 20, 5, 90};
        String[] names = {"fan", "low", "high", "dormant", "flowDelay", "initialRun", "timersEnabled", "timeOut", "tempIncOff", "onFan", "offFan", "minTemp"};
        for (int i = 0; i < names.length; i++) {
            settings.put(names[i], defaults[i]);
        }
    }

    /** Starts advertising: the phone's next scan sees it. */
    public void comeIntoRange(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("SmartCirc");
        shadowOf(device).setGattConnectionInterceptor(this::connectionRequested);
        inRange.put(address, this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    static SmartCirc at(String address) {
        return inRange.get(address);
    }

    private void connectionRequested(BluetoothGatt gatt) {
        this.gatt = gatt;
        mtu = 23;
        service(UART, characteristic(UART_TX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(UART_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service(OTA, characteristic(OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(ERASE_NVM, BluetoothGattCharacteristic.PROPERTY_WRITE));
        if (powerService) {
            int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            service(POWER, characteristic(ADVERTISING_POWER, readWrite), characteristic(DEFAULT_POWER, readWrite));
        }
        if (ldService) {
            service(LD);
        }
        answer(() -> shadowOf(gatt).notifyConnection(address));
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(gatt).addDiscoverableService(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    int negotiateMtu(int requested) {
        mtu = Math.min(requested, maxMtu);
        return mtu;
    }

    void written(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(UART_TX)) {
            uartBuffer.append(new String(value, StandardCharsets.UTF_8));
            for (int end; (end = uartBuffer.indexOf("\n")) >= 0; uartBuffer.delete(0, end + 1)) {
                String line = uartBuffer.substring(0, end);
                answer(() -> handle(line));
            }
        } else if (uuid.equals(OTA_DATA)) {
            otaReceived.write(value, 0, value.length);
            otaPackets++;
            notify(OTA, OTA_DATA, new byte[]{1, 2, 3, (byte) otaPackets, (byte) (otaPackets >> 8)});
        } else if (uuid.equals(ERASE_NVM)) {
            eraseNvm = new String(value, StandardCharsets.UTF_8);
            otaPackets = 0;
            otaReceived.reset();
        } else if (uuid.equals(ADVERTISING_POWER)) {
            advertisingPower = value[0];
        } else if (uuid.equals(DEFAULT_POWER)) {
            defaultPower = value[0];
        }
    }

    boolean read(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        characteristic.setValue(new byte[]{characteristic.getUuid().equals(ADVERTISING_POWER) ? advertisingPower : defaultPower});
        answer(() -> shadowOf(gatt).readIncomingCharacteristic(characteristic));
        return true;
    }

    private void handle(String line) {
        received.add(line);
        String value = line.substring(1);
        String[] pair = value.split(",");
        switch (line.charAt(0)) {
            case '0':
                factoryDefaults();
                timers.clear();
                log.clear();
                break;
            case '2':
                sendUart(settingsReply());
                break;
            case '3':
                int id = value.charAt(0) - '0';
                if (id < timers.size()) {
                    timers.set(id, value);
                } else {
                    timers.add(value);
                }
                break;
            case '4':
                timers.remove(value.charAt(0) - '0');
                for (int i = 0; i < timers.size(); i++) {
                    timers.set(i, i + timers.get(i).substring(1));
                }
                break;
            case '5':
                if (pair.length == 2) {
                    settings.put("offFan", Integer.parseInt(pair[0]));
                    settings.put("onFan", Integer.parseInt(pair[1]));
                } else {
                    settings.put(Arrays.asList(layout).contains("fan") ? "fan" : "minTemp", Integer.parseInt(value));
                }
                break;
            case '6':
                settings.put("low", Integer.parseInt(pair[0]));
                settings.put("high", Integer.parseInt(pair[1]));
                break;
            case '7': settings.put("dormant", Integer.parseInt(value)); break;
            case '8': settings.put("flowDelay", Integer.parseInt(value)); break;
            case '9': settings.put("initialRun", Integer.parseInt(value)); break;
            case 'a':
                List<String> entries = new ArrayList<>(log);
                if (spoilNextLog && !entries.isEmpty()) {
                    entries.set(0, entries.get(0).substring(2));
                    spoilNextLog = false;
                }
                sendUart("L," + String.join(",", entries));
                break;
            case 'b': settings.put("timersEnabled", Integer.parseInt(value)); break;
            case 'c': settings.put("timeOut", Integer.parseInt(value)); break;
            case 'd': settings.put("tempIncOff", Integer.parseInt(value)); break;
            default:
                break;
        }
    }

    /** The settings reply: version, the layout's settings, then the timer records run together. */
    private String settingsReply() {
        StringBuilder reply = new StringBuilder(version);
        for (String name : layout) {
            reply.append(',').append(settings.get(name));
        }
        return reply.append(',').append(String.join("", timers)).toString();
    }

    /** Sends a live data packet such as "D,68.5,120,3.2,1,0". */
    public void sendLive(String packet) {
        sendUart(packet);
    }

    public void abortOta() {
        notify(OTA, OTA_DATA, new byte[]{3, 3, 3});
    }

    private void sendUart(String message) {
        byte[] bytes = ("*" + message + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += mtu - 3) {
            notify(UART, UART_RX, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + mtu - 3)));
        }
    }

    /** A device answers over the air after a connection interval, through the main looper. */
    private void answer(Runnable answer) {
        mainHandler.postDelayed(answer, 30);
    }

    /**
     * The notification goes out whether or not the client has written the notification descriptor.
     * A real BLE peripheral notifies only after the client has enabled notifications in that
     * descriptor.
     */
    private void notify(UUID service, UUID uuid, byte[] value) {
        BluetoothGatt connection = gatt;
        answer(() -> {
            BluetoothGattService gattService = connection.getService(service);
            if (shadowOf(connection).isConnected() && gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuid);
                characteristic.setValue(value);
                shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, characteristic, value);
            }
        });
    }
}
