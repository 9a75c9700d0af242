/*
 * Turns a stream of serial bytes into complete protocol frames and queues them for lookup by
 * command code. parseBytes joins each new chunk onto the bytes left over from earlier calls. A
 * byte-by-byte state machine then checks header, length, checksum and the 0x0D 0x0A trailer, and
 * appends one CmdInfo per valid frame to a shared copy-on-write list. Unconsumed tail bytes are
 * kept for the next call. getCmd, getCmds and removeCmds take matching entries out of that list
 * and drop stale entries (older than 10 seconds) met during the scan, while reset empties both the
 * queue and the leftover bytes.
 */
package com.rscja.team.qcom.rs232utils;

import android.os.SystemClock;

import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 解析串口数据
 */
public class UhfProtocolParser {
    private String logTag = "UHFProtocolParseBase";
    /**
     * Parsed frames in arrival order, shared by parseBytes, which appends, and the get and remove
     * methods, which take entries out.
     */
    private CopyOnWriteArrayList<CmdInfo> cmdList = null;
    /**
     * Bytes received but not yet consumed by a complete frame; null when nothing is pending.
     */
    private byte[] pendingBuffer;

    public UhfProtocolParser() {
        cmdList = new CopyOnWriteArrayList<>();
        pendingBuffer = null;
    }

    // 清除所有命令
    private void clearCmdList() {
        cmdList.clear();
    }

    private void addCmd(CmdInfo cmd) {
        cmdList.add(cmd);
        LogUtility_qcom.myLogDebug(logTag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytesHexString(cmd.frame));
    }

    /**
     * 获取解析出来指定的命令
     */
    public CmdInfo getCmd(int cmd, int controlWord) {
        // Returns and removes the first entry with this command code whose controlWord matches,
        // where -1 accepts any controlWord, or null if none does; the scan stops at the first hit.
        if (cmdList.isEmpty()) {
            return null;
        }

        LogUtility_qcom.myLogDebug(logTag, "getCmd  =>>  cmd" + cmd + "  controlWord=" + controlWord);
        CmdInfo result = null;
        // The iterator walks a snapshot, so removing an entry does not skip the next one.
        for (CmdInfo cmdInfo : cmdList) {
            LogUtility_qcom.myLogDebug(logTag, "cmdInfo.cmd" + cmdInfo.cmd + "  controlWord=" + cmdInfo.controlWord);
            if (cmdInfo.cmd == cmd) {
                LogUtility_qcom.myLogDebug(logTag, "cmdInfo.cmd == cmd  =" + cmd);
                if (controlWord == -1 || controlWord == cmdInfo.controlWord) {
                    result = cmdInfo;
                    cmdList.remove(result);
                    break;
                }
            }

            // Reached only for entries that did not match, since a match breaks out above, so a
            // matching entry is returned however old it is while a stale non-match is discarded;
            // entries after the match are not checked at all.
            if ((SystemClock.elapsedRealtime() - cmdInfo.timestamp) > 10 * 1000) //超过10秒钟的命令删除
                cmdList.remove(cmdInfo);
        }

        return result == null ? null : result;
    }

    /**
     * 获取解析出来指定的命令
     */
    public List<CmdInfo> getCmds(int cmd) {
        // Same as removeCmds with -1: every entry with this command is removed and returned, or
        // null when there are none.
        return removeCmds(cmd, -1);
    }

