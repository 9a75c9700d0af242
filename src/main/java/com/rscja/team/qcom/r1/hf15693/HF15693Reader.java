/*
 * Reads, writes and locks tag memory and the AFI and DSFID values through a reader reached over a
 * UsbTransport. Each private helper builds a byte command: a command byte, a type byte, then
 * either address and count fields or an 8-byte psd followed by those fields. It trims the buffer
 * to the bytes used, sends it with transport.sendAndReceive and treats reply byte 1 equal to zero
 * as success. The public methods pick the type from the tag type in an HF15693RequestEntity, which
 * request15693 builds from an inventory reply plus a system-info query. AFI and DSFID writes are
 * confirmed by reading system info back, where DSFID sits at index 9 and AFI at index 10.
 */
package com.rscja.team.qcom.r1.hf15693;

import com.rscja.deviceapi.entity.HF15693RequestEntity;
import com.rscja.deviceapi.interfaces.IHF15693;
import com.rscja.team.qcom.usb.UsbTransport;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class HF15693Reader extends BaseRfidReader implements IHF15693 {
    private static final String TAG = "HF15693";
    /**
     * Every command in this class goes through this transport's sendAndReceive; it is set only in
     * the constructor.
     */
    private UsbTransport transport;

    public HF15693Reader(UsbTransport transport) {
        this.transport = transport;
    }

    /**
     * Returns 0 when reply byte 1 is zero. It returns -1 when type exceeds 10 or the reply is null
     * or nonzero, and -2 when a type that needs a psd gets a psdLen other than 8.
     */
    private int writeBlock(int type, byte[] psd, int psdLen, int addr, int count, byte[] data, int dataLen) {
        byte[] cmd = new byte[256];
        int i;
        if (type > 10) {
            return -1;
        }

        cmd[0] = (byte) 0xA3;
        cmd[1] = (byte) type;
        int iReturn = -1;

        // Fits the payload length to whole 4-byte blocks matched to count. dataLen 8 with count 1
        // becomes 4, and dataLen 3 or 6 with count 1 also becomes 4. dataLen 5 with count 3 is
        // more than 5/4+1 = 2 blocks, so it rounds up to 8.
        if ((dataLen % 4) == 0) {
            if (count <= (dataLen / 4)) {
                dataLen = 4 * count;
            }
        } else {
            if (count > (dataLen / 4 + 1)) {
                dataLen += 4 - dataLen % 4;
            } else {
                dataLen = 4 * count;
            }
        }

        byte nLen = (byte) dataLen;
        // Types 0, 1, 4, 5 and 8 carry no psd. Type 8 alone sends a two-byte address, low byte
        // first: addr 0x0123 goes out as 0x23 then 0x01.
        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            if (type == 8) {
                cmd[2] = (byte) addr;
                cmd[3] = (byte) (addr >> 8);
                cmd[4] = (byte) count;
                i = 5;
            } else {
                cmd[2] = (byte) addr;
                cmd[3] = (byte) count;
                i = 4;
            }
        } else {
            // Every other type up to 10 needs exactly eight psd bytes, placed right after the
            // header and before address and count.
            if (psdLen != 8) {
                return -2;
            }
            i = 2;
            for (int j = 0; j < psdLen; j++, i++) {
                cmd[i] = psd[j];
            }
            cmd[i++] = (byte) addr;
            cmd[i++] = (byte) count;
        }

        // bytes past the end of data are sent as zero padding
        for (int j = 0; j < nLen; j++, i++) {
            cmd[i] = j < data.length ? data[j] : 0;
        }
        // Without this trim the unused tail of the 256-byte buffer would be sent as part of the
        // command.
        cmd = Arrays.copyOf(cmd, i);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        // A null reply from the transport counts as failure, the same as a nonzero status byte.
        if (recvBuffer != null && recvBuffer[1] == 0) {
            iReturn = 0;
        } else {
            LogUtility_qcom.myLogDebug(TAG, "HF15693Write fail!");
        }
        return iReturn;
    }

    /**
     * Sends only the header, or the header plus psd, with no further argument. It succeeds only
     * when reply bytes 1 and 2 are both zero.
     */
    private boolean sendLockAfi(int type, byte[] psd, int psdLen) {
        byte[] cmd = new byte[256];
        int i;
        if (type > 10) {
            return false;
        }
        cmd[0] = (byte) 0xA8;
        cmd[1] = (byte) type;
        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            i = 2;
        } else {
            if (psdLen != 8) {
                return false;
            }
            i = 2;
            for (int j = 0; j < psdLen; j++, i++) {
                cmd[i] = psd[j];
            }
        }

        cmd = Arrays.copyOf(cmd, i);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        return recvBuffer != null && recvBuffer[1] == 0 && recvBuffer[2] == 0;
    }

    /**
     * Success needs a zero status and a read-back byte 10 equal to nAfi, so a status-zero reply
     * whose value did not change still returns false. The byte is sign-extended before comparing,
     * which matches writeAFI widening a byte to int.
     */
    private boolean sendWriteAfi(int type, byte[] psd, int psdLen, int nAfi) {
        byte[] cmd = new byte[256];
        int i;
        if (type > 10) {
            return false;
        }
        cmd[0] = (byte) 0xA7;
        cmd[1] = (byte) type;

        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            cmd[2] = (byte) nAfi;
            i = 3;
        } else {
            if (psdLen != 8) {
                return false;
            }
            i = 2;
            for (int j = 0; j < psdLen; j++, i++) {
                cmd[i] = psd[j];
            }
            cmd[i++] = (byte) nAfi;
        }

        cmd = Arrays.copyOf(cmd, i);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        // Only reply byte 1 is checked before verifying, whereas the DSFID write also requires
        // byte 2 to be zero.
        if (recvBuffer != null && recvBuffer[1] == 0) {
            LogUtility_qcom.myLogDebug(TAG, "HF15693WriteAFI ==> GetSystemInfo!");
            byte[] sysInfo = getSystemInfo(type, psd);
            if (sysInfo != null) {
                LogUtility_qcom.myLogDebug(TAG, "HF15693WriteAFI ==> sysInfo=" + StringUtility.bytesHexString(sysInfo));
            }
            return sysInfo != null && sysInfo.length > 10 && sysInfo[10] == nAfi;
        } else {
            return false;
        }
    }


    /**
     * Uses the same header, address and psd layout as writeBlock, without a payload.
     */
    private byte[] readBlock(int type, byte[] psd, int psdLen, int addr, int count) {
        byte[] cmd = new byte[256];
        int i = 0;
        if (type > 10) {
            return null;
        }

        cmd[i++] = (byte) 0xA2;
        cmd[i++] = (byte) type;

        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            if (type == 8) {
                cmd[i++] = (byte) addr;
                cmd[i++] = (byte) (addr >> 8);
                cmd[i++] = (byte) count;
            } else {
                cmd[i++] = (byte) addr;
                cmd[i++] = (byte) count;
            }
        } else {
            if (psdLen != 8) {
                return null;
            }
            for (int j = 0; j < psdLen; j++, i++) {
                cmd[i] = psd[j];
            }
            cmd[i++] = (byte) addr;
            cmd[i++] = (byte) count;
        }

        cmd = Arrays.copyOf(cmd, i);  //将cmd数组调整为i长度
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        byte[] resultData = null;

        if (recvBuffer != null && recvBuffer[1] == 0) {
            // The first three reply bytes are dropped, so a 7-byte reply yields 4 data bytes.
            resultData = Arrays.copyOfRange(recvBuffer, 3, recvBuffer.length);
        } else {
            LogUtility_qcom.myLogDebug(TAG, "HF15693Read fail!");
        }
        return resultData;
    }

    /**
     * Same framing and success test as sendLockAfi, with a different command byte.
     */
    private boolean sendLockDsfid(int type, byte[] psd, int psdLen) {
        byte[] cmd = new byte[256];
        int i;
        if (type > 10) {
            return false;
        }

        cmd[0] = (byte) 0xAA;
        cmd[1] = (byte) type;
        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            i = 2;
        } else {
            if (psdLen != 8) {
                return false;
            }
            i = 2;
            for (int j = 0; j < psdLen; i++, j++) {
                cmd[i] = psd[j];
            }
        }

        cmd = Arrays.copyOf(cmd, i);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        return recvBuffer != null && recvBuffer[1] == 0 && recvBuffer[2] == 0;
    }

    /**
     * The DSFID byte follows the header, or the psd for types that carry one. Success needs reply
     * bytes 1 and 2 both zero, then a read-back system info whose byte 9 equals nDsfid.
     */
    private boolean sendWriteDsfid(int type, byte[] psd, int psdLen, int nDsfid) {
        byte[] cmd = new byte[256];
        int i;
        if (type > 10) {
            return false;
        }
        cmd[0] = (byte) 0xA9;
        cmd[1] = (byte) type;
        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            i = 2;
        } else {
            if (psdLen != 8) {
                return false;
            }
            i = 2;
            for (int j = 0; j < psdLen; j++, i++) {
                cmd[i] = psd[j];
            }
        }
        cmd[i++] = (byte) nDsfid;
        cmd = Arrays.copyOf(cmd, i);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        if (recvBuffer != null && recvBuffer[1] == 0 && recvBuffer[2] == 0) {
            byte[] sysInfo = getSystemInfo(type, psd);
            return sysInfo != null && sysInfo.length > 9 && sysInfo[9] == nDsfid;
        } else {
            return false;
        }
    }

    //获取系统信息
    public byte[] getSystemInfo(int type, byte[] psd) {
        // The psd-carrying branch checks psd.length itself rather than taking a length argument. A
        // result is returned only when reply bytes 1 and 2 are both zero, and it is the reply from
        // index 3 on. Callers here read DSFID at index 9 and AFI at index 10 of it.
        byte[] cmd = new byte[512];
        int i;
        if (type > 10) {
            return null;
        }
        cmd[0] = (byte) 0xAB;
        cmd[1] = (byte) type;
        if (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) {
            i = 2;
            cmd = Arrays.copyOf(cmd, i);
        } else {
            if (psd.length != 8) {
                return null;
            }
            i = 2;
            for (byte aPsd : psd) {
                cmd[i] = aPsd;
                i++;
            }
            cmd = Arrays.copyOf(cmd, i);
        }
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        byte[] resultData = null;
        if (recvBuffer != null && recvBuffer[1] == 0 && recvBuffer[2] == 0) {
            resultData = Arrays.copyOfRange(recvBuffer, 3, recvBuffer.length);
        } else {
            LogUtility_qcom.myLogDebug(TAG, "GetSystemInfo fail!");
        }
        return resultData;
    }

    @Override
    public boolean lockAFI() {
        // Type 0 makes the command just two bytes, with no psd.
        return this.sendLockAfi(0, null, 0);
    }

    @Override
    public boolean lockDsfid() {
        return this.sendLockDsfid(0, null, 0);
    }

    @Override
    public byte[] read(HF15693RequestEntity entity, int address) {
        // uid is passed as the psd, but type 0 skips it, so only the address and a count of one
        // block are sent. EM4033 returns null without sending anything.
        byte[] uid = entity.getUid();
        byte[] resultData;
        if (entity.getType() == HF15693RequestEntity.TagType.EM4033) { //EM4033 read fail!
            return null;
        } else if (entity.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
            resultData = this.readBlock(0, uid, uid.length, address, 1);
        } else {
            resultData = this.readBlock(0, uid, uid.length, address, 1);
        }
        return resultData;
    }

    @Override
    public HF15693RequestEntity request15693() {
        // The copy keeps three bytes, so the fourth buffer byte is never sent.
        byte[] cmd = new byte[4];
        cmd[0] = (byte) 0xA0;
        cmd[1] = (byte) 1;
        cmd[2] = (byte) 0;
        cmd = Arrays.copyOf(cmd, 3);
        byte[] recvBuffer = transport.sendAndReceive(cmd);
        // A reply too short to hold the uid counts as failure.
        if (recvBuffer != null && recvBuffer[1] == 0 && recvBuffer.length >= 12) {
            // uidByte starts at reply byte 2, so uid[k] is reply byte k+4. With the 12-byte
            // minimum, that covers reply bytes 4 to 11.
            byte[] uidByte = Arrays.copyOfRange(recvBuffer, 2, recvBuffer.length);
            byte[] uid = new byte[8];
            for (int i = 0; i < 8; i++) {
                uid[i] = uidByte[i + 2];
            }
            HF15693RequestEntity.Builder builder = new HF15693RequestEntity.Builder();
            HF15693RequestEntity.TagType tagType = HF15693RequestEntity.TagType.UNKNOWN;
            // With at least 12 reply bytes, uidByte has at least 10, so this test always passes.
            if (uidByte.length > 8) {
                // uidByte[8] is reply byte 10, the same byte as uid[6]. Any value not listed
                // leaves the type UNKNOWN.
                switch (uidByte[8]) {
                    case 2:
                        tagType = HF15693RequestEntity.TagType.STLRIS64K;
                        break;
                    case 4:
                        tagType = HF15693RequestEntity.TagType.ICODE2;
                        break;
                    case 7:
                        tagType = HF15693RequestEntity.TagType.TI2048;
                        break;
                    case 0x16:
                        tagType = HF15693RequestEntity.TagType.EM4033;
                        break;
                    default:
                        tagType = HF15693RequestEntity.TagType.UNKNOWN;
                        break;
                }
            }
            builder.setType(tagType);
            builder.setUid(uid);

            // EM4033 gets no system-info query and returns with only type and uid set.
            if (tagType == HF15693RequestEntity.TagType.EM4033) {
                return builder.create();
            }

            byte[] sysInfo;
            // STLRIS64K queries with type 8 and every other type with type 0; neither sends a psd.
            if (tagType == HF15693RequestEntity.TagType.STLRIS64K) {
                sysInfo = this.getSystemInfo(8, null);
            } else {
                sysInfo = this.getSystemInfo(0, null);
            }
            // AFI and DSFID are set together only when index 10 exists. A shorter or failed reply
            // leaves both unset, and the entity is still returned.
            if (sysInfo != null && sysInfo.length > 10) {
                builder.setAfi(sysInfo[10]);
                builder.setDesfid(sysInfo[9]);
            }
            return builder.create();
        } else {
            LogUtility_qcom.myLogDebug(TAG, "HF15693Inventory fail!");
        }
        return null;
    }

    @Override
    public boolean write(HF15693RequestEntity entity, int address, byte[] data) {
        // TI2048 writes with type 4 and every other tag type with type 0. Both skip the psd, so
        // psdLen 0 is never checked. With count 1, a 3-byte payload is padded with one zero byte
        // and a 6-byte payload is cut to its first 4 bytes.
        byte[] uid = entity.getUid();

        int ret = -1;
        if (entity.getType() == HF15693RequestEntity.TagType.ICODE2) {
            ret = this.writeBlock(0, uid, 0, address, 1, data, (byte) data.length);
        } else if (entity.getType() == HF15693RequestEntity.TagType.TI2048) {
            ret = this.writeBlock(4, uid, 0, address, 1, data, (byte) data.length);
        } else {
            if (entity.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
                ret = this.writeBlock(0, uid, 0, address, 1, data, (byte) data.length);
            } else {
                ret = this.writeBlock(0, uid, 0, address, 1, data, (byte) data.length);
            }
        }

        return ret == 0;
    }

    @Override
    public boolean writeAFI(HF15693RequestEntity entity, byte afi) {

        // TI2048 uses type 4 and other tag types type 0. Both take the no-psd branch, so the null
        // psd is never read, including in the system-info read-back.
        if (entity.getType() == HF15693RequestEntity.TagType.ICODE2) {
            return this.sendWriteAfi(0, null, 0, afi);
        } else if (entity.getType() == HF15693RequestEntity.TagType.TI2048) {
            return this.sendWriteAfi(4, null, 0, afi);
        } else {
            if (entity.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
                return this.sendWriteAfi(0, null, 0, afi);
            } else {
                return this.sendWriteAfi(0, null, 0, afi);
            }
        }
    }

    @Override
    public boolean writeDsfid(HF15693RequestEntity entity, byte dsfid) {

        // Uses the same type choice as writeAFI, and the null psd is likewise never read.
        if (entity.getType() == HF15693RequestEntity.TagType.ICODE2) {
            return this.sendWriteDsfid(0, null, 0, dsfid);
        } else if (entity.getType() == HF15693RequestEntity.TagType.TI2048) {
            return this.sendWriteDsfid(4, null, 0, dsfid);
        } else {
            if (entity.getType() == HF15693RequestEntity.TagType.STLRIS64K) {
                return this.sendWriteDsfid(0, null, 0, dsfid);
            } else {
                return this.sendWriteDsfid(0, null, 0, dsfid);
            }
        }
    }


}
