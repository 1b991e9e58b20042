// Stand-in for a gate control unit and its Bluetooth LE module (a device, not rebuilt): it
// advertises through Robolectric's Bluetooth shadows, accepts the app's GATT connection, exposes
// the serial service and answers each command from its own state.
//
// Reply format (the app follows it): every command and every reply is one ASCII line ended by
// "\r"; numbers are hexadecimal (Constant.HEXADECIMAL_REGEX).
//   P<pin>          module password       -> OK | ERR (wrong pin: every other command is refused)
//   $V              module firmware       -> <version>, e.g. 1.2
//   *F              control-unit code     -> <code>, e.g. 0A01 (its default parameter file)
//   ?v              name and firmware     -> <name>,<version>, e.g. ALFA,1.04
//   *N              serial number         -> <hex>
//   *C              total cycles          -> <hex> | ERR (a unit that counts none)
//   ?V00            number of events      -> <hex>
//   ?Vx<ii>         event ii (from 01)    -> <code>,<gate state> | ERR
//   ?P<ii>          parameter ii          -> <hex value> | ERR
//   !P<ii><vv>      write parameter ii    -> OK | ERR
//   ?x              gate position         -> <hex percentage>; the gate moves 10 % a reading
//   *1 *2 *6 *7     start, partial start, open, close -> OK
//   @N<name>        rename the module     -> OK
//   C<pin>          new module password   -> OK
//   ^               enter the bootloader  -> OK
//   *A              bootloader pages      -> <hex>            (in the bootloader only)
//   S<record>       one S19 record        -> OK | ERR (bad checksum, or not in the bootloader)
//   R               reset                 -> OK; a complete image (S0 ... S9) becomes the firmware,
//                                            its version is the text after the S0 header's space
// Anything else -> ERR.
package v2.app.v2apptool;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ControlUnitStandIn {

    final String address;
    String moduleName, modulePin = "ABCDEF", moduleVersion = "1.2";
    final String code, name;
    String version;
    long serialNumber;
    Long cycles;
    final Map<Integer, Integer> parameters = new LinkedHashMap<>();
    final List<String> events = new ArrayList<>();
    int gatePosition, gateTarget;
    final List<String> received = new ArrayList<>();
    boolean loggedIn, bootloader;
    BluetoothGatt gatt;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ControlUnitStandIn(String address, String moduleName, String code, String name, String version) {
        this.address = address;
        this.moduleName = moduleName;
        this.code = code;
        this.name = name;
        this.version = version;
    }

    /** The two units of the start and the tests; they differ in name, address and data. */
    public static ControlUnitStandIn alfa() {
        ControlUnitStandIn unit = new ControlUnitStandIn("8C:14:7D:80:00:01", "CANCELLO1", "0A01", "ALFA", "1.04");
        unit.serialNumber = 0x1A2B3C;
        unit.cycles = 1234L;
        int[][] values = {{4, 2}, {5, 1}, {6, 0}, {12, 0}, {183, 6}, {184, 0}};
        for (int[] v : values)
            unit.parameters.put(v[0], v[1]);
        unit.events.add("01,2");
        unit.events.add("02,3");
        unit.events.add("03,1");
        return unit;
    }

    public static ControlUnitStandIn beta() {
        ControlUnitStandIn unit = new ControlUnitStandIn("8C:14:7D:80:00:02", "GARAGE2", "0B02", "BETA", "2.01");
        unit.serialNumber = 0x99;
        int[][] values = {{4, 3}, {5, 0}, {6, 1}, {183, 1}, {184, 16}};
        for (int[] v : values)
            unit.parameters.put(v[0], v[1]);
        return unit;
    }

    /** Advertises the unit: the app's next scan finds it, and its connection reaches it. */
    public ControlUnitStandIn putInRange(Context context) {
        BluetoothDevice device = advertise(context, address, moduleName);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** Any device in range, that only advertises. */
    public static BluetoothDevice advertise(Context context, String address, String name) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        return device;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        loggedIn = false;
        BluetoothGattService service = new BluetoothGattService(BtSmartService.BtSmartUuid.SERIAL_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BtSmartService.BtSmartUuid.SERIAL_DATA_TRANSFER.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(BtSmartService.BtSmartUuid.CLIENT_CHARACTERISTIC_CONFIG.getUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(serial);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The unit sees what the app writes, and answers with a notification
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String command = new String(c.getValue());
                app.onCharacteristicWrite(g, c, status);
                byte[] reply = (answer(command.endsWith("\r") ? command.substring(0, command.length() - 1) : command) + "\r").getBytes();
                handler.post(() -> {
                    c.setValue(reply);
                    app.onCharacteristicChanged(g, c, reply);
                });
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** The reply to one command, from the unit's state. */
    String answer(String command) {
        if (command.startsWith(Constant.COMMAND_MODULE_PASSWORD)) {
            loggedIn = command.substring(1).equals(modulePin);
            return loggedIn ? "OK" : "ERR";
        }
        if (!loggedIn)
            return "ERR";
        if (command.startsWith("S"))
            return record(command);
        switch (command) {
            case "$V": return moduleVersion;
            case "*F": return code;
            case "?v": return name + "," + version;
            case "*N": return Long.toHexString(serialNumber).toUpperCase(Locale.ROOT);
            case "*C": return cycles == null ? "ERR" : Long.toHexString(cycles).toUpperCase(Locale.ROOT);
            case "?V00": return hex(events.size());
            case "?x":
                gatePosition += Integer.signum(gateTarget - gatePosition) * Math.min(10, Math.abs(gateTarget - gatePosition));
                return hex(gatePosition);
            case "*1": gateTarget = gateTarget == 100 ? 0 : 100; return "OK";
            case "*2": gateTarget = 30; return "OK";
            case "*6": gateTarget = 100; return "OK";
            case "*7": gateTarget = 0; return "OK";
            case "^": bootloader = true; received.clear(); return "OK";
            case "*A": return bootloader ? hex(4) : "ERR";
            case "R": return reset();
        }
        if (command.startsWith("?Vx")) {
            int index = Integer.parseInt(command.substring(3), 16);
            return index >= 1 && index <= events.size() ? events.get(index - 1) : "ERR";
        }
        if (command.startsWith("?P")) {
            Integer value = parameters.get(Integer.parseInt(command.substring(2), 16));
            return value == null ? "ERR" : hex(value);
        }
        if (command.startsWith("!P") && command.length() == 6) {
            int index = Integer.parseInt(command.substring(2, 4), 16);
            if (!parameters.containsKey(index))
                return "ERR";
            parameters.put(index, Integer.parseInt(command.substring(4), 16));
            return "OK";
        }
        if (command.startsWith("@N")) {
            moduleName = command.substring(2);
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(moduleName);
            return "OK";
        }
        if (command.startsWith(Constant.COMMAND_CHANGE_MODULE_PASSWORD)) {
            modulePin = command.substring(1);
            return "OK";
        }
        return "ERR";
    }

    private static String hex(int value) {
        return String.format(Locale.ROOT, "%02X", value);
    }

    // An S19 record: S<type><count><address+data><checksum>, the checksum being the one's
    // complement of the byte sum of count, address and data
    private String record(String line) {
        if (!bootloader || line.length() < 4 || line.length() % 2 != 0)
            return "ERR";
        int sum = 0;
        for (int i = 2; i < line.length() - 2; i += 2)
            sum += Integer.parseInt(line.substring(i, i + 2), 16);
        int count = Integer.parseInt(line.substring(2, 4), 16);
        if (count * 2 + 4 != line.length() || ((~sum) & 0xFF) != Integer.parseInt(line.substring(line.length() - 2), 16))
            return "ERR";
        received.add(line);
        return "OK";
    }

    private String reset() {
        if (bootloader && received.size() > 1 && received.get(0).startsWith("S0") && received.get(received.size() - 1).startsWith("S9")) {
            String header = received.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 8; i < header.length() - 2; i += 2)
                text.append((char) Integer.parseInt(header.substring(i, i + 2), 16));
            version = text.substring(text.indexOf(" ") + 1);
        }
        bootloader = false;
        received.clear();
        return "OK";
    }
}
