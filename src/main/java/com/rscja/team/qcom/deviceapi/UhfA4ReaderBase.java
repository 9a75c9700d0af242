/*
 * Maps the A4 reader interface onto the shared frame-reader logic, one method at a time. Tag
 * memory calls are reordered and forwarded to the protected helpers of UhfFrameReaderBase; without
 * a filter they pass zero filter fields and null filter data. Device settings become parameter
 * reads and writes or actions, and outputs and inputs use extended GPIO command frames. Input
 * reports arrive through the link's GpioDataHandler and are pulled with pollGpioReport. The
 * callback and reverse setting are kept here and pushed to whichever handler exists.
 * setUpgradeUHFServiceData sends the image packets and then the stop frame.
 */
package com.rscja.team.qcom.deviceapi;

import com.rscja.deviceapi.entity.GPIStateEntity;
import com.rscja.deviceapi.entity.GPOEntity;
import com.rscja.deviceapi.entity.ReaderIPEntity;
import com.rscja.deviceapi.entity.WifiConfig;
import com.rscja.deviceapi.interfaces.IGPIStateCallback;
import com.rscja.deviceapi.interfaces.IUHFA4;
import com.rscja.deviceapi.interfaces.IUpgradeProgress;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.datahandle.GpioDataHandler;
import com.rscja.team.qcom.rs232utils.Rs232ExtendedCommands;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An A4 fixed reader on any link: what IUHFA4 adds to the shared reader logic, in the A4
 * argument order (filter first, then the target). Outputs 1 to 4 and the Wiegand data lines are
 * the A4 setting sub-codes 0x0E to 0x13; inputs come as 0xA2 reports with sub-code 0x14.
 */
public abstract class UhfA4ReaderBase extends UhfFrameReaderBase implements IUHFA4 {
    /**
     * Builds the output and input frames and judges the output replies; this one instance serves
     * every output method and inputStatus.
     */
    private final Rs232ExtendedCommands outputCommands = new Rs232ExtendedCommands();
    /**
     * Read once per packet by setUpgradeUHFServiceData; null means no progress is reported.
     */
    private IUpgradeProgress upgradeProgress = null;
    /**
     * Kept here so a link made later gets it through setUpGpioDataHandler; it also decides the bit
     * flip in inputStatus.
     */
    private boolean gpiStateReverse = false;
    /**
     * Held for the same reason; it is pushed into each GpioDataHandler and never called from this
     * class.
     */
    private IGPIStateCallback gpiCallback = null;

    /** The frame handler of the link, which routes tags, input reports and replies; null with no link. */
    protected abstract GpioDataHandler getGpioDataHandler();

    /** The next queued input report, or null at once. */
    protected abstract DataHandleBase.CmdInfo pollGpioReport();

    @Override
    public String readData(String accessPwd, int memBank, int startAddr, int wrCnt) {
        // Zero filter bank, pointer and length with null filter data send the request unfiltered;
        // the result is the words read as a hex string, or null.
        return readTagData(accessPwd, 0, 0, 0, null, memBank, startAddr, wrCnt);
    }