    /**
     * 解析出串口数据帧格式|-0xA5 |-0x5A |数据字节数(2个字节) |-命令 |-命令执行结果 |-(数据) |-校验和 |-0x0D |-0x0A 实现串口命令识别算法 a）每当接收到新的数据时，与当有用数据合并，作为新的待处理数据 b）从新的待处理数据中，是否有完整的帧格式 c）如果有，取出完整的帧格式，并记录最后一帧数据的位置，继续执行计算校验和操作 d）当是否出现数据有误现象，如出现，将认为这部分数据属于垃圾数据，将其删除 e）依次类推，如解析出一个完整的帧，则将结果发送到缓存队列，并将标记之前的数据删除
     */
    public void parseBytes(byte[] buffer) {
        // Empty input changes nothing, so the leftover bytes stay as they were.
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // Leftover bytes go first so a frame split across two reads is seen whole; e.g. 4 pending
        // bytes plus 6 new ones give a 10-byte buffer.
        if (pendingBuffer != null && pendingBuffer.length > 0) {
            LogUtility_qcom.myLogDebug(logTag, "合并数据!");
            byte[] bytes_join = new byte[buffer.length + pendingBuffer.length];
            System.arraycopy(pendingBuffer, 0, bytes_join, 0, pendingBuffer.length);
            System.arraycopy(buffer, 0, bytes_join, pendingBuffer.length, buffer.length);
            pendingBuffer = bytes_join;
        } else
            pendingBuffer = buffer;

        // Each state tells which byte is expected next: after the two header bytes come length
        // high (stateSync2), length low (stateLengthHigh), command (stateLengthLow), data
        // (stateCommand), checksum (stateData), 0x0D (stateChecksum) and 0x0A
        // (stateCarriageReturn).
        final int stateIdle = 0;
        final int stateSync1 = 1;
        final int stateSync2 = 2;
        final int stateLengthHigh = 3;
        final int stateLengthLow = 4;
        final int stateCommand = 5;
        final int stateData = 6;
        final int stateChecksum = 7;
        final int stateCarriageReturn = 8;
        final int stateLineFeed = 9;

        final int HEADER_BYTE_1 = 0xA5;
        final int HEADER_BYTE_2 = 0x5A;
        final int CARRIAGE_RETURN = 0x0D; // 回车符
        final int LINE_FEED = 0x0A;

        byte fillValue = 0;
        // Holds one frame's data bytes; the length check below caps the data at 2040 bytes, so
        // 2048 is always enough.
        byte[] dataBuffer = new byte[2048];
        // Raw length bytes kept so the rebuilt frame repeats them exactly; index 1 holds the high
        // byte, index 0 the low byte.
        byte[] lengthBuffer = new byte[2];
        int currentState = stateIdle; // 初始状态
        int calculatedChecksum = 0; // 计算后的校验和
        int dataLength = 0; // 数据的总字节数
        int currentCommand = 0; // 命令字
        int indexInData = 0; // 数据部分的索引
        boolean isPacketComplete = false; // 是否解析完一个数据包
        Arrays.fill(dataBuffer, fillValue);

        // endIndex ends up one past the last byte of the last complete frame, and everything
        // before it counts as consumed; it stays 0 if no frame completes, so the whole buffer is
        // kept.
        int intPos = 0;
        int endIndex = 0;
        for (int i = 0; i < pendingBuffer.length; i++) {
            // 获取当前字节并转为无符号整数
            int byteValue = pendingBuffer[i] & 0xFF;
            switch (currentState) {
                case stateIdle:
                    // Any byte other than 0xA5 is skipped as garbage, and every byte seen in this
                    // state clears the per-frame working values so a failed frame leaves nothing
                    // behind.
                    if (byteValue == HEADER_BYTE_1) {
                        currentState = stateSync1;
                    } else {
                        currentState = stateIdle; // 保持状态机
                    }
                    Arrays.fill(dataBuffer, fillValue);
                    calculatedChecksum = 0;
                    dataLength = 0;
                    indexInData = 0;
                    isPacketComplete = false;
                    break;

                case stateSync1:
                    if (byteValue == HEADER_BYTE_2) {
                        currentState = stateSync2;
                    } else if (byteValue != HEADER_BYTE_1) {
                        currentState = stateIdle;
                    }
                    break;

                case stateSync2:
                    lengthBuffer[1] = (byte) byteValue; // 存储数据长度的高字节
                    // The checksum is the XOR of the two length bytes, the command byte and every
                    // data byte; header and trailer are not included.
                    calculatedChecksum ^= byteValue; // 计算校验和
                    dataLength = byteValue * 256; // 长度的高字节
                    currentState = stateLengthHigh;
                    break;

                case stateLengthHigh:
                    lengthBuffer[0] = (byte) byteValue; // 存储数据长度的低字节
                    calculatedChecksum ^= byteValue; // 计算校验和
                    dataLength += byteValue; // 总长度 = 高字节 + 低字节

                    // 验证数据长度的合法范围
                    if (dataLength < 8 || dataLength > 2048) {
                        currentState = stateIdle; // 长度不合法，返回初始状态
                    } else {
                        dataLength = dataLength - 8; // 调整长度（排除其他字段）
                        currentState = stateLengthLow;
                    }
                    break;

                case stateLengthLow:
                    // 这里处理命令字段
                    calculatedChecksum ^= byteValue; // 更新校验和
                    currentCommand = byteValue;
                    // 如果数据长度为 0，则跳过数据部分
                    if (dataLength > 0) {
                        currentState = stateCommand; // 切换到数据接收状态
                    } else {
                        currentState = stateData; // 直接进入校验和状态
                    }
                    break;

                case stateCommand:
                    // 数据长度为 0 时返回初始状态
                    if (dataLength == 0) {
                        currentState = stateIdle;
                        break;
                    }

                    // 处理数据部分
                    if (indexInData < dataLength) {
                        calculatedChecksum ^= byteValue; // 更新校验和
                        dataBuffer[indexInData++] = (byte) byteValue; // 存储数据

                        // 如果数据接收完毕，进入校验和状态
                        if (indexInData >= dataLength) {
                            currentState = stateData;
                        }
                    }
                    break;

                case stateData:
                    // 解析校验和
                    if (calculatedChecksum == byteValue) {
                        currentState = stateChecksum; // 校验和正确，继续
                    } else {
                        currentState = stateIdle; // 校验和不正确，重置状态机
                    }
                    break;

                case stateChecksum:
                    if (byteValue == CARRIAGE_RETURN) { // 判断是否是 0x0D
                        currentState = stateCarriageReturn;
                    } else {
                        currentState = stateIdle;
                    }
                    break;

                case stateCarriageReturn:
                    if (byteValue == LINE_FEED) { // 判断是否是 0x0A
                        currentState = stateIdle; // 数据包完成，重置状态机
                        isPacketComplete = true; // 标记数据包接收完成
                        // The end position is recorded only when the closing 0x0A arrives, so a
                        // trailing partial frame stays in the leftover bytes.
                        intPos = i;
                        endIndex = intPos + 1;
                    } else {
                        currentState = stateIdle;
                    }
                    break;

                default:
                    Arrays.fill(dataBuffer, fillValue);
                    currentState = stateIdle; // 异常状态，重置为空闲
                    calculatedChecksum = 0;
                    dataLength = 0;
                    indexInData = 0;
                    isPacketComplete = false;
                    break;
            }

            if (isPacketComplete) {
                isPacketComplete = false;
                // Bounds memory when nobody consumes frames: the entire queue is discarded once it
                // passes 100000 entries.
                if (cmdList.size() > 100000) {
                    LogUtility_qcom.myLogDebug(logTag, "缓存数据过多先清空!");
                    clearCmdList();
                }

                CmdInfo cmdInfo = new CmdInfo();
                cmdInfo.cmd = currentCommand;

                if (dataLength > 0) {
                    byte[] payload = Arrays.copyOf(dataBuffer, dataLength);
                    cmdInfo.payload = payload;
                    // controlWord is the first data byte taken as a signed byte, so 0x80 to 0xFF
                    // appear as -128 to -1; frames without data keep controlWord 0.
                    cmdInfo.controlWord = payload[0];
                } else {
                    cmdInfo.payload = new byte[0];
                }

                // The frame is rebuilt from the parsed fields rather than sliced from
                // pendingBuffer, laid out as header, length, command, data, checksum, 0x0D 0x0A;
                // with 2 data bytes it is 10 bytes long.
                byte[] frame = new byte[dataLength + 8];
                frame[0] = (byte) 0xA5; // 起始标志
                frame[1] = (byte) 0x5A; // 起始标志
                frame[2] = lengthBuffer[1]; // 数据长度
                frame[3] = lengthBuffer[0]; // 数据长度
                frame[4] = (byte) currentCommand; // 命令字
                if (dataLength > 0) {
                    for (int j = 0; j < dataLength; j++) {
                        frame[5 + j] = cmdInfo.payload[j]; // 复制有效负载
                    }
                }
                frame[dataLength + 5] = (byte) calculatedChecksum; // 校验
                frame[dataLength + 6] = 0x0D; // 结束标志
                frame[dataLength + 7] = 0x0A; // 结束标志
                cmdInfo.frame = frame;
                // This timestamp drives the 10-second expiry in getCmd and removeCmds.
                cmdInfo.timestamp = SystemClock.elapsedRealtime();
                addCmd(cmdInfo);
            }
        }

        //不是完整的帧格式数据 留在下次校验
        if ((pendingBuffer.length - endIndex) > 2048) {
            LogUtility_qcom.myLogDebug(logTag, "缓存数据过多先清空2!");
        } else if (pendingBuffer.length > endIndex) {
            pendingBuffer = Arrays.copyOfRange(pendingBuffer, endIndex, pendingBuffer.length);
            return;
        }

        pendingBuffer = null;
    }

