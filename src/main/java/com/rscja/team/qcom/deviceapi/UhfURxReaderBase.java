/*
 * Maps IUHFURx onto the helpers of UhfFrameReaderBase: the tag memory calls reorder their
 * arguments into readTagData, writeTagData, eraseTagData, killTagWith, lockTag and
 * blockPermalockTag, and the short forms pass zero filter bank, start and length with null filter
 * data. Reader settings go through getParam and setParam, or getIntParam and setIntParam, keyed by
 * CommandBuilder parameter codes. Values with several fields are packed here: the trigger
 * parameters as four 4-byte integers, the addresses as comma-separated text.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.entity.AntennaConnectState;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.IUHFURx;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * A URx fixed reader on any link: what IUHFURx adds to the shared reader logic. In the long tag
 * memory calls the first string is the filter data (the tag's EPC) and the access password comes
 * later, as their names say; the short calls and killTag / lockMem take the password first, as
 * on the other readers.
 */
public abstract class UhfURxReaderBase extends UhfFrameReaderBase implements IUHFURx {

    @Override
    public String readData(String accessPwd, int memBank, int wordPtr, int num) {
        // No mask is passed: filter bank, address and length are zero and the filter data is null.
        return readTagData(accessPwd, 0, 0, 0, null, memBank, wordPtr, num);
    }

