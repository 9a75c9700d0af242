/*
 * Turns the reader's request-reply frame protocol into the UhfBase API. Almost every setting goes
 * through request: a CommandBuilder frame is sent with sendAndReceive, errCode takes the reply
 * status, and the reply data or null comes back. setParam, getParam, their int and string variants
 * and action all wrap request. Inventory differs: send starts it without waiting, and tag frames
 * queue on the link and are taken with pollTag. Each frame is parsed with a TagInfoRule built from
 * the current inventory parameter and mode, then polled by the caller or pushed to the callback by
 * a delivery thread. Tag memory calls share one argument order through tagAccess.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.UHFTagParser;
import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.FastInventoryEntity;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.TagInfoRule;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.ISendData;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader logic of the fixed and network readers that speak CommandBuilder's frames:
 * inventory, tag memory, radio settings and firmware upgrade. A subclass supplies the link (send,
 * sendAndReceive and pollTag) and the connection; it reports status changes to
 * updateConnectionStatus.
 */
public abstract class UhfFrameReaderBase extends UhfBase implements ISendData {
    /**
     * Log tag, taken from the name of the runtime subclass.
     */
    protected String tag = StringUtility.TAG_PREFIX + getClass().getSimpleName();
    /**
     * The shared CommandBuilder instance that builds every frame sent here.
     */
    protected CommandBuilder uhfProtocolParse = CommandBuilder.getInstance();
    /** Reply timeout in ms. */
    protected int timeOut = 2000;
    /** Status of the last request, 0 or an UhfBase.ErrorCode value. */
    protected int errCode = ErrorCode.ERRCODE_SUCCESS;
    /**
     * Volatile so getConnectStatus sees updates made on the link's thread.
     */
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    /**
     * Volatile because the delivery thread reads it in its loop; clearing it is what ends that
     * loop.
     */
    private volatile boolean inventorying = false;
    private IUHFInventoryCallback inventoryCallback = null;
    /**
     * Set by startInventoryTag only when a callback exists; stopInventory passes it to
     * awaitDelivery.
     */
    private Thread inventoryThread = null;
    /** What each tag record carries besides the EPC, as last set on the reader. */
    private InventoryModeEntity inventoryMode = new InventoryModeEntity(InventoryModeEntity.MODE_EPC, 0, 0);

    /**
     * The next tag frame that arrived during inventory, or null at once.
     */
    protected abstract DataHandleBase.CmdInfo pollTag();

    /**
     * Records the link status and passes it to the status callback on UhfBase's handler thread.
     */
    protected void updateConnectionStatus(ConnectionStatus status, Object device) {
        if (status == ConnectionStatus.DISCONNECTED) {
            // A lost link also ends the delivery loop.
            inventorying = false;
        }
        connectionStatus = status;
        // The status is stored before the message is posted, so getConnectStatus already reflects
        // it by the time the message is handled.
        handler.obtainMessage(MSG_CONNECTION_STATUS, new ConnectionStatusEntity(status, device)).sendToTarget();
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return connectionStatus;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        statusCallback = callback;
    }

    /**
     * Sends a request and returns the reply's data after a successful status byte, or null.
     * errCode keeps the status.
     */
    protected byte[] request(byte[] frame) {
        if (frame == null) {
            // A null frame fails without sending and records ERRCODE_FAILURE.
            errCode = ErrorCode.ERRCODE_FAILURE;
            return null;
        }
        DataHandleBase.CmdInfo reply = sendAndReceive(frame, timeOut);
        // errCode is set on every sent request, so it always describes the latest one.
        errCode = CommandBuilder.getStatus(reply);
        if (LogUtility_qcom.isDebug()) {
            // Byte 4 of the frame is logged as the command code.
            LogUtility_qcom.myLogDebug(tag, "request cmd=" + Integer.toHexString(frame[4] & 0xFF) + " status=" + errCode);
        }
        return CommandBuilder.getReplyData(reply);
    }

    protected boolean setParam(byte[] id, byte[] value) {
        return request(uhfProtocolParse.buildSetParam(id, value)) != null;
    }

    protected byte[] getParam(byte[] id) {
        return request(uhfProtocolParse.buildGetParam(id));
    }

    protected boolean setIntParam(int id, int value) {
        // Values travel as 4-byte integers under a one-byte parameter id.
        return setParam(new byte[]{(byte) id}, CommandBuilder.intToBytes(value, 4));
    }

