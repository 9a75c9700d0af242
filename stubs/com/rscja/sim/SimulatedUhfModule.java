package com.rscja.sim;

import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.deviceapi.CommandBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UHF reader module, which can't be had here. It holds the tags a caller gives
 * it and the settings it is sent, answers CommandBuilder's frames from that memory, and reports
 * its tags as 0x83 frames while an inventory runs. Read-only values (version, temperature,
 * battery...) are what the caller gave with setInfo. The transport stand-ins (TCP, serial, USB,
 * BLE) hand it the bytes they receive and give it a Link for what it sends back.
 */
public class SimulatedUhfModule {

    /** Where the module's frames go. */
    public interface Link {
        void write(byte[] frame);
    }

    private final List<SimulatedTag> tags = new CopyOnWriteArrayList<>();
    private final int antennaCount;
    private final Map<String, byte[]> info = new HashMap<>();
    private final Map<String, byte[]> params = new HashMap<>();
    private final Map<Integer, byte[]> settings = new LinkedHashMap<>();
    private final List<String> wifiScanLines = new CopyOnWriteArrayList<>();
    private final Queue<byte[]> barcodes = new ConcurrentLinkedQueue<>();
    private final List<byte[]> actions = new CopyOnWriteArrayList<>();
    private final List<SimulatedTag> flash = new CopyOnWriteArrayList<>();
    private int flashReadIndex = 0;
    private int flashNew = 0;
    /** Upgrade targets: 0 the UHF module, 1 the UHF service, 2 the STM32 controller. */
    private final boolean[] bootMode = new boolean[3];
    private final boolean[] updating = new boolean[3];
    private final ByteArrayOutputStream[] images = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    private final byte[][] firmware = new byte[3][];
    private final Map<Integer, Integer> outputs = new HashMap<>();
    private int inputs = 0;
    private volatile Link link = null;
    private volatile Thread inventoryThread = null;
    private volatile byte[] inventoryOption = new byte[2];
    /** Off: inventory tags wait in a buffer that read requests (0xE0) empty, as on a BLE reader. */
    private volatile boolean pushTags = true;
    private final List<SimulatedTag> tagBuffer = new CopyOnWriteArrayList<>();
    private volatile boolean temperatureInventory = false;
    /** Off: requests are dropped unanswered, as by a reader that stopped. */
    public volatile boolean answering = true;

    private final DataHandleBase parser = new DataHandleBase() {
        @Override
        public void onCmdParsed(CmdInfo cmdInfo) {
            if (answering) {
                process(cmdInfo.cmd, cmdInfo.data);
            }
        }

        @Override
        public boolean acceptCmd(CmdInfo cmdInfo) {
            return false;
        }
    };

    public SimulatedUhfModule(int antennaCount) {
        this.antennaCount = antennaCount;
    }

    public SimulatedUhfModule() {
        this(1);
    }

    public SimulatedUhfModule addTag(SimulatedTag tag) {
        tags.add(tag);
        return this;
    }

    public List<SimulatedTag> getTags() {
        return tags;
    }

    public SimulatedTag findTag(String epc) {
        for (SimulatedTag tag : tags) {
            if (tag.getEpc().equals(epc)) {
                return tag;
            }
        }
        return null;
    }

    /** A read-only value the reader reports, such as PARAM_VERSION. */
    public SimulatedUhfModule setInfo(int paramId, byte[] value) {
        info.put(key(new byte[]{(byte) paramId}), value);
        return this;
    }

    public SimulatedUhfModule setInfo(int paramId, String value) {
        return setInfo(paramId, value.getBytes());
    }

    public SimulatedUhfModule setInfo(int paramId, int value) {
        return setInfo(paramId, CommandBuilder.intToBytes(value, 4));
    }

    /** A parameter as it was last sent, or given, or null. */
    public byte[] getParam(byte[] id) {
        byte[] value = params.get(key(id));
        return value != null ? value : info.get(key(id));
    }