    @Override
    public String readData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, int memBank, int sa, int cnt) {
        return readTagData(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData, memBank, sa, cnt);
    }

    @Override
    public boolean writeData(String accessPwd, int memBank, int startAddr, int wrCnt, String strData) {
        // Same unfiltered form as readData; strData must be exactly wrCnt words of hex (4 hex
        // digits per word, spaces ignored), or nothing is sent.
        return writeTagData(accessPwd, 0, 0, 0, null, memBank, startAddr, wrCnt, strData);
    }

    @Override
    public boolean writeData(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, int memBank, int sa, int cnt, String newData) {
        return writeTagData(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData, memBank, sa, cnt, newData);
    }

    @Override
    public boolean writeDataToEpc(String filterAccessPwd, String newEPC) {
        // The EPC length decides the PC word written ahead of it, so newEPC must be a whole number
        // of words.
        return writeTagEpc(filterAccessPwd, 0, 0, 0, null, newEPC);
    }

    @Override
    public boolean writeDataToEpc(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, String newEPC) {
        return writeTagEpc(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData, newEPC);
    }

    @Override
    public boolean eraseData(String accessPwd, int memBank, int startAddr, int wrCnt) {
        // A wrCnt of zero or less returns false without sending.
        return eraseTagData(accessPwd, 0, 0, 0, null, memBank, startAddr, wrCnt);
    }

    @Override
    public boolean eraseData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int memBank, int startAddr, int wrCnt) {
        return eraseTagData(filterAccessPwd, filterMemBank, filterStartAddr, filterLength, filterData, memBank, startAddr, wrCnt);
    }

    @Override
    public boolean lockMem(String filterAccessPwd, String lockStr) {
        // lockStr must be the 6 hex digits from generateLockCode, or nothing is sent.
        return lockTag(filterAccessPwd, 0, 0, 0, null, lockStr);
    }

    @Override
    public boolean lockMem(String filterAccessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData, String lockStr) {
        return lockTag(filterAccessPwd, filterMemBank, filterSa, filterCnt, filterData, lockStr);
    }

    @Override
    public boolean killTag(String accessPwd) {
        // accessPwd is used as the kill password.
        return killTagWith(accessPwd, 0, 0, 0, null);
    }

    @Override
    public boolean killTag(String accessPwd, int filterMemBank, int filterSa, int filterCnt, String filterData) {
        return killTagWith(accessPwd, filterMemBank, filterSa, filterCnt, filterData);
    }

    /**
     * Writes length words of the USER bank from startAddr; wrCnt, the words per block, is the
     * reader's business.
     */
    @Override
    public boolean blockWriteData(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int startAddr, int length, int wrCnt, String lockData) {
        // Bank 3 is passed with length as the word count, so lockData must hold length*4 hex
        // digits: for length 2 that is 8 digits, such as 11112222.
        return writeTagData(CommandBuilder.CMD_BLOCK_WRITE, filterAccessPwd, filterMemBank, filterStartAddr, filterLength, filterData, 3, startAddr, length, lockData);
    }

    /**
     * Permalocks (lockType 1) or reads (0) length blocks of the USER bank from block startAddr.
     */
    @Override
    public boolean uhfBlockPermalock(String filterAccessPwd, int filterMemBank, int filterStartAddr, int filterLength, String filterData, int startAddr, int length, int wrCnt, int lockType, byte[] lockData) {
        // lockData is sent after the lockType byte as the block mask.
        return blockPermalockTag(filterAccessPwd, filterMemBank, filterStartAddr, filterLength, filterData, 3, startAddr, length, lockType, lockData);
    }

    @Override
    public void setBuzzerOn(int timeMs) {
        // The duration travels as a 4-byte integer; whether the action succeeded is not returned.
        action(CommandBuilder.ACTION_BUZZER, CommandBuilder.intToBytes(timeMs, 4));
    }

    @Override
    public void setBuzzerOff() {
        // Off is the same buzzer action with a duration of 0.
        action(CommandBuilder.ACTION_BUZZER, CommandBuilder.intToBytes(0, 4));
    }

    @Override
    public boolean rebootDevice() {
        return action(CommandBuilder.ACTION_REBOOT, null);
    }

    private boolean setText(int id, String text) {
        // A null text returns false without sending; the bytes come from String.getBytes, which
        // uses the platform default charset.
        return text != null && setParam(new byte[]{(byte) id}, text.getBytes());
    }

    @Override
    public String getCsn() {
        return getStringParam(CommandBuilder.PARAM_CSN);
    }

    @Override
    public boolean setCsn(String data) {
        return setText(CommandBuilder.PARAM_CSN, data);
    }

    /**
     * "dhcp", or "ip,mask,gateway" for a fixed address.
     */
    @Override
    public String getEthernetIpConfig() {
        return getStringParam(CommandBuilder.PARAM_ETHERNET);
    }

    @Override
    public boolean setEthernetIpDynamicAssign() {
        return setText(CommandBuilder.PARAM_ETHERNET, "dhcp");
    }

    @Override
    public boolean setEthernetConfigInfo(ReaderIPEntity config) {
        // All three addresses are checked with StringUtility.isIP before anything is sent; one bad
        // address returns false.
        if (config == null || !StringUtility.isIP(config.getIp()) || !StringUtility.isIP(config.getSubnetMask())
                || !StringUtility.isIP(config.getGateway())) {
            return false;
        }
        // Sent as one comma-separated string, the same form getEthernetIpConfig reads back.
        return setText(CommandBuilder.PARAM_ETHERNET, config.getIp() + "," + config.getSubnetMask() + "," + config.getGateway());
    }

    /**
     * The SSID of the Wi-Fi network set with setWifiConfigInfo.
     */
    @Override
    public String getWifiInfo() {
        String config = getStringParam(CommandBuilder.PARAM_WIFI_CONFIG);
        // The stored value is the SSID and the password joined by a newline. The split is limited
        // to 2, so the SSID comes out whole, and a value with no newline is returned entire.
        return config == null ? null : config.split("\n", 2)[0];
    }

    @Override
    public boolean setWifiConfigInfo(WifiConfig config) {
        // An empty SSID is refused. A null password is sent as empty, so the stored value always
        // has the newline that getWifiInfo splits on.
        return config != null && !StringUtility.isEmpty(config.getSsid())
                && setText(CommandBuilder.PARAM_WIFI_CONFIG, config.getSsid() + "\n" + (config.getPassword() == null ? "" : config.getPassword()));
    }

    /**
     * The address the reader has on Wi-Fi, "ip,mask,gateway".
     */
    @Override
    public String getWifiIpConfig() {
        return getStringParam(CommandBuilder.PARAM_WIFI_IP);
    }

    @Override
    public boolean openWifi() {
        return setIntParam(CommandBuilder.PARAM_WIFI, 1);
    }

    @Override
    public boolean closeWifi() {
        return setIntParam(CommandBuilder.PARAM_WIFI, 0);
    }

    @Override
    public ReaderIPEntity getReaderCurrentIp() {
        // Null unless the reader's answer splits into at least four comma fields, the last of them
        // the port.
        return getAddressParam(CommandBuilder.PARAM_CURRENT_IP);
    }

    @Override
    public String getAndroidDeviceHardwareVersion() {
        return getStringParam(CommandBuilder.PARAM_HARDWARE_VERSION);
    }

    public String getEthernetMac() {
        return getStringParam(CommandBuilder.PARAM_ETHERNET_MAC);
    }

    @Override
    public boolean setUHFServicePort(int flag) {
        return setIntParam(CommandBuilder.PARAM_SERVICE_PORT, flag);
    }

    @Override
    public String getUHFServiceVersion() {
        return getStringParam(CommandBuilder.PARAM_SERVICE_VERSION);
    }

    /**
     * Hands the GPI callback and the reverse setting to a link's frame handler, for a link made
     * after they were set.
     */
    protected void setUpGpioDataHandler(GpioDataHandler gpioDataHandler) {
        // Both values are set together, so the handler never has only one of them current.
        gpioDataHandler.setGPIStateCallback(gpiCallback);
        gpioDataHandler.setGPIStateReverse(gpiStateReverse);
    }

    @Override
    public void setGPIStateCallback(IGPIStateCallback uhfGPIOStateCallback) {
        gpiCallback = uhfGPIOStateCallback;
        // With no link yet, the value is only stored; the next link gets it through
        // setUpGpioDataHandler.
        if (getGpioDataHandler() != null) {
            setUpGpioDataHandler(getGpioDataHandler());
        }
    }

    /**
     * Inputs are reported inverted (a low line reads 1); with reverse on, as the lines are.
     */
    @Override
    public void setGPIStateReverse(boolean isReverse) {
        gpiStateReverse = isReverse;
        if (getGpioDataHandler() != null) {
            setUpGpioDataHandler(getGpioDataHandler());
        }
    }

    /**
     * Asks the reader for its inputs. While a GPI callback is set, the reports go to it and this
     * returns null.
     */
    @Override
    public List<GPIStateEntity> inputStatus() {
        // Drains stale reports so the loop below can only see the answer to this request.
        while (pollGpioReport() != null) {
            // older reports
        }
        // A failed send returns null without waiting.
        if (!send(outputCommands.getGpioStateCmd())) {
            return null;
        }
        // Polls every 5 ms until a report of at least 3 bytes arrives or timeOut ms have passed.
        long end = System.currentTimeMillis() + timeOut;
        while (System.currentTimeMillis() < end) {
            DataHandleBase.CmdInfo report = pollGpioReport();
            if (report != null && report.data.length >= 3) {
                // Bytes 1 and 2 form a 16-bit state. Bit 0 clear makes the call return null, and
                // bits 1 to 4 are GPI1 to GPI4. For data[1]=0x00 and data[2]=0x0B the state is
                // 1011 in binary: GPI1 bit 1, GPI2 0, GPI3 1, GPI4 0. Without reverse the list
                // then reads 0,1,0,1.
                int state = (report.data[1] & 0xFF) << 8 | (report.data[2] & 0xFF);
                if ((state & 0x01) == 0) {
                    return null;
                }
                List<GPIStateEntity> list = new ArrayList<>();
                for (int i = 1; i <= 4; i++) {
                    int bit = (state >> i) & 0x01;
                    list.add(new GPIStateEntity("GPI" + i, gpiStateReverse ? bit : 1 - bit));
                }
                return list;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with null.
                return null;
            }
        }
        return null;
    }

    /**
     * The data of the reply to an output command, or null without a reply.
     */
    private byte[] output(byte[] command) {
        // Uses sendAndReceive directly rather than request, so errCode is untouched and the
        // isSuccess checks see the raw reply data.
        DataHandleBase.CmdInfo reply = sendAndReceive(command, timeOut);
        return reply == null ? null : reply.data;
    }

    @Override
    public boolean output1On() {
        // Each output has its own sub-command pair; 1 switches it on, 0 off, and the matching
        // isSuccess method judges the reply.
        return outputCommands.isSuccess14(output(outputCommands.sendCommand14(1)));
    }

    @Override
    public boolean output1Off() {
        return outputCommands.isSuccess14(output(outputCommands.sendCommand14(0)));
    }

    @Override
    public boolean output2On() {
        return outputCommands.isSuccess15(output(outputCommands.sendCommand15(1)));
    }

    @Override
    public boolean output2Off() {
        return outputCommands.isSuccess15(output(outputCommands.sendCommand15(0)));
    }

    @Override
    public boolean output3On() {
        return outputCommands.isSuccess16(output(outputCommands.sendCommand16(1)));
    }

    @Override
    public boolean output3Off() {
        return outputCommands.isSuccess16(output(outputCommands.sendCommand16(0)));
    }

    @Override
    public boolean output4On() {
        return outputCommands.isSuccess17(output(outputCommands.sendCommand17(1)));
    }

    @Override
    public boolean output4Off() {
        return outputCommands.isSuccess17(output(outputCommands.sendCommand17(0)));
    }

    @Override
    public boolean outputWgData0On() {
        return outputCommands.isSuccess18(output(outputCommands.sendCommand18(1)));
    }

    @Override
    public boolean outputWgData0Off() {
        return outputCommands.isSuccess18(output(outputCommands.sendCommand18(0)));
    }

    @Override
    public boolean outputWgData1On() {
        return outputCommands.isSuccess19(output(outputCommands.sendCommand19(1)));
    }

    @Override
    public boolean outputWgData1Off() {
        return outputCommands.isSuccess19(output(outputCommands.sendCommand19(0)));
    }

    /**
     * Each entity names GPO1..GPO4, WG_DATA0 or WG_DATA1 and a state, 1 on or 0 off; other names
     * are skipped.
     */
    @Override
    public void outputOnAndOff(List<GPOEntity> gpoList) {
        if (gpoList == null) {
            return;
        }
        for (GPOEntity entity : gpoList) {
            // Any state other than 1 switches the line off.
            int state = entity.getState() == 1 ? 1 : 0;
            switch (entity.getName()) {
                case "GPO1":
                    // Replies are not checked, and a failure does not stop the remaining entries.
                    output(outputCommands.sendCommand14(state));
                    break;
                case "GPO2":
                    output(outputCommands.sendCommand15(state));
                    break;
                case "GPO3":
                    output(outputCommands.sendCommand16(state));
                    break;
                case "GPO4":
                    output(outputCommands.sendCommand17(state));
                    break;
                case "WG_DATA0":
                    output(outputCommands.sendCommand18(state));
                    break;
                case "WG_DATA1":
                    output(outputCommands.sendCommand19(state));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void setUpgradeProgress(IUpgradeProgress iUpgradeProgress) {
        this.upgradeProgress = iUpgradeProgress;
    }

    @Override
    public void readyUpgradeUHFService() {
        // Sent through request, so errCode reflects the reply, but the outcome is discarded. The
        // upgrade frames here pass 1 where the base class's uhfJump2Boot family passes 0.
        request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_JUMP_BOOT, 1, null));
    }

    @Override
    public boolean startUpgradeUHFService() {
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_START_UPDATE, 1, null)) != null;
    }

    /**
     * Sends the whole service image in 1024-byte packets, then finishes the upgrade; the progress
     * callback gets the percentage sent after each packet.
     */
    @Override
    public boolean setUpgradeUHFServiceData(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        // Packets are cut at 1024-byte steps, and the last takes the remainder. For 2500 bytes the
        // sizes are 1024, 1024 and 452, and progress reports 40, 81 and 100 (integer division).
        for (int offset = 0; offset < bytes.length; offset += 1024) {
            byte[] packet = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 1024));
            // A packet without a successful reply ends the upgrade with false, and the stop frame
            // is not sent.
            if (request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_UPDATING, 1, packet)) == null) {
                return false;
            }
            // Read once into a local, so a concurrent setUpgradeProgress(null) cannot clear it
            // between the check and the call.
            IUpgradeProgress progress = upgradeProgress;
            if (progress != null) {
                progress.onProgress((offset + packet.length) * 100 / bytes.length);
            }
        }
        // The stop frame goes only after every packet succeeded, and its reply decides the result.
        return request(uhfProtocolParse.buildUpdate(CommandBuilder.CMD_STOP_UPDATE, 1, null)) != null;
    }
}