    /**
     * -1 when the reader gives no value.
     */
    protected int getIntParam(int id) {
        byte[] value = getParam(new byte[]{(byte) id});
        // An empty reply also counts as no value.
        return value == null || value.length == 0 ? -1 : CommandBuilder.bytesToInt(value);
    }

    protected String getStringParam(int id) {
        byte[] value = getParam(new byte[]{(byte) id});
        return value == null ? null : new String(value);
    }

    /**
     * An address the reader holds as "ip,mask,gateway,port"; null when it holds none.
     */
    protected ReaderIPEntity getAddressParam(int id) {
        String text = getStringParam(id);
        // A null answer becomes an empty array, so the length check below covers it. For example,
        // "a,b,c, 8888" gives IP a, mask b, gateway c and port 8888, with spaces around the port
        // trimmed.
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length < 4) {
            return null;
        }
        ReaderIPEntity entity = new ReaderIPEntity();
        entity.setIp(parts[0]);
        entity.setSubnetMask(parts[1]);
        entity.setGateway(parts[2]);
        entity.setPort(Integer.parseInt(parts[3].trim()));
        return entity;
    }

    protected boolean action(int action, byte[] args) {
        // args may be null for actions without arguments, as factoryReset shows.
        return request(uhfProtocolParse.buildAction(action, args)) != null;
    }

    public boolean setParameter(byte[] cmd, byte[] value) {
        return setParam(cmd, value);
    }

    public byte[] getParameter(byte[] cmd) {
        return getParam(cmd);
    }

    private TagInfoRule tagInfoRule() {
        // Built afresh on each call so parsing follows the latest inventoryParameter and
        // inventoryMode; antenna numbers are always expected in tag records.
        return new TagInfoRule().setInventoryParameter(inventoryParameter).setInventoryModeEntity(inventoryMode).setContainAnt(true);
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
    }

    public boolean startInventoryTag() {
        return startInventoryTag(null);
    }

    /**
     * FF FF asks for each tag's phase, FF FE for its frequency point, 00 00 for neither.
     */
    private static byte[] inventoryOption(InventoryParameter inventoryParameter) {
        // Phase wins when both phase and frequency point are asked for.
        if (inventoryParameter != null && inventoryParameter.getResultData() != null) {
            if (inventoryParameter.getResultData().isNeedPhase()) {
                return new byte[]{(byte) 0xFF, (byte) 0xFF};
            } else if (inventoryParameter.getResultData().isNeedFrequencyPoint()) {
                return new byte[]{(byte) 0xFF, (byte) 0xFE};
            }
        }
        // A new two-byte array is all zeros, the 00 00 option.
        return new byte[2];
    }

    /**
     * Asks for the phase (option FF FF) or the frequency point (FF FE) of each tag when the
     * parameter wants it. With a callback set, a thread hands each tag to it until the inventory
     * stops.
     */
    public boolean startInventoryTag(InventoryParameter inventoryParameter) {
        synchronized (this) {
            // A second start while running returns true and keeps the first run's parameter.
            if (inventorying) {
                return true;
            }
            // Stored before sending, so tagInfoRule parses this run's records with it.
            this.inventoryParameter = inventoryParameter;
            // Draining first keeps leftover frames from an earlier run out of this one.
            while (pollTag() != null) {
                // tags left from an earlier inventory
            }
            // The start frame is only sent, never acknowledged; a failed send leaves inventorying
            // false.
            if (!send(uhfProtocolParse.buildStartInventoryData(inventoryOption(inventoryParameter)))) {
                return false;
            }
            inventorying = true;
            // The callback is checked once, here. A callback set after the start gets no thread,
            // and its tags must then be read with readTagFromBuffer.
            if (inventoryCallback != null) {
                inventoryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deliverTags();
                    }
                }, "UhfInventory");
                inventoryThread.start();
            }
            return true;
        }
    }

    private void deliverTags() {
        IUHFInventoryCallback callback;
        // The callback is read into a local on each pass, so clearing it ends the loop instead of
        // calling null.
        while (inventorying && (callback = inventoryCallback) != null) {
            UHFTAGInfo info = readTagFromBuffer();
            if (info != null) {
                callback.callback(info);
                // Goes straight on to the next tag, without sleeping, while frames are queued.
                continue;
            }
            try {
                // Waits 5 ms when the queue is empty; an interrupt ends delivery.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            // Cleared before the stop request, so the delivery thread leaves its loop while the
            // reply is awaited.
            inventorying = false;
            boolean stopped = request(uhfProtocolParse.getStopInventorySendData()) != null;
            // Called inside the lock, so no start can run until it returns; the result reflects
            // only the stop reply.
            awaitDelivery(inventoryThread);
            return stopped;
        }
    }

    @Override
    public boolean isInventorying() {
        return inventorying;
    }

    public boolean isSupportRssi() {
        return true;
    }

    /**
     * The next tag of the running inventory, or null when none has arrived.
     */
    public UHFTAGInfo readTagFromBuffer() {
        DataHandleBase.CmdInfo cmdInfo = pollTag();
        if (cmdInfo == null) {
            return null;
        }
        // Only one frame is parsed, and only its first tag is returned.
        List<UHFTAGInfo> tags = UHFTagParser.parseFrame(cmdInfo, tagInfoRule());
        return tags == null ? null : tags.get(0);
    }

    public List<UHFTAGInfo> readTagFromBufferList() {
        List<UHFTAGInfo> list = new ArrayList<>();
        UHFTAGInfo info;
        // Collects until the queue is empty, so the list may be empty but is never null.
        while ((info = readTagFromBuffer()) != null) {
            list.add(info);
        }
        return list;
    }

    public UHFTAGInfo inventorySingleTag() {
        return inventorySingleTag(null);
    }

    public UHFTAGInfo inventorySingleTag(InventoryParameter inventoryParameter) {
        // Stored in the shared field, so it also affects parsing of later inventory frames.
        this.inventoryParameter = inventoryParameter;
        // Unlike startInventoryTag, this waits for the reply and parses its data as one tag
        // record.
        byte[] record = request(uhfProtocolParse.getInventorySingleSendData(inventoryOption(inventoryParameter)));
        return record == null ? null : UHFTagParser.parseTagData(record, tagInfoRule());
    }

    /**
     * Mode, start address and length in words; see InventoryModeEntity.
     */
    @Override
    public boolean setEPCAndTIDUserMode(InventoryModeEntity entity) {
        // Five bytes: the mode, then the address in bytes 1-2 and the length in bytes 3-4, each a
        // 2-byte integer. MODE_EPC_TID_USER with address 0 and length 6 becomes the mode byte
        // followed by the 2-byte forms of 0 and 6.
        byte[] value = new byte[]{(byte) entity.getMode(), 0, 0, 0, 0};
        System.arraycopy(CommandBuilder.intToBytes(entity.getAddress(), 2), 0, value, 1, 2);
        System.arraycopy(CommandBuilder.intToBytes(entity.getLength(), 2), 0, value, 3, 2);
        if (!setParam(new byte[]{CommandBuilder.PARAM_INVENTORY_MODE}, value)) {
            return false;
        }
        // Remembered only after the reader accepted it, so tag parsing matches what the reader
        // sends.
        inventoryMode = entity;
        return true;
    }

    public boolean setEPCAndTIDUserMode(int userMemStartAddr, int wordCnt) {
        return setEPCAndTIDUserMode(new InventoryModeEntity(InventoryModeEntity.MODE_EPC_TID_USER, userMemStartAddr, wordCnt));
    }

    public boolean setEPCAndTIDMode() {
        return setEPCAndTIDUserMode(new InventoryModeEntity(InventoryModeEntity.MODE_EPC_TID, 0, 0));
    }

    public boolean setEPCMode() {
        return setEPCAndTIDUserMode(new InventoryModeEntity(InventoryModeEntity.MODE_EPC, 0, 0));
    }

    public InventoryModeEntity getEPCAndTIDUserMode() {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_INVENTORY_MODE});
        if (value == null || value.length < 5) {
            return null;
        }
        // Read back in the same five-byte layout; inventoryMode is not changed by this.
        return new InventoryModeEntity(value[0], CommandBuilder.bytesToInt(Arrays.copyOfRange(value, 1, 3)),
                CommandBuilder.bytesToInt(Arrays.copyOfRange(value, 3, 5)));
    }

    /**
     * Inventory then reports only tags whose bank holds data at ptr (in bits) for len bits; len 0
     * removes the filter.
     */
    public boolean setFilter(int filterBank, int filterPtr, int filterLen, String filterData) {
        byte[] filter = uhfProtocolParse.buildFilter(filterBank, filterPtr, filterLen, filterData);
        // When the builder yields no filter (null), this returns false without sending.
        return filter != null && setParam(new byte[]{CommandBuilder.PARAM_FILTER}, filter);
    }

    public boolean setFastID(boolean enable) {
        return setIntParam(CommandBuilder.PARAM_FAST_ID, enable ? 1 : 0);
    }

    public int getFastID() {
        return getIntParam(CommandBuilder.PARAM_FAST_ID);
    }

    public boolean setTagFocus(boolean enable) {
        return setIntParam(CommandBuilder.PARAM_TAG_FOCUS, enable ? 1 : 0);
    }

    public int getTagfocus() {
        return getIntParam(CommandBuilder.PARAM_TAG_FOCUS);
    }

    @Override
    public boolean setFastInventoryMode(FastInventoryEntity entity) {
        // A null entity returns false.
        return entity != null && setIntParam(CommandBuilder.PARAM_FAST_INVENTORY, entity.isEnable() ? 1 : 0);
    }

    @Override
    public FastInventoryEntity getFastInventoryMode() {
        int value = getIntParam(CommandBuilder.PARAM_FAST_INVENTORY);
        // A negative value means the reader gave none.
        if (value < 0) {
            return null;
        }
        FastInventoryEntity entity = new FastInventoryEntity();
        // Only a value of 1 means enabled.
        entity.setEnable(value == 1);
        return entity;
    }

    public boolean setDynamicDistance(int distance) {
        return setIntParam(CommandBuilder.PARAM_DYNAMIC_DISTANCE, distance);
    }

    public String getVersion() {
        return getStringParam(CommandBuilder.PARAM_VERSION);
    }

    public String getEx10SDKFirmware() {
        return getStringParam(CommandBuilder.PARAM_EX10_FIRMWARE);
    }

    public String getSTM32Version() {
        return getStringParam(CommandBuilder.PARAM_STM32_VERSION);
    }

    public boolean setPower(int power) {
        return setIntParam(CommandBuilder.PARAM_POWER, power);
    }

    public int getPower() {
        return getIntParam(CommandBuilder.PARAM_POWER);
    }

    public boolean setFrequencyMode(int region) {
        return setIntParam(CommandBuilder.PARAM_FREQUENCY_MODE, region);
    }

    public int getFrequencyMode() {
        return getIntParam(CommandBuilder.PARAM_FREQUENCY_MODE);
    }

    /**
     * A single frequency in MHz, sent in kHz.
     */
    public boolean setFreHop(float freHop) {
        // Rounded to whole kHz: 915.25 becomes 915250.
        return setIntParam(CommandBuilder.PARAM_FRE_HOP, Math.round(freHop * 1000));
    }

    public boolean setRFLink(int mode) {
        return setIntParam(CommandBuilder.PARAM_RF_LINK, mode);
    }

    public int getRFLink() {
        return getIntParam(CommandBuilder.PARAM_RF_LINK);
    }

    public boolean setCW(int flag) {
        return setIntParam(CommandBuilder.PARAM_CW, flag);
    }

    public int getCW() {
        return getIntParam(CommandBuilder.PARAM_CW);
    }

    public boolean setProtocol(int protocol) {
        return setIntParam(CommandBuilder.PARAM_PROTOCOL, protocol);
    }

    public int getProtocol() {
        return getIntParam(CommandBuilder.PARAM_PROTOCOL);
    }

    public int getTemperature() {
        return getIntParam(CommandBuilder.PARAM_TEMPERATURE);
    }

    public boolean setGen2(Gen2Entity gen2) {
        // Q, session and target each go as one byte.
        return gen2 != null && setParam(new byte[]{CommandBuilder.PARAM_GEN2},
                new byte[]{(byte) gen2.getQ(), (byte) gen2.getSession(), (byte) gen2.getTarget()});
    }

    public Gen2Entity getGen2() {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_GEN2});
        if (value == null || value.length < 3) {
            return null;
        }
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQ(value[0]);
        gen2.setSession(value[1]);
        gen2.setTarget(value[2]);
        return gen2;
    }

    @Override
    public boolean factoryReset() {
        return action(CommandBuilder.ACTION_FACTORY_RESET, null);
    }

    public boolean setAntennaPower(AntennaEnum antenna, int power) {
        // The antenna number is its enum position plus one, so ANT1 is 1.
        return setParam(new byte[]{CommandBuilder.PARAM_ANT_POWER, (byte) (antenna.ordinal() + 1)}, CommandBuilder.intToBytes(power, 4));
    }

    public int getAntennaPower(AntennaEnum antenna) {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_ANT_POWER, (byte) (antenna.ordinal() + 1)});
        return value == null || value.length == 0 ? -1 : CommandBuilder.bytesToInt(value);
    }

    /**
     * Every antenna's power; the reader answers antenna number and power (4 bytes) for each.
     */
    public List<AntennaPowerEntity> getAntennaPower() {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_ANT_POWER});
        if (value == null) {
            return null;
        }
        List<AntennaPowerEntity> list = new ArrayList<>();
        // Reply entries are 5 bytes each, and a shorter tail is ignored: a 10-byte reply gives two
        // entries. The first byte of each maps back to the enum at position minus one.
        for (int i = 0; i + 5 <= value.length; i += 5) {
            list.add(new AntennaPowerEntity(AntennaEnum.values()[value[i] - 1],
                    CommandBuilder.bytesToInt(Arrays.copyOfRange(value, i + 1, i + 5))));
        }
        return list;
    }

    /**
     * Antennas not in the list are switched off.
     */
    public boolean setANT(List<AntennaState> antennaStates) {
        if (antennaStates == null) {
            return false;
        }
        // Each enabled antenna sets the bit at its enum position; ANT1 and ANT3 give mask 5, sent
        // as 2 bytes.
        int mask = 0;
        for (AntennaState state : antennaStates) {
            if (state.isEnable()) {
                mask |= 1 << state.getAntennaName().ordinal();
            }
        }
        return setParam(new byte[]{CommandBuilder.PARAM_ANT}, CommandBuilder.intToBytes(mask, 2));
    }

    /**
     * The reader answers its antenna count and a mask of the enabled ones (bit 0 = ANT1).
     */
    public List<AntennaState> getANT() {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_ANT});
        if (value == null || value.length < 3) {
            return null;
        }
        // Bytes 1 and 2 form the mask, and value[0] sets how many antennas are listed, each with
        // its own bit.
        int mask = CommandBuilder.bytesToInt(Arrays.copyOfRange(value, 1, 3));
        List<AntennaState> list = new ArrayList<>();
        for (int i = 0; i < value[0]; i++) {
            list.add(new AntennaState(AntennaEnum.values()[i], (mask & (1 << i)) != 0));
        }
        return list;
    }

    public boolean enableBeep() {
        return setIntParam(CommandBuilder.PARAM_BEEP, 1);
    }

    public boolean disableBeep() {
        return setIntParam(CommandBuilder.PARAM_BEEP, 0);
    }

    public boolean isEnableBeep() {
        // Any answer other than 1, including no answer, reads as off.
        return getIntParam(CommandBuilder.PARAM_BEEP) == 1;
    }

    /** Tag memory, in one argument order: password, filter, target. */
    private byte[] tagAccess(int cmd, String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                             int bank, int ptr, int cnt, byte[] data) {
        return request(uhfProtocolParse.buildTagAccess(cmd, accessPwd, filterBank, filterPtr, filterLen, filterData, bank, ptr, cnt, data));
    }

    /**
     * cnt words of hex data, or null when data is not that.
     */
    private static byte[] wordData(String data, int cnt) {
        if (data == null) {
            return null;
        }
        data = data.replace(" ", "");
        // Spaces are removed first; then the data must hold exactly 4 hex digits per word. "1234
        // ABCD" with cnt 2 becomes 4 bytes, while with cnt 3 it gives null.
        if (cnt <= 0 || data.length() != cnt * 4 || !StringUtility.isHexNumberRex(data)) {
            return null;
        }
        return StringUtility.hexString2Bytes(data);
    }

    protected String readTagData(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                 int bank, int ptr, int cnt) {
        byte[] data = tagAccess(CommandBuilder.CMD_READ_DATA, accessPwd, filterBank, filterPtr, filterLen, filterData, bank, ptr, cnt, null);
        // Null when the reader refused or did not reply; otherwise the words read, as hex.
        return data == null ? null : StringUtility.bytes2HexString(data);
    }

    protected boolean writeTagData(int cmd, String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                   int bank, int ptr, int cnt, String data) {
        byte[] bytes = wordData(data, cnt);
        // Bad data returns false before any frame is sent.
        return bytes != null && tagAccess(cmd, accessPwd, filterBank, filterPtr, filterLen, filterData, bank, ptr, cnt, bytes) != null;
    }

    protected boolean writeTagData(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                   int bank, int ptr, int cnt, String data) {
        return writeTagData(CommandBuilder.CMD_WRITE_DATA, accessPwd, filterBank, filterPtr, filterLen, filterData, bank, ptr, cnt, data);
    }

    /**
     * Writes the PC word for the new length followed by the new EPC.
     */
    protected boolean writeTagEpc(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData, String newEpc) {
        if (newEpc == null || newEpc.replace(" ", "").length() % 4 != 0) {
            return false;
        }
        // The PC word holds the EPC length in words in its top five bits, hence the shift by 11. A
        // 24-digit EPC is 6 words and 6<<11 = 0x3000, so 7 words are written from word 1 of bank
        // 1.
        int words = newEpc.replace(" ", "").length() / 4;
        String pc = StringUtility.bytes2HexString(CommandBuilder.intToBytes(words << 11, 2));
        return writeTagData(accessPwd, filterBank, filterPtr, filterLen, filterData, 1, 1, words + 1, pc + newEpc);
    }

    protected boolean eraseTagData(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                   int bank, int ptr, int cnt) {
        // Erase carries no data, and a count of zero or less fails at once.
        return cnt > 0 && tagAccess(CommandBuilder.CMD_ERASE, accessPwd, filterBank, filterPtr, filterLen, filterData, bank, ptr, cnt, null) != null;
    }

    /**
     * lockCode is the 6-digit hex of generateLockCode.
     */
    protected boolean lockTag(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData, String lockCode) {
        if (lockCode == null || lockCode.length() != 6 || !StringUtility.isHexNumberRex(lockCode)) {
            return false;
        }
        // Bank, pointer and count are zero; the 3 bytes of the lock code carry the whole request.
        return tagAccess(CommandBuilder.CMD_LOCK, accessPwd, filterBank, filterPtr, filterLen, filterData, 0, 0, 0,
                StringUtility.hexString2Bytes(lockCode)) != null;
    }

    protected boolean killTagWith(String killPwd, int filterBank, int filterPtr, int filterLen, String filterData) {
        // The kill password goes in the access password slot.
        return tagAccess(CommandBuilder.CMD_KILL, killPwd, filterBank, filterPtr, filterLen, filterData, 0, 0, 0, null) != null;
    }

    /**
     * lockType 0 reads the permalock bits of range blocks from blkAddr, 1 permalocks the blocks
     * set in mask.
     */
    protected boolean blockPermalockTag(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData,
                                        int bank, int blkAddr, int blkRange, int lockType, byte[] mask) {
        // The data is the lockType byte followed by the mask: lockType 1 with mask {0x80, 0x00}
        // sends {0x01, 0x80, 0x00}.
        byte[] data = new byte[1 + (mask == null ? 0 : mask.length)];
        data[0] = (byte) lockType;
        if (mask != null) {
            System.arraycopy(mask, 0, data, 1, mask.length);
        }
        return tagAccess(CommandBuilder.CMD_BLOCK_PERMALOCK, accessPwd, filterBank, filterPtr, filterLen, filterData,
                bank, blkAddr, blkRange, data) != null;
    }

    public String generateLockCode(ArrayList<Integer> lockBanks, int lockMode) {
        return UHFTagParser.buildFlagMask(lockBanks, lockMode);
    }

    public boolean uhfJump2Boot() {
        return uhfJump2Boot(0);
    }

    public boolean uhfJump2Boot(int arg) {
        // The argument is sent as a 4-byte integer.
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_JUMP_BOOT, 0, CommandBuilder.intToBytes(arg, 4))) != null;
    }

    public boolean uhfStartUpdate() {
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_START_UPDATE, 0, null)) != null;
    }

    public boolean uhfUpdating(byte[] buffer) {
        // A null buffer fails without sending.
        return buffer != null && request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_UPDATING, 0, buffer)) != null;
    }

    public boolean uhfStopUpdate() {
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_STOP_UPDATE, 0, null)) != null;
    }
}
