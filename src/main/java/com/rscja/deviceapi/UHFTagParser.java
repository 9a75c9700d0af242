/*
 * Decodes UHF RFID inventory replies from a reader into UHFTAGInfo objects. parseTagData splits
 * one tag record into PC, EPC, optional memory-bank data, phase or frequency point, RSSI and
 * antenna, steered by a TagInfoRule. parseTagDataWithAntenna decodes a fixed PC/EPC/TID/user/RSSI
 * layout. parseFrame, parseTagDataList and parseEpcTagList walk a multi-tag frame of
 * length-prefixed records and hand each record to one of those decoders or, for bare EPCs, decode
 * it inline. buildFlagMask separately turns a list of bank codes and a flag into a six-digit hex
 * mask; all methods are static and share only the debug switch and the log tag.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.TagInfoRule;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rfid标签数据解析类
 */
public class UHFTagParser {
    /**
     * Read only by the frame parsers, to gate their Log.d dumps of short frames; parseTagData logs
     * through LogUtility_qcom.isDebug() instead.
     */
    private static boolean debug = false;
    private static String logTag = "UHFProtocolParseBase";

    /**
     * Decodes one tag record laid out as PC (2 bytes), EPC, optional memory data, optional phase
     * (2) or frequency point (3), RSSI (2) and optional antenna (1). Trailing fields are located
     * from the end of the array, and everything between the EPC and them is memory data. Returns
     * null for null or under-3-byte input; a null tagInfoRule leaves antenna, phase and frequency
     * point off and mode at -1.
     */
    public static UHFTAGInfo parseTagData(byte[] rfidData, TagInfoRule tagInfoRule) {
        if (rfidData == null || rfidData.length == 0) {
            return null;
        }

        if (rfidData.length < 3) {
            return null;
        }

        // is need ant
        boolean containAnt = false;
        boolean isNeedPhase = false;
        boolean isNeedFrequencyPoint = false;
        int mode = -1;
        if (tagInfoRule != null) {
            if (tagInfoRule.getInventoryParameter() != null && tagInfoRule.getInventoryParameter().getResultData() != null) {
                isNeedPhase = tagInfoRule.getInventoryParameter().getResultData().isNeedPhase();
                isNeedFrequencyPoint = tagInfoRule.getInventoryParameter().getResultData().isNeedFrequencyPoint();
            }
            if (tagInfoRule.getInventoryModeEntity() != null) {
                mode = tagInfoRule.getInventoryModeEntity().getMode();
            }
            if (tagInfoRule.isBLEDevice()) {
                // && binds tighter than ||. With a frequency point, an even length means an
                // antenna byte is present; without one, an odd length does. Phase wins over the
                // frequency point, so with both flags the record carries no frequency point.
                boolean hasFrequencyPoint = isNeedFrequencyPoint && !isNeedPhase;
                if (rfidData.length % 2 == 0 && hasFrequencyPoint || rfidData.length % 2 != 0 && !hasFrequencyPoint) {
                    containAnt = true;
                }
            } else {
                // Non-BLE readers declare the antenna byte through the rule instead of having it
                // inferred from the record length.
                containAnt = tagInfoRule.isContainAnt();
            }
        }
        if (LogUtility_qcom.isDebug()) {
            LogUtility_qcom.myLogDebug(logTag, "parseReadTagDataEPC_TID_USER phase==> isContainAnt= " + containAnt + " isNeedPhase=" + isNeedPhase + "  isNeedFrequencyPoint=" + isNeedFrequencyPoint);
        }
        int i = 0;
        int packLength = rfidData.length;
        UHFTAGInfo rfidTagInfo = new UHFTAGInfo();
        rfidTagInfo.setTimestamp(System.currentTimeMillis());

        // PC
        byte[] PC = Arrays.copyOfRange(rfidData, i, i + 2);
        i += 2;
        rfidTagInfo.setPc(StringUtility.bytes2HexString2(PC, PC.length));
        // The top five bits of the first PC byte give the EPC length in 16-bit words; e.g.
        // PC[0]=0x30 gives 0x30>>3 = 6 words = 12 bytes.
        int epcLen = (((PC[0]) & 0XFF) >> 3) * 2;

        // EPC
        byte[] EPC = Arrays.copyOfRange(rfidData, i, i + epcLen);  //EPC
        String epc = StringUtility.bytes2HexString2(EPC, EPC.length);
        i += epcLen;
        rfidTagInfo.setEpcBytes(EPC);
        rfidTagInfo.setEPC(epc);
        // Keeps the EPC field non-null and empty when the PC announces zero EPC words.
        if (null == epc || epc.isEmpty()) {
            rfidTagInfo.setEPC("");
        }

        // Count of trailing bytes after the memory data: RSSI (2) plus the antenna byte if
        // present; phase or frequency bytes are added later, only when more data follows the EPC.
        int extraDataLength = 2;
        if (containAnt) {
            extraDataLength++;
        }

        // RSSI and antenna are read only if the record reaches past the EPC by at least the
        // trailer; taking them from the end keeps any memory data in between from shifting them.
        if (packLength >= i + extraDataLength) {
            byte[] rssi = new byte[2];
            byte[] ant = null;
            if (containAnt) {
                ant = Arrays.copyOfRange(rfidData, rfidData.length - 1, rfidData.length);
                rssi = Arrays.copyOfRange(rfidData, rfidData.length - 3, rfidData.length - 1);
            } else {
                rssi = Arrays.copyOfRange(rfidData, rfidData.length - 2, rfidData.length);
            }
            //  RSSI
            if (rssi != null) {
                int rssi2 = Integer.parseInt(StringUtility.bytes2HexString2(rssi, rssi.length), 16) & 0xFFFF;
                // The two RSSI bytes form an unsigned big-endian word whose distance below 65535,
                // in tenths, is the magnitude; e.g. bytes FC 18 = 64536, (65535-64536)/10 = 99.9,
                // stored as "-99.90".
                float rssiFrom = (65535 - rssi2) / 10f;

                // A magnitude of 0 (word 0xFFFF) or of 200 and above is reported as N/A.
                if (rssiFrom < 200f && rssiFrom > 0) {
                    DecimalFormat df = new DecimalFormat("##0.00");
                    rfidTagInfo.setRssi("-" + df.format(rssiFrom));
                } else {
                    rfidTagInfo.setRssi("N/A");
                }
            }
            // ANT
            if (ant != null) {
                // Antenna number as an unsigned decimal string, 0 to 255.
                rfidTagInfo.setAnt((ant[0] & 0xFF) + "");
            }
        }

        // Strictly longer than EPC plus RSSI/antenna means more bytes follow: phase or frequency
        // point and any memory data.
        if (packLength > i + extraDataLength) {
            if (isNeedPhase) {
                // Phase takes priority: with both flags set only 2 phase bytes are expected,
                // matching the BLE length rule above.
                extraDataLength += 2;
            } else if (isNeedFrequencyPoint) {
                extraDataLength += 3;
            }
            // Too short for the expected phase or frequency bytes, so the tag is returned with PC,
            // EPC, RSSI and antenna only.
            if (packLength < i + extraDataLength) {
                return rfidTagInfo;
            }
            // Each single-bank mode takes every byte between the EPC and the trailer as that
            // bank's data.
            if (mode == InventoryModeEntity.MODE_EPC_RESERVED) {
                byte[] mem = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);
                rfidTagInfo.setReserved(StringUtility.bytesHexString(mem, mem.length));
            } else if (mode == InventoryModeEntity.MODE_EPC_MEMORY_BANK_EPC) {
                byte[] mem = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);
                // The EPC-bank read is kept apart from the EPC parsed above, under the extra-data
                // key epcArea.
                rfidTagInfo.setExtraData("epcArea", StringUtility.bytesHexString(mem, mem.length));
            } else if (mode == InventoryModeEntity.MODE_EPC_MEMORY_BANK_TID) {
                // TID
                byte[] TID = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);
                rfidTagInfo.setTid(StringUtility.bytesHexString(TID, TID.length));
                rfidTagInfo.setTidBytes(TID);
            } else if (mode == InventoryModeEntity.MODE_EPC_MEMORY_BANK_USER) {
                // User
                byte[] User = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);
                rfidTagInfo.setUser(StringUtility.bytesHexString(User, User.length));
                rfidTagInfo.setUserBytes(User);
            } else if (mode == InventoryModeEntity.MODE_EPC_TID_M775AUTHENTICATION) {
                // TID followed by the M775 authentication data
                byte[] epcTidAuthentication = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);

                if (epcTidAuthentication.length > 12) {
                    // accessData
                    byte[] accessData = Arrays.copyOfRange(epcTidAuthentication, 12, epcTidAuthentication.length);
                    // Only exactly 22 bytes are split: the 44-char hex string gives 16 chars (8
                    // bytes) of shortened TID, 16 chars (8 bytes) of response and the last 12
                    // chars (6 bytes) of message; any other length leaves the authentication info
                    // unset.
                    if (accessData != null && accessData.length == 22) {
                        String hex = StringUtility.bytes2HexString(accessData, accessData.length);
                        UHFTAGInfo.M775AuthenticationInfo m775AuthenticationInfo = new UHFTAGInfo.M775AuthenticationInfo();
                        String ShortenedTidHex = hex.substring(0, 16);
                        String Response_Hex = hex.substring(16, 32);
                        String MessageHex = hex.substring(32);
                        m775AuthenticationInfo.setShortenedTidHex(ShortenedTidHex);
                        m775AuthenticationInfo.setResponseHex(Response_Hex);
                        m775AuthenticationInfo.setMessageHex(MessageHex);
                        rfidTagInfo.setM775AuthenticationInfo(m775AuthenticationInfo);
                    }
                }

                // TID
                if (epcTidAuthentication.length >= 12) {
                    byte[] TID = Arrays.copyOfRange(epcTidAuthentication, 0, 12);
                    rfidTagInfo.setTid(StringUtility.bytes2HexString(TID, TID.length));
                    rfidTagInfo.setTidBytes(TID);
                }
            } else {
                // Other modes: more than 12 memory bytes means a 12-byte TID followed by user
                // data, while 12 or fewer are all stored as TID; e.g. 20 memory bytes give a
                // 12-byte TID and an 8-byte user bank.
                if (packLength > i + extraDataLength + 12) {
                    // TID
                    byte[] TID = Arrays.copyOfRange(rfidData, i, i + 12);

                    i += 12;
                    rfidTagInfo.setTid(StringUtility.bytes2HexString2(TID, TID.length));
                    rfidTagInfo.setTidBytes(TID);

                    // User
                    byte[] User = Arrays.copyOfRange(rfidData, i, packLength - extraDataLength);
                    rfidTagInfo.setUserBytes(User);
                    rfidTagInfo.setUser(StringUtility.bytes2HexString2(User, User.length));

                } else {
                    // TID
                    byte[] TID = Arrays.copyOfRange(rfidData, i, rfidData.length - extraDataLength);
                    rfidTagInfo.setTid(StringUtility.bytes2HexString2(TID, TID.length));
                    rfidTagInfo.setTidBytes(TID);
                }
            }

            if (isNeedFrequencyPoint && !isNeedPhase) {
                // The 3-byte frequency point sits just before the RSSI, big-endian, divided by
                // 1000; e.g. bytes 0E 0A 3D = 920125 give 920.125.
                byte[] phase = Arrays.copyOfRange(rfidData, rfidData.length - extraDataLength, rfidData.length - extraDataLength + 3);
                int firstByte = (0x000000FF & phase[0]);
                int secondByte = (0x000000FF & phase[1]);
                int thirdByte = (0x000000FF & phase[2]);
                float frequencyPoint = ((firstByte << 16) | (secondByte << 8) | thirdByte) / 1000f;
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogDebug(logTag, "parseReadTagDataEPC_TID_USER frequency==> " + StringUtility.bytes2HexString(phase));
                }
                rfidTagInfo.setFrequencyPoint(frequencyPoint);
            } else if (isNeedPhase) {
                // The 2 phase bytes sit just before the RSSI and are stored as an unsigned
                // big-endian value from 0 to 65535.
                byte[] phase = Arrays.copyOfRange(rfidData, rfidData.length - extraDataLength, rfidData.length - extraDataLength + 2);
                byte phase1 = phase[0];
                byte phase2 = phase[1];
                if (LogUtility_qcom.isDebug()) {
                    LogUtility_qcom.myLogDebug(logTag, "parseReadTagDataEPC_TID_USER phase==> " + StringUtility.bytes2HexString(phase));
                }
                rfidTagInfo.setPhase((phase1 & 0xff) << 8 | phase2 & 0xff);
            }
        }

        return rfidTagInfo;
    }

    /**
     * Decodes a record laid out as PC and EPC, then, when at least 12 bytes follow the EPC, a
     * 12-byte TID and optional user data, then RSSI and an optional antenna byte. Unlike
     * parseTagData it reads the RSSI forward from the current offset, so containAnt only sets how
     * many trailing bytes are kept out of the user data.
     */
    public static UHFTAGInfo parseTagDataWithAntenna(byte[] rfidData, boolean containAnt) {
        if (rfidData == null || rfidData.length == 0) {
            return null;
        }

        if (rfidData.length < 3) {
            return null;
        }

        int i = 0;
        int packLength = rfidData.length;
        UHFTAGInfo rfidTagInfo = new UHFTAGInfo();
        rfidTagInfo.setTimestamp(System.currentTimeMillis());

        // PC
        byte[] PC = Arrays.copyOfRange(rfidData, i, i + 2);
        i += 2;
        rfidTagInfo.setPc(StringUtility.bytes2HexString2(PC, PC.length));
        int epcLen = (((PC[0]) & 0XFF) >> 3) * 2;

        // EPC
        byte[] EPC = Arrays.copyOfRange(rfidData, i, i + epcLen);  //EPC
        String epc = StringUtility.bytes2HexString2(EPC, EPC.length);
        i += epcLen;
        rfidTagInfo.setEpcBytes(EPC);
        rfidTagInfo.setEPC(epc);
        if (null == epc || epc.isEmpty()) {
            rfidTagInfo.setEPC("");
        }

        int extraDataLength = 2;
        if (containAnt) {
            extraDataLength++;
        }

        // With fewer than 12 bytes after the EPC there is no TID, and the else branch reads the
        // RSSI straight after the EPC.
        if (packLength >= i + 12) {
            // TID
            byte[] TID = Arrays.copyOfRange(rfidData, i, i + 12);

            i += 12;
            rfidTagInfo.setTid(StringUtility.bytes2HexString2(TID, TID.length));
            rfidTagInfo.setTidBytes(TID);

            // User data exists only if more than three bytes follow the TID; it ends 2 or 3 bytes
            // before the end depending on containAnt, leaving i on the RSSI. E.g. a 40-byte record
            // with a 12-byte EPC and containAnt true: TID 14..25, user 26..36, RSSI 37..38,
            // antenna 39.
            if (packLength - 3 > i) {
                // User
                byte[] User = Arrays.copyOfRange(rfidData, i, packLength - extraDataLength);
                rfidTagInfo.setUserBytes(User);
                rfidTagInfo.setUser(StringUtility.bytes2HexString2(User, User.length));
                i += User.length;
            }

            // RSSI
            byte[] rssi = null;
            if (packLength >= i + 2) {
                rssi = Arrays.copyOfRange(rfidData, i, i + 2);
            }
            byte[] ant = null;
            // An antenna byte is read whenever a third byte follows the RSSI, whatever containAnt
            // says.
            if (rfidData.length >= i + 3) {
                ant = Arrays.copyOfRange(rfidData, i + 2, i + 3);
            }
            if (rssi != null) {
                int rssi2 = Integer.parseInt(StringUtility.bytes2HexString2(rssi, rssi.length), 16) & 0xFFFF;
                float rssiFrom = (65535 - rssi2) / 10f;
                if (rssiFrom < 200f && rssiFrom > 0) {
                    DecimalFormat df = new DecimalFormat("##0.00");
                    rfidTagInfo.setRssi("-" + df.format(rssiFrom));
                } else {
                    rfidTagInfo.setRssi("N/A");
                }
            }
            // ANT
            if (ant != null) {
                rfidTagInfo.setAnt((ant[0] & 0xFF) + "");
            }
        } else {
            // RSSI
            byte[] rssi = null;
            // No TID here, so the RSSI sits directly after the EPC, followed by the antenna byte
            // if the record is long enough.
            if (rfidData.length >= i + 2) {
                rssi = Arrays.copyOfRange(rfidData, i, i + 2);
            }
            if (rssi != null) {
                int rssi2 = Integer.parseInt(StringUtility.bytes2HexString2(rssi, rssi.length), 16) & 0xFFFF;
                float rssiFrom = (65535 - rssi2) / 10f;

                if (rssiFrom < 200f && rssiFrom > 0) {
                    DecimalFormat df = new DecimalFormat("##0.00");
                    rfidTagInfo.setRssi("-" + df.format(rssiFrom));
                } else {
                    rfidTagInfo.setRssi("N/A");
                }
            }

            // ANT
            byte[] ant = null;
            if (rfidData.length >= i + 3) {
                ant = Arrays.copyOfRange(rfidData, i + 2, i + 3);
            }
            if (ant != null) {
                rfidTagInfo.setAnt((ant[0] & 0xFF) + "");
            }
        }

        return rfidTagInfo;
    }

    /**
     * Builds a mask from bank codes 16, 32, 48, 64 and 80 and a flag of 16, 32, 48 or 64. Each
     * bank sets a base bit (0x80000, 0x20000, 0x8000, 0x2000, 0x800, two bits apart) plus bits
     * derived from that base: flag 16 adds base>>10, 48 adds base>>1, base>>10 and base>>11, 64
     * adds base>>1 and base>>11, and 32 adds nothing. Unknown codes are ignored, and duplicates
     * change nothing because bits are ORed.
     */
    public static String buildFlagMask(ArrayList<Integer> bankList, int flag) {
        if (bankList == null || bankList.size() == 0) {
            // An empty or null list and a flag outside the four accepted values both throw
            // IllegalArgumentException without a message.
            throw new IllegalArgumentException();
        }

        if (flag != 16 && flag != 32 && flag != 48 && flag != 64) {
            throw new IllegalArgumentException();
        }

        int flagMask = 0;
        for (int bank : bankList) {
            switch (bank) {
                case 16:
                    if (flag == 16) {
                        flagMask = flagMask | 0x200;
                    } else if (flag == 48) {
                        flagMask = flagMask | 0x40300;
                    } else if (flag == 64) {
                        flagMask = flagMask | 0x40100;
                    }
                    flagMask = flagMask | 0x80000;
                    break;

                case 32:
                    if (flag == 16) {
                        flagMask = flagMask | 0x80;
                    } else if (flag == 48) {
                        flagMask = flagMask | 0x100C0;
                    } else if (flag == 64) {
                        flagMask = flagMask | 0x10040;
                    }
                    flagMask = flagMask | 0x20000;
                    break;

                case 48:
                    if (flag == 16) {
                        flagMask = flagMask | 0x20;
                    } else if (flag == 48) {
                        flagMask = flagMask | 0x4030;
                    } else if (flag == 64) {
                        flagMask = flagMask | 0x4010;
                    }
                    flagMask = flagMask | 0x8000;
                    break;

                case 64:
                    if (flag == 16) {
                        flagMask = flagMask | 0x8;
                    } else if (flag == 48) {
                        flagMask = flagMask | 0x100C;
                    } else if (flag == 64) {
                        flagMask = flagMask | 0x1004;
                    }
                    flagMask = flagMask | 0x2000;
                    break;

                case 80:
                    if (flag == 16) {
                        flagMask = flagMask | 0x2;
                    } else if (flag == 48) {
                        flagMask = flagMask | 0x403;
                    } else if (flag == 64) {
                        flagMask = flagMask | 0x401;
                    }
                    flagMask = flagMask | 0x800;
                    break;

                default:
                    break;
            }
        }

        // Left-pads to six hex digits; the largest possible mask is below 0x100000, so the string
        // never exceeds six. E.g. bank 16 with flag 16 gives 0x80200, "80200", padded to "080200";
        // no recognised bank gives "000000".
        String targetStrBin = Integer.toHexString(flagMask).toUpperCase();
        if (targetStrBin.length() != 6) {
            targetStrBin = "000000".substring(targetStrBin.length()) + targetStrBin;
        }

        return targetStrBin;
    }

    /**
     * Decodes a reader frame held in cmdInfo.data. Command 131 carries a single tag record.
     * Otherwise the frame holds a two-byte big-endian remain count, a tag-count byte and that many
     * records, each prefixed by a one-byte length; command 227 has one leading byte before these.
     * Returns null when no tag could be parsed.
     */
    public static ArrayList<UHFTAGInfo> parseFrame(DataHandleBase.CmdInfo cmdInfo, TagInfoRule tagInfoRule) {
        if (cmdInfo == null || cmdInfo.data == null) {
            return null;
        }
        if (cmdInfo.cmd == 131) {
            UHFTAGInfo uhftagInfo = parseTagData(cmdInfo.data, tagInfoRule);
            if (uhftagInfo == null) {
                return null;
            }
            ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
            uhftagInfos.add(uhftagInfo);
            return uhftagInfos;
        }

        if (cmdInfo.data.length <= 1) {
            return null;
        }

        // Frames of 2 to 4 bytes carry no records, so a single placeholder marked invalidTag with
        // the big-endian index is returned; for command 227 the index comes from bytes 1 and 2.
        if (cmdInfo.data.length < 5) {
            byte index1 = cmdInfo.data[0];
            byte index2 = cmdInfo.data[1];
            int index;
            if (cmdInfo.cmd == 227) {
                index = ((index2 & 0xFF) << 8) | (cmdInfo.data[2] & 0xFF);
            } else {
                index = ((index1 & 0xFF) << 8) | (index2 & 0xFF);
            }
            ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
            UHFTAGInfo uhftagInfo = new UHFTAGInfo();
            uhftagInfo.setIndex(index);
            uhftagInfo.setExtraData("invalidTag", "true");
            uhftagInfos.add(uhftagInfo);
            if (debug) {
                Log.d(logTag, "parseReadTagDataEPC_TID_USER==> " + StringUtility.bytes2HexString(cmdInfo.data));
            }
            return uhftagInfos;
        }

        ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
        int n = 0;
        if (cmdInfo.cmd == 227) {
            n++;
        }
        // E.g. data 00 05 02 0E ... gives remain 5 and two records, the first 14 bytes long; every
        // tag from this frame gets remain as its index.
        int remain = ((cmdInfo.data[n] & 0xFF) << 8) | (cmdInfo.data[n + 1] & 0xFF);
        int tagSize = (cmdInfo.data[n + 2] & 0xFF);
        n += 3;
        for (int i = 0; i < tagSize; i++) {
            int len = cmdInfo.data[n] & 0xFF;
            n++;
            // A record length running past the buffer ends parsing; tags decoded so far are kept.
            if (n + len > cmdInfo.data.length) {
                break;
            }

            // tag数据
            byte[] tagData = Arrays.copyOfRange(cmdInfo.data, n, n + len);
            UHFTAGInfo uhftagInfo = parseTagData(tagData, tagInfoRule);
            // Records parseTagData rejects (under 3 bytes) are skipped but still stepped over.
            if (uhftagInfo != null) {
                uhftagInfo.setIndex(remain);
                uhftagInfos.add(uhftagInfo);
            }

            n = n + len;
            // Stopping once the buffer is used up keeps the next length-byte read in range when
            // tagSize overstates the records present.
            if (n >= cmdInfo.data.length) {
                break;
            }
        }

        if (uhftagInfos.size() > 0) {
            return uhftagInfos;
        } else {
            return null;
        }
    }

    /**
     * Same frame layout as parseFrame, without a command byte or single-record case. Each record
     * is decoded by parseTagDataWithAntenna with no antenna byte, and remain is stored both as
     * remain and as index.
     */
    public static ArrayList<UHFTAGInfo> parseTagDataList(byte[] dataList){
        if(dataList == null){
            return null;
        }
        if(dataList.length <= 1){
            return null;
        }

        if(dataList.length < 5){
            byte index1 = dataList[0];
            byte index2 = dataList[1];
            int index = ((index1 & 0xFF) << 8) | (index2 & 0xFF);
            ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
            UHFTAGInfo uhftagInfo = new UHFTAGInfo();
            uhftagInfo.setIndex(index);
            uhftagInfo.setExtraData("invalidTag", "true");
            uhftagInfos.add(uhftagInfo);
            if(debug)
                Log.d(logTag, "parseReadTagDataEPC_TID_USER==> " + StringUtility.bytes2HexString(dataList));
            return uhftagInfos;
        }

        ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
        int n = 0;
        int remain = ((dataList[n] & 0xFF) << 8) | (dataList[n + 1] & 0xFF);
        int tagSize = (dataList[n + 2] & 0xFF);
        n += 3;
        for (int i = 0; i < tagSize; i++) {
            int len = dataList[n] & 0xFF;
            n++;
            if(n + len > dataList.length){
                break;
            }

            // tag数据
            byte[] tagData = Arrays.copyOfRange(dataList, n, n + len);
            UHFTAGInfo uhftagInfo = parseTagDataWithAntenna(tagData, false);
            if(uhftagInfo != null){
                uhftagInfo.setRemain(remain);
                uhftagInfo.setIndex(remain);
                uhftagInfos.add(uhftagInfo);
            }

            n = n + len;
            if (n >= dataList.length) {
                break;
            }
        }

        if (uhftagInfos.size() > 0) {
            return uhftagInfos;
        } else {
            return null;
        }
    }

    /**
     * Frame of bare EPCs: after the remain word and the count, each record is a length byte
     * followed by that many EPC bytes, with no PC, RSSI or antenna, so the EPC is copied directly.
     */
    public static ArrayList<UHFTAGInfo> parseEpcTagList(byte[] dataList){
        if(dataList == null){
            return null;
        }
        if(dataList.length <= 1){
            return null;
        }

        if(dataList.length < 5){
            byte index1 = dataList[0];
            byte index2 = dataList[1];
            int index = ((index1 & 0xFF) << 8) | (index2 & 0xFF);
            ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
            UHFTAGInfo uhftagInfo = new UHFTAGInfo();
            uhftagInfo.setIndex(index);
            uhftagInfo.setExtraData("invalidTag", "true");
            uhftagInfos.add(uhftagInfo);
            if(debug)
                Log.d(logTag, "parseReadTagData_EPC==> " + StringUtility.bytes2HexString(dataList));
            return uhftagInfos;
        }

        ArrayList<UHFTAGInfo> uhftagInfos = new ArrayList<UHFTAGInfo>();
        int n = 0;
        int remain = ((dataList[n] & 0xFF) << 8) | (dataList[n + 1] & 0xFF);
        int tagSize = dataList[n + 2] & 0xFF;
        n += 3;

        UHFTAGInfo tagInfo;
        for(int i = 0; i < tagSize; i++) {
            // Checked before the length byte is read, so a count larger than the records present
            // ends the loop instead of reading past the end.
            if (n >= dataList.length) {
                break;
            }
            tagInfo = new UHFTAGInfo();
            tagInfo.setTimestamp(System.currentTimeMillis());
            tagInfo.setRemain(remain);
            tagInfo.setIndex(remain);
            n++;
            // dataList[n-1] is the length byte just stepped over; a record running past the buffer
            // ends parsing and keeps the tags gathered so far.
            if(n + (dataList[n-1] & 0xff) > dataList.length){
                break;
            }
            tagInfo.setEpcBytes(Arrays.copyOfRange(dataList, n, n + (dataList[n-1] & 0xff)));
            if (tagInfo.getEpcBytes() != null) {
                tagInfo.setEPC(StringUtility.bytes2HexString2(tagInfo.getEpcBytes(), tagInfo.getEpcBytes().length));
            }
            uhftagInfos.add(tagInfo);
            n = n + (dataList[n - 1] & 0xFF);
        }

        // An empty result is reported as null rather than as an empty list, the same as in the
        // other frame parsers.
        if (uhftagInfos.size() > 0) {
            return uhftagInfos;
        } else {
            return null;
        }
    }
}