    /**
     * Takes out every entry with this command code whose controlWord matches (-1 matches all),
     * scanning the whole list, and drops non-matching entries older than 10 seconds along the way;
     * returns null rather than an empty list when nothing matches.
     */
    public List<CmdInfo> removeCmds(int cmd, int controlWord) {
        if (cmdList.isEmpty()) {
            return null;
        }

        List<CmdInfo> result = null;
        for (CmdInfo cmdInfo : cmdList) {
            boolean find = false;
            if (cmdInfo.cmd == cmd) {
                find = true;
                if (controlWord == -1) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(cmdInfo);
                    cmdList.remove(cmdInfo);
                } else if (controlWord == cmdInfo.controlWord) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(cmdInfo);
                    cmdList.remove(cmdInfo);
                } else {
                    // A command match with the wrong control word counts as a non-match, so it can
                    // still expire below.
                    find = false;
                }
            }
            if (!find && (SystemClock.elapsedRealtime() - cmdInfo.timestamp) > 10 * 1000) //超过10秒钟的命令删除
                cmdList.remove(cmdInfo);
        }

        return result == null ? null : result;
    }

    /**
     * 重置：清除所有数据
     */
    public void reset() {

        cmdList.clear();
        // Dropping the leftover bytes also discards any half-received frame, so the next
        // parseBytes starts from a clean state.
        pendingBuffer = null;
    }

    public List<CmdInfo> getCmdList() {
        // Returns the live list itself, so changes made through it alter the queue this parser
        // uses.
        return cmdList;
    }

    /**
     * One parsed frame: command code, first data byte as controlWord, arrival time from
     * elapsedRealtime, the rebuilt full frame and its data bytes.
     */
    public class CmdInfo {
        public int cmd;
        public int controlWord;
        public long timestamp;

        public byte[] frame;
        public byte[] payload;
    }
}