    @Override
    public String readData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen) {
        // instEpc becomes the filter data and accessPwd moves to the front, the order every helper
        // here takes.
        return readTagData(accessPwd, maskBank, maskAddress, maskLen, instEpc, memBank, wordPtr, num);
    }

    @Override
    public boolean writeData(String accessPwd, int memBank, int wordPtr, int num, String writeData) {
        return writeTagData(accessPwd, 0, 0, 0, null, memBank, wordPtr, num, writeData);
    }

    @Override
    public boolean writeData(String instEpc, int memBank, int wordPtr, int num, String writeData, int maskBank, int maskAddress, int maskLen, String accessPwd) {
        return writeTagData(accessPwd, maskBank, maskAddress, maskLen, instEpc, memBank, wordPtr, num, writeData);
    }

    @Override
    public boolean blockWriteData(String instEpc, int memBank, int ptr, int cnt, String accessPwd, int maskBank, int maskAddress, int maskLen, String writeData) {
        // Goes through the same write helper as writeData, with the block write command chosen;
        // ptr and cnt are the start word and word count.
        return writeTagData(CommandBuilder.CMD_BLOCK_WRITE, accessPwd, maskBank, maskAddress, maskLen, instEpc, memBank, ptr, cnt, writeData);
    }

    @Override
    public boolean writeDataToEpc(String accessPwd, String writeData) {
        // Writes the EPC with no filter, as the short forms of the other calls do.
        return writeTagEpc(accessPwd, 0, 0, 0, null, writeData);
    }

    @Override
    public boolean writeDataToEpc(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String writeData) {
        return writeTagEpc(accessPwd, filterBank, filterPtr, filterCnt, filterData, writeData);
    }

    @Override
    public boolean eraseData(String accessPwd, int memBank, int wordPtr, int num) {
        return eraseTagData(accessPwd, 0, 0, 0, null, memBank, wordPtr, num);
    }

    @Override
    public boolean eraseData(String instEpc, int memBank, int wordPtr, int num, String accessPwd, int maskBank, int maskAddress, int maskLen) {
        return eraseTagData(accessPwd, maskBank, maskAddress, maskLen, instEpc, memBank, wordPtr, num);
    }

    @Override
    public boolean killTag(String killPwd) {
        // Zero filter bank, start and length with null filter data, as in the short memory calls.
        return killTagWith(killPwd, 0, 0, 0, null);
    }

    /**
     * Kill password, filter bank, start and length in bits, filter data.
     */
    @Override
    public boolean killTag(String killPwd, int filterBank, int filterPtr, int filterLen, String filterData) {
        return killTagWith(killPwd, filterBank, filterPtr, filterLen, filterData);
    }

    @Override
    public boolean lockMem(String accessPwd, String lockCode) {
        return lockTag(accessPwd, 0, 0, 0, null, lockCode);
    }

    /**
     * Access password, filter bank, start and length in bits, filter data, lock code.
     */
    @Override
    public boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterLen, String filterData, String lockCode) {
        return lockTag(accessPwd, filterBank, filterPtr, filterLen, filterData, lockCode);
    }

    @Override
    public boolean uhfBlockPermalock(String instEpc, int bank, int blockAdress, int numMulti, String accessPwdText, int maskBank, int maskWordAddr, int maskLen, int option, byte[] mask) {
        // Reordered like the other long calls: password first, instEpc as the filter data after
        // the mask length, then bank, block address, count, option and mask.
        return blockPermalockTag(accessPwdText, maskBank, maskWordAddr, maskLen, instEpc, bank, blockAdress, numMulti, option, mask);
    }

    /**
     * The reader's STM32 controller, upgrade target 2.
     */
    @Deprecated
    @Override
    public boolean uhfJump2BootSTM32() {
        // Target 2 is sent with no data; success only means a non-null answer came back.
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_JUMP_BOOT, 2, null)) != null;
    }

    /**
     * The status of the last request, 0 or an UhfBase.ErrorCode value.
     */
    @Override
    public int getErrCode() {
        return errCode;
    }

    /**
     * The reader answers a mask of the ports with an antenna plugged in (bit 0 = ANT1).
     */
    @Override
    public List<AntennaConnectState> getAntennaConnectState() {
        // ant[0] is the port count; a negative mask means the read failed. With ant[0] = 4 and
        // mask 0b0101, ANT1 and ANT3 are reported connected, ANT2 and ANT4 not.
        byte[] ant = getParam(new byte[]{CommandBuilder.PARAM_ANT});
        int mask = getIntParam(CommandBuilder.PARAM_ANT_CONNECT);
        if (ant == null || mask < 0) {
            return null;
        }
        List<AntennaConnectState> list = new ArrayList<>();
        for (int i = 0; i < ant[0]; i++) {
            // Ports are matched to AntennaEnum in declaration order, index i standing for port i +
            // 1.
            list.add(new AntennaConnectState(AntennaEnum.values()[i], (mask & (1 << i)) != 0));
        }
        return list;
    }

    @Override
    public boolean setRelayStatus(byte relayStatus) {
        return setParam(new byte[]{CommandBuilder.PARAM_RELAY}, new byte[]{relayStatus});
    }

    /**
     * One byte per input, 1 when it is high.
     */
    @Override
    public byte[] getInputStatus() {
        return getParam(new byte[]{CommandBuilder.PARAM_INPUT});
    }

    @Override
    public boolean setWorkMode(int mode) {
        return setIntParam(CommandBuilder.PARAM_WORK_MODE, mode);
    }

    @Override
    public int getWorkMode() {
        return getIntParam(CommandBuilder.PARAM_WORK_MODE);
    }

    @Override
    public boolean setTriggerWorkModePara(int inventoryTime, int rxGain, int holdTime, int autoShutdownTime) {
        // Four fields of 4 bytes each, field i at offset 4i, so holdTime fills bytes 8 to 11.
        byte[] value = new byte[16];
        int[] values = {inventoryTime, rxGain, holdTime, autoShutdownTime};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(CommandBuilder.intToBytes(values[i], 4), 0, value, i * 4, 4);
        }
        return setParam(new byte[]{CommandBuilder.PARAM_TRIGGER_PARA}, value);
    }

    /**
     * Inventory time, rx gain, hold time and auto shutdown time, as set.
     */
    @Override
    public int[] getTriggerWorkModePara() {
        byte[] value = getParam(new byte[]{CommandBuilder.PARAM_TRIGGER_PARA});
        // An answer shorter than 16 bytes gives null; bytes after the 16th are ignored.
        if (value == null || value.length < 16) {
            return null;
        }
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            values[i] = CommandBuilder.bytesToInt(java.util.Arrays.copyOfRange(value, i * 4, i * 4 + 4));
        }
        return values;
    }

    private boolean setAddress(int id, ReaderIPEntity entity) {
        if (entity == null || !StringUtility.isIP(entity.getIp())) {
            return false;
        }
        String text = entity.getIp() + "," + entity.getSubnetMask() + "," + entity.getGateway() + "," + entity.getPort();
        // The id is sent as a one-byte parameter code, and the text as bytes in the platform's
        // default charset.
        return setParam(new byte[]{(byte) id}, text.getBytes());
    }

    /**
     * The reader's own address, mask, gateway and port.
     */
    @Override
    public boolean setUhfReaderIP(ReaderIPEntity entity) {
        return setAddress(CommandBuilder.PARAM_READER_IP, entity);
    }

    @Override
    public ReaderIPEntity getUhfReaderIP() {
        return getAddressParam(CommandBuilder.PARAM_READER_IP);
    }

    /**
     * Where the reader sends its tags when it works on its own.
     */
    @Override
    public boolean setDestIP(ReaderIPEntity entity) {
        // Packed and checked the same way as the reader's own address, under a different parameter
        // code.
        return setAddress(CommandBuilder.PARAM_DEST_IP, entity);
    }

    @Override
    public ReaderIPEntity getDestIP() {
        return getAddressParam(CommandBuilder.PARAM_DEST_IP);
    }
}
