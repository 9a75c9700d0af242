/*
 * Drives ISO 14443 Type A card operations through a USB transport. Each method builds a command
 * whose first byte is an opcode, followed by its arguments, and sends it with transceive. A reply
 * counts as success only when it is non-null and its byte at index 1 is 0; the payload begins at
 * index 2. Methods prefixed fm11 send 0xE0 followed by a sub-command byte. requestTypeA chains
 * request, anticollision and select as three separate exchanges and stops at the first failure.
 */
package com.rscja.team.qcom.r1.hf15693;

import com.rscja.deviceapi.entity.HF14443RequestEntity;
import com.rscja.deviceapi.exception.RFIDArgumentException;
import com.rscja.deviceapi.interfaces.IHF14443A;
import com.rscja.team.qcom.usb.UsbTransport;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.Arrays;

public class Hf14443AReader extends BaseRfidReader implements IHF14443A {
    private static final String EMPTY_TAG = "";
    private UsbTransport transport;

    public Hf14443AReader(UsbTransport usbTransport) {
        this.transport = usbTransport;
    }


    /**
     * 寻卡，并激活TypeA卡(ISO14443-3 TypeA)
     *
     * @param req request code
     * @return {@link HF14443RequestEntity}, or null on failure
     */
    public HF14443RequestEntity activateTypeA(byte req) {
        byte[] frame = new byte[]{(byte) 0x41, req};
        byte[] rsp = transport.transceive(frame);
        // The same check, a null reply or a non-zero byte at index 1, decides failure in every
        // method of this class.
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "activateTypeA null!");
            return null;
        }
        // Example: reply 00 00 04 00 04 11 22 33 44 gives ATQA 04 00. The UID length 4 at index 4
        // then yields UID 11 22 33 44. The mask reads lengths above 127 as unsigned.
        byte[] atqa = Arrays.copyOfRange(rsp, 2, 4);
        byte[] uid = Arrays.copyOfRange(rsp, 5, 5 + (rsp[4] & 0xFF));
        return HF14443RequestEntity.builder(atqa, uid);
    }

    public boolean fm11WritePage(byte page, byte[] data) {
        // Only the first four bytes of data are sent, so data must hold at least four.
        byte[] frame = new byte[]{(byte) 0xe0, (byte) 0xa2, page, data[0], data[1], data[2], data[3]};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTWritePage null!");
            return false;
        }
        return true;
    }

    public boolean fm11Authenticate(byte[] key) {
        // Sends only the first four key bytes, after the sub-command 0x1B.
        byte[] frame = new byte[]{(byte) 0xe0, (byte) 0x1b, key[0], key[1], key[2], key[3]};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTAuthen null!");
            return false;
        }
        return true;
    }

    public byte[] fm11ReadFast(int offset, int len) {
        // offset and len are cast to byte, keeping only their low 8 bits; for example, 300 is sent
        // as 44.
        byte[] frame = new byte[]{(byte) 0xe0, (byte) 0x3a, (byte) offset, (byte) len};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTReadFast null!");
            return null;
        }
        if (rsp.length < 4) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTReadFast data.length<4!");
            return null;
        }
        // Drops the two leading bytes and the last two bytes. Example: a 10-byte reply yields its
        // bytes 2 to 7, six bytes in all.
        return Arrays.copyOfRange(rsp, 2, rsp.length - 2);
    }

    @Override
    public boolean authentication(byte keyType, byte sector, byte[] Key) throws RFIDArgumentException {
        // The key must be exactly 6 bytes; any other length throws before a command is sent.
        if (Key == null || Key.length != 6) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "invalid parameter!");
            throw new RFIDArgumentException("invalid parameter!");
        }

        // Opcode 0x45, key type, sector, then the six key bytes: 9 bytes in all.
        byte[] frame = new byte[]{0x45, keyType, sector, Key[0], Key[1], Key[2], Key[3], Key[4], Key[5]};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "authentication null!");
            return false;
        }
        return true;
    }

    public byte[] fm11Read(byte page) {
        byte[] frame = new byte[]{(byte) 0xe0, 0x30, page};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTRead null!");
            return null;
        }
        if (rsp.length < 4) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "fm11NTRead data.length<4!");
            return null;
        }
        // Trimmed like fm11ReadFast: two bytes off the front and two off the end.
        return Arrays.copyOfRange(rsp, 2, rsp.length - 2);
    }

    @Override
    public byte[] cpuCommand(byte[] data) {
        // Prefixes opcode 0x67 to the caller's bytes, so data must not be null. On success, the
        // reply from index 2 to the end is returned.
        byte[] frame = new byte[1 + data.length];
        frame[0] = 0x67;
        int i = 0;
        for (byte b : data)
            frame[++i] = b;
        byte[] rsp = transport.transceive(frame);
        if (rsp != null && rsp[1] == 0) {
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        } else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "cpuCommand fail!");
        return null;
    }

    @Override
    public byte[] ratsTypeA() {
        byte[] frame = new byte[]{0x50};
        byte[] rsp = transport.transceive(frame);
        if (rsp != null && rsp[1] == 0) {
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        } else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "ratsTypeA fail!");
        return null;
    }

    @Override
    public byte[] readBlock(byte block) {
        // Opcode 0x46 and the block number. On success, the reply from index 2 onward is returned.
        byte[] request = new byte[]{0x46, block,};
        byte[] rsp = transport.transceive(request);

        if (rsp != null && rsp[1] == 0)
            return Arrays.copyOfRange(rsp, 2, rsp.length);
        else
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "readBlock fail!");
        return null;
    }

    @Override
    public HF14443RequestEntity requestTypeA() {
        // Defaults to 0x52 (REQA).
        return requestTypeA(0x52);
    }

    @Override
    public HF14443RequestEntity requestTypeA(int reqType) {
        String failMsg = "";

        // only WUPA (0x26) is taken as given, anything else becomes REQA (0x52)
        byte req = (byte) (reqType != 0x26 ? 0x52 : reqType);
        // request TypeA
        byte[] frame = new byte[]{(byte) 0x40, req};
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            failMsg = "not found card!";
            LogUtility_qcom.myLogDebug(EMPTY_TAG, failMsg);
            return null;
        }
        // Kept because its bytes 2 and 3 are returned as ATQA.
        byte[] requestRsp = rsp;

        // anticoll
        frame = new byte[]{(byte) 0x42};
        rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            failMsg = "anticoll fail!";
            LogUtility_qcom.myLogDebug(EMPTY_TAG, failMsg);
            return null;
        }
        // Its bytes from index 2 to the end become the UID.
        byte[] anticollRsp = rsp;

        // selectType
        frame = new byte[]{(byte) 0x43};
        // The select reply is only checked for status; its content is not returned.
        rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            failMsg = "selectType fail!";
            LogUtility_qcom.myLogDebug(EMPTY_TAG, failMsg);
            return null;
        }

        // ATQA and UID without the [opcode, status] headers, as activateTypeA gives them.
        return HF14443RequestEntity.builder(Arrays.copyOfRange(requestRsp, 2, 4), Arrays.copyOfRange(anticollRsp, 2, anticollRsp.length));
    }

    @Override
    public boolean writeBlock(byte block, byte[] writeData) throws RFIDArgumentException {
        // Exactly 16 bytes are required; any other length throws before a command is sent.
        if (writeData == null || writeData.length != 16) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "invalid parameter!");
            throw new RFIDArgumentException("invalid parameter!");
        }

        // Opcode 0x47, the block number, then the 16 data bytes. idx starts at 1 and is
        // pre-incremented, so the data fills indices 2 to 17.
        byte[] frame = new byte[2 + 16];
        frame[0] = 0x47;
        frame[1] = block;
        int idx = 1;
        for (int i = 0; i < 16; i++) {
            frame[++idx] = writeData[i];
        }
        byte[] rsp = transport.transceive(frame);
        if (rsp == null || rsp[1] != 0) {
            LogUtility_qcom.myLogDebug(EMPTY_TAG, "writeBlock fail!");
            return false;
        }

        return true;
    }
}