    public boolean isInBootMode(int target) {
        return bootMode[target];
    }

    /** Each tag it hears, as one 0x83 frame per datagram, to a UDP port of this machine. */
    public void sendTagsByUdp(String loopbackAddress, int port) throws java.io.IOException {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            for (SimulatedTag tag : visibleTags()) {
                byte[] frame = CommandBuilder.buildFrame(0x83, record(tag, new byte[2], true));
                socket.send(new java.net.DatagramPacket(frame, frame.length, java.net.InetAddress.getByName(loopbackAddress), port));
            }
        }
    }

    public int getIntParam(int id) {
        byte[] value = getParam(new byte[]{(byte) id});
        return value == null ? -1 : CommandBuilder.bytesToInt(value);
    }

    /** Type-length-value settings as sent with CommandBuilder.buildSet / buildCommand. */
    public Map<Integer, byte[]> getSettings() {
        return settings;
    }

    public void addWifiNetwork(String ssid, String security, int rssi, String bssid, int channel) {
        wifiScanLines.add("+QWSCAN: \"" + ssid + "\",\"" + security + "\"," + rssi + ",\"" + bssid + "\"," + channel);
    }

    /** A barcode for the scan engine to read next, with its symbology's SSI ID. */
    public void addBarcode(byte[] barcode, int ssiId) {
        barcodes.add(CommandBuilder.concat(new byte[]{(byte) ssiId}, barcode));
    }

    /** Actions (code and arguments) the reader was told to do, such as a beep. */
    public List<byte[]> getActions() {
        return actions;
    }

    /** The image of the last finished upgrade of a target, or null. */
    public byte[] getFirmware(int target) {
        return firmware[target];
    }

    public void setInput(int input, int level) {
        inputs = level == 1 ? inputs | (1 << input) : inputs & ~(1 << input);
    }

    public Integer getOutput(int subCode) {
        return outputs.get(subCode);
    }

    /** A BLE reader keeps its tags for read requests instead of pushing them. */
    public void setPushTags(boolean pushTags) {
        this.pushTags = pushTags;
    }

    public void pressKey(int keyCode) {
        emit(0xE6, new byte[]{(byte) keyCode});
    }

    public void setLink(Link link) {
        this.link = link;
    }

    /** Bytes from the host, in any chunks. */
    public void receive(byte[] data) {
        synchronized (parser) {
            parser.feed(data);
        }
    }

    private void emit(int cmd, byte[] data) {
        Link l = link;
        if (l != null) {
            l.write(CommandBuilder.buildFrame(cmd, data));
        }
    }

    private void reply(int cmd, int status, byte[] data) {
        emit(cmd + 1, CommandBuilder.concat(new byte[]{(byte) status}, data));
    }

    private static String key(byte[] id) {
        return com.rscja.utility.StringUtility.bytes2HexString(id);
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    void process(int cmd, byte[] data) {
        switch (cmd) {
            case CommandBuilder.CMD_INVENTORY_SINGLE: {
                List<SimulatedTag> seen = visibleTags();
                if (seen.isEmpty()) {
                    reply(cmd, UhfBase.ErrorCode.ERROR_NO_TAG, null);
                } else {
                    reply(cmd, 0, record(seen.get(0), data.length >= 2 ? data : new byte[2], true));
                }
                break;
            }
            case CommandBuilder.CMD_START_INVENTORY:
            case CommandBuilder.CMD_START_TEMPERATURE_INVENTORY:
                temperatureInventory = cmd == CommandBuilder.CMD_START_TEMPERATURE_INVENTORY;
                startInventory(data.length >= 2 && !temperatureInventory ? Arrays.copyOf(data, 2) : new byte[2]);
                break;
            case CommandBuilder.CMD_READ_TAG:
                emit(cmd + 1, bufferedTags(data));
                break;
            case CommandBuilder.CMD_TEMPERATURE_TAG:
                temperatureTag(data);
                break;
            case CommandBuilder.CMD_STOP_INVENTORY:
                inventoryThread = null;
                reply(cmd, 0, null);
                break;
            case CommandBuilder.CMD_HEARTBEAT:
                reply(cmd, 0, null);
                break;
            case CommandBuilder.CMD_SET_PARAM: {
                int idLen = data[0] & 0xFF;
                params.put(key(Arrays.copyOfRange(data, 1, 1 + idLen)), Arrays.copyOfRange(data, 1 + idLen, data.length));
                reply(cmd, 0, null);
                break;
            }
            case CommandBuilder.CMD_GET_PARAM: {
                byte[] value = getParamValue(Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xFF)));
                reply(cmd, value == null ? UhfBase.ErrorCode.ERROR_OPERATION_FAILED : 0, value);
                break;
            }
            case CommandBuilder.CMD_ACTION:
                actions.add(data);
                if (data[0] == CommandBuilder.ACTION_FACTORY_RESET) {
                    params.clear();
                }
                reply(cmd, 0, null);
                break;
            case CommandBuilder.CMD_READ_DATA:
            case CommandBuilder.CMD_WRITE_DATA:
            case CommandBuilder.CMD_BLOCK_WRITE:
            case CommandBuilder.CMD_ERASE:
            case CommandBuilder.CMD_LOCK:
            case CommandBuilder.CMD_KILL:
            case CommandBuilder.CMD_BLOCK_PERMALOCK:
                tagAccess(cmd, data);
                break;
            case CommandBuilder.CMD_JUMP_BOOT:
            case CommandBuilder.CMD_START_UPDATE:
            case CommandBuilder.CMD_UPDATING:
            case CommandBuilder.CMD_STOP_UPDATE:
                upgrade(cmd, data[0], Arrays.copyOfRange(data, 1, data.length));
                break;
            case CommandBuilder.CMD_FLASH_TAGS:
                reply(cmd, 0, flashPage());
                break;
            case CommandBuilder.CMD_FLASH_COUNT:
                reply(cmd, 0, CommandBuilder.concat(CommandBuilder.intToBytes(flash.size(), 4), CommandBuilder.intToBytes(flashNew, 4)));
                break;
            case CommandBuilder.CMD_FLASH_DELETE:
                flash.clear();
                flashNew = 0;
                flashReadIndex = 0;
                reply(cmd, 0, null);
                break;
            case CommandBuilder.CMD_BARCODE: {
                byte[] barcode = data.length > 0 && data[0] == 1 ? barcodes.poll() : null;
                if (barcode != null) {
                    // The SSI ID goes first only while PARAM_BARCODE_SSIID is on.
                    int from = getIntParam(CommandBuilder.PARAM_BARCODE_SSIID) == 1 ? 0 : 1;
                    emit(cmd + 1, CommandBuilder.concat(new byte[]{2}, Arrays.copyOfRange(barcode, from, barcode.length)));
                } else {
                    reply(cmd, data.length > 0 && data[0] == 0 ? 0 : UhfBase.ErrorCode.ERROR_OPERATION_FAILED, null);
                }
                break;
            }
            case CommandBuilder.CMD_GPIO:
                gpio(data);
                break;
            case CommandBuilder.CMD_SETTING:
                setting(data);
                break;
            default:
                break;
        }
    }

    private byte[] getParamValue(byte[] id) {
        if (id.length == 1 && id[0] == CommandBuilder.PARAM_ANT_POWER) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int ant = 1; ant <= antennaCount; ant++) {
                byte[] power = getParam(new byte[]{CommandBuilder.PARAM_ANT_POWER, (byte) ant});
                if (power != null) {
                    out.write(ant);
                    out.write(power, 0, power.length);
                }
            }
            return out.toByteArray();
        }
        if (id.length == 1 && id[0] == CommandBuilder.PARAM_ANT) {
            return CommandBuilder.concat(new byte[]{(byte) antennaCount}, CommandBuilder.intToBytes(antennaMask(), 2));
        }
        return getParam(id);
    }

    private int antennaMask() {
        byte[] mask = params.get(key(new byte[]{CommandBuilder.PARAM_ANT}));
        return mask == null ? (1 << antennaCount) - 1 : CommandBuilder.bytesToInt(mask);
    }

    /** Tags the reader hears now: not killed, on an enabled antenna, matching the filter. */
    public List<SimulatedTag> visibleTags() {
        byte[] filter = params.get(key(new byte[]{CommandBuilder.PARAM_FILTER}));
        List<SimulatedTag> seen = new ArrayList<>();
        for (SimulatedTag tag : tags) {
            if (tag.killed || (antennaMask() & (1 << (tag.antenna - 1))) == 0) {
                continue;
            }
            if (filter != null && !tag.matches(filter[0], u16(filter, 1), u16(filter, 3), Arrays.copyOfRange(filter, 5, filter.length))) {
                continue;
            }
            seen.add(tag);
        }
        return seen;
    }

    /**
     * PC, EPC, the inventory mode's data, phase (option FF FF) or frequency point (FF FE), RSSI
     * and, when withAnt, the antenna.
     */
    byte[] record(SimulatedTag tag, byte[] option, boolean withAnt) {
        byte[] mode = params.get(key(new byte[]{CommandBuilder.PARAM_INVENTORY_MODE}));
        int m = mode == null ? InventoryModeEntity.MODE_EPC : mode[0];
        int addr = mode == null ? 0 : u16(mode, 1);
        int len = mode == null ? 0 : u16(mode, 3);
        byte[] extra = null;
        if (temperatureInventory) {
            extra = CommandBuilder.concat(Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 8), tag.read(SimulatedTag.BANK_USER, 0, 3));
        } else if (m == InventoryModeEntity.MODE_EPC_TID || m == InventoryModeEntity.MODE_EPC_TID_USER
                || m == InventoryModeEntity.MODE_EPC_TID_M775AUTHENTICATION) {
            extra = Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 12);
            if (m == InventoryModeEntity.MODE_EPC_TID_USER) {
                extra = CommandBuilder.concat(extra, orEmpty(tag.read(SimulatedTag.BANK_USER, addr, len)));
            } else if (m == InventoryModeEntity.MODE_EPC_TID_M775AUTHENTICATION) {
                extra = CommandBuilder.concat(extra, tag.message());
            }
        } else if (m == InventoryModeEntity.MODE_EPC_RESERVED) {
            extra = tag.read(SimulatedTag.BANK_RESERVED, addr, len);
        } else if (m >= InventoryModeEntity.MODE_EPC_MEMORY_BANK_EPC && m <= InventoryModeEntity.MODE_EPC_MEMORY_BANK_USER) {
            extra = tag.read(m - InventoryModeEntity.MODE_EPC_MEMORY_BANK_EPC + 1, addr, len);
        }
        byte[] trailer = null;
        if (option[0] == (byte) 0xFF && option[1] == (byte) 0xFF) {
            trailer = CommandBuilder.intToBytes(tag.phase, 2);
        } else if (option[0] == (byte) 0xFF && option[1] == (byte) 0xFE) {
            trailer = CommandBuilder.intToBytes(tag.frequency, 3);
        }
        return CommandBuilder.concat(tag.pc(), tag.epc(), orEmpty(extra), trailer, tag.rssiBytes(),
                withAnt ? new byte[]{(byte) tag.antenna} : null);
    }

    private static byte[] orEmpty(byte[] data) {
        return data == null ? new byte[0] : data;
    }

    private void startInventory(byte[] option) {
        inventoryOption = option;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (inventoryThread == Thread.currentThread()) {
                    for (SimulatedTag tag : visibleTags()) {
                        if (pushTags) {
                            emit(0x83, record(tag, inventoryOption, true));
                        } else if (tagBuffer.size() < 200) {
                            tagBuffer.add(tag);
                        }
                        store(tag);
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "SimulatedInventory");
        inventoryThread = thread;
        thread.start();
    }

    /**
     * Up to 10 buffered tags: the request's index (or how many tags remain), count, then length
     * and record of each, as a BLE reader sends them: the antenna byte makes the record's length
     * odd, or even with a frequency point.
     */
    private byte[] bufferedTags(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        while (count < 10 && !tagBuffer.isEmpty()) {
            byte[] record = record(tagBuffer.remove(0), inventoryOption, true);
            out.write(record.length);
            out.write(record, 0, record.length);
            count++;
        }
        byte[] index = request.length >= 2 ? Arrays.copyOf(request, 2) : CommandBuilder.intToBytes(tagBuffer.size(), 2);
        return CommandBuilder.concat(index, new byte[]{(byte) count}, out.toByteArray());
    }

    public boolean isInventorying() {
        return inventoryThread != null;
    }

    private void store(SimulatedTag tag) {
        if (!flash.contains(tag)) {
            flash.add(tag);
            flashNew++;
        }
    }

    /** Up to 20 stored tags from where the last read stopped: remain, count, length and record. */
    private byte[] flashPage() {
        List<SimulatedTag> page = flash.subList(Math.min(flashReadIndex, flash.size()), Math.min(flashReadIndex + 20, flash.size()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (SimulatedTag tag : page) {
            byte[] record = CommandBuilder.concat(tag.pc(), tag.epc(), tag.banks[SimulatedTag.BANK_TID].length >= 12
                    ? Arrays.copyOf(tag.banks[SimulatedTag.BANK_TID], 12) : null, tag.rssiBytes(), new byte[]{(byte) tag.antenna});
            out.write(record.length);
            out.write(record, 0, record.length);
        }
        flashReadIndex += page.size();
        int remain = flash.size() - flashReadIndex;
        if (remain == 0) {
            flashReadIndex = 0;
            flashNew = 0;
        }
        return CommandBuilder.concat(CommandBuilder.intToBytes(remain, 2), new byte[]{(byte) page.size()}, out.toByteArray());
    }

    private void tagAccess(int cmd, byte[] data) {
        byte[] pwd = Arrays.copyOfRange(data, 0, 4);
        int bank = data[4];
        int ptr = u16(data, 5);
        int cnt = u16(data, 7);
        int filterBank = data[9];
        int filterPtr = u16(data, 10);
        int filterLen = u16(data, 12);
        int filterBytes = (filterLen + 7) / 8;
        byte[] filter = Arrays.copyOfRange(data, 14, 14 + filterBytes);
        byte[] payload = Arrays.copyOfRange(data, 14 + filterBytes, data.length);
        SimulatedTag tag = null;
        for (SimulatedTag t : visibleTags()) {
            if (t.matches(filterBank, filterPtr, filterLen, filter)) {
                tag = t;
                break;
            }
        }
        if (tag == null) {
            reply(cmd, UhfBase.ErrorCode.ERROR_NO_TAG, null);
            return;
        }
        boolean zero = Arrays.equals(pwd, new byte[4]);
        boolean secured = Arrays.equals(pwd, tag.accessPassword());
        if (cmd == CommandBuilder.CMD_KILL) {
            if (zero || !Arrays.equals(pwd, tag.killPassword())) {
                reply(cmd, UhfBase.ErrorCode.ERROR_PASSWORD_IS_INCORRECT, null);
            } else {
                tag.killed = true;
                reply(cmd, 0, null);
            }
            return;
        }
        if (!zero && !secured) {
            reply(cmd, UhfBase.ErrorCode.ERROR_INSUFFICIENT_PRIVILEGES, null);
            return;
        }
        int slot = SimulatedTag.lockSlot(bank, ptr);
        boolean locked = tag.pwdWriteLocked[slot] && (tag.permaLocked[slot] || !secured);
        switch (cmd) {
            case CommandBuilder.CMD_READ_DATA: {
                byte[] read = bank == SimulatedTag.BANK_RESERVED && locked ? null : tag.read(bank, ptr, cnt);
                reply(cmd, read == null ? (locked ? UhfBase.ErrorCode.ERROR_MEMORY_LOCK : UhfBase.ErrorCode.ERROR_MEMORY_OVERRUN) : 0, read);
                break;
            }
            case CommandBuilder.CMD_WRITE_DATA:
            case CommandBuilder.CMD_BLOCK_WRITE:
            case CommandBuilder.CMD_ERASE: {
                byte[] words = cmd == CommandBuilder.CMD_ERASE ? new byte[cnt * 2] : payload;
                if (locked) {
                    reply(cmd, UhfBase.ErrorCode.ERROR_MEMORY_LOCK, null);
                } else {
                    reply(cmd, tag.write(bank, ptr, words) ? 0 : UhfBase.ErrorCode.ERROR_MEMORY_OVERRUN, null);
                }
                break;
            }
            case CommandBuilder.CMD_LOCK: {
                int code = (payload[0] & 0xFF) << 16 | (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF);
                for (int s = 0; s < 5; s++) {
                    if ((code >> (19 - 2 * s) & 1) == 1) {
                        tag.pwdWriteLocked[s] = (code >> (9 - 2 * s) & 1) == 1;
                    }
                    if ((code >> (18 - 2 * s) & 1) == 1) {
                        tag.permaLocked[s] = (code >> (8 - 2 * s) & 1) == 1;
                    }
                }
                reply(cmd, 0, null);
                break;
            }
            case CommandBuilder.CMD_BLOCK_PERMALOCK:
                if (payload.length > 0 && payload[0] == 1) {
                    tag.blockPermalock = Arrays.copyOfRange(payload, 1, payload.length);
                    reply(cmd, 0, null);
                } else {
                    reply(cmd, 0, tag.blockPermalock);
                }
                break;
            default:
                break;
        }
    }

    private void upgrade(int cmd, int target, byte[] data) {
        int status = UhfBase.ErrorCode.ERROR_OPERATION_FAILED;
        if (cmd == CommandBuilder.CMD_JUMP_BOOT) {
            bootMode[target] = true;
            status = 0;
        } else if (cmd == CommandBuilder.CMD_START_UPDATE && bootMode[target]) {
            images[target].reset();
            updating[target] = true;
            status = 0;
        } else if (cmd == CommandBuilder.CMD_UPDATING && updating[target] && data.length > 0) {
            images[target].write(data, 0, data.length);
            status = 0;
        } else if (cmd == CommandBuilder.CMD_STOP_UPDATE && updating[target] && images[target].size() > 0) {
            firmware[target] = images[target].toByteArray();
            updating[target] = false;
            bootMode[target] = false;
            status = 0;
        }
        reply(cmd, status, null);
    }

    /** Temperature-logging tags, as UHFProtocolParseBLE asks for them. */
    private void temperatureTag(byte[] data) {
        int sub = data[0];
        int filterLen = u16(data, 4);
        int filterBytes = (filterLen + 7) / 8;
        byte[] filter = Arrays.copyOfRange(data, 6, 6 + filterBytes);
        byte[] args = Arrays.copyOfRange(data, 6 + filterBytes, data.length);
        SimulatedTag tag = null;
        for (SimulatedTag t : visibleTags()) {
            if (t.matches(data[1], u16(data, 2), filterLen, filter)) {
                tag = t;
                break;
            }
        }
        java.nio.ByteBuffer result = java.nio.ByteBuffer.allocate(256);
        boolean ok = tag != null;
        if (ok) {
            switch (sub) {
                case 1:
                    tag.initRegFile();
                    break;
                case 2:
                    ok = tag.getTemperature() != null;
                    if (ok) {
                        result.putFloat(tag.getTemperature());
                    }
                    break;
                case 3:
                    result.putFloat(tag.getVoltage());
                    break;
                case 4:
                    params.put(key(new byte[]{CommandBuilder.PARAM_INVENTORY_MODE}),
                            new byte[]{InventoryModeEntity.MODE_EPC_TID_M775AUTHENTICATION, 0, 0, 0, 0});
                    break;
                case 5: {
                    float[] logged = tag.getLoggedTemperatures();
                    int n = Math.min(args[0] & 0xFF, logged.length);
                    result.put((byte) (logged.length > n ? 1 : 0)).put((byte) n);
                    for (int i = 0; i < n; i++) {
                        result.putFloat(logged[i]);
                    }
                    break;
                }
                case 6:
                    result.putInt(tag.stateMask());
                    break;
                case 7:
                    tag.startLogging();
                    break;
                case 8:
                    ok = Arrays.equals(args, tag.accessPassword());
                    if (ok) {
                        tag.logging = false;
                    }
                    break;
                default:
                    ok = false;
                    break;
            }
        }
        emit(CommandBuilder.CMD_TEMPERATURE_TAG + 1, CommandBuilder.concat(new byte[]{(byte) sub, (byte) (ok ? 0 : UhfBase.ErrorCode.ERROR_NO_TAG)},
                Arrays.copyOf(result.array(), result.position())));
    }

    private void gpio(byte[] data) {
        int sub = data[0] & 0xFF;
        if (sub == CommandBuilder.GPIO_INPUT_STATE) {
            // Bit 0 reports success; an input's bit is 0 while it is high.
            int state = 1 | ((~inputs & 0x0F) << 1);
            emit(CommandBuilder.CMD_GPIO + 1, new byte[]{(byte) sub, (byte) (state >> 8), (byte) state});
        } else {
            outputs.put(sub, data.length > 1 ? data[1] & 0xFF : 0);
            emit(CommandBuilder.CMD_GPIO + 1, new byte[]{(byte) sub, 1});
        }
    }

    private void setting(byte[] data) {
        int sub = data[0];
        if (sub == CommandBuilder.SETTING_SCAN) {
            emit(CommandBuilder.CMD_SETTING + 1, CommandBuilder.concat(new byte[]{CommandBuilder.SETTING_SCAN}, String.join("\n", wifiScanLines).getBytes()));
            return;
        }
        if (sub == CommandBuilder.SETTING_QUERY) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> item : settings.entrySet()) {
                if (data.length == 1 || Arrays.asList(box(data)).contains((byte) (int) item.getKey())) {
                    out.write(item.getKey());
                    out.write(item.getValue().length);
                    out.write(item.getValue(), 0, item.getValue().length);
                }
            }
            emit(CommandBuilder.CMD_SETTING + 1, CommandBuilder.concat(new byte[]{(byte) sub, 0}, out.toByteArray()));
            return;
        }
        if (data.length == 1) {
            // An empty set means DHCP (item 0x59 = 2).
            settings.put(0x59, new byte[]{2});
        }
        for (int i = 1; i + 1 < data.length; ) {
            int type = data[i] & 0xFF;
            int len = data[i + 1] & 0xFF;
            settings.put(type, Arrays.copyOfRange(data, i + 2, Math.min(data.length, i + 2 + len)));
            i += 2 + len;
        }
        emit(CommandBuilder.CMD_SETTING + 1, new byte[]{(byte) sub, 0});
    }

    private static Byte[] box(byte[] data) {
        Byte[] boxed = new Byte[data.length - 1];
        for (int i = 1; i < data.length; i++) {
            boxed[i - 1] = data[i];
        }
        return boxed;
    }
}
