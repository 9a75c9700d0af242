/*
 * Splits a byte stream from a reader into protocol frames and routes them. feed joins each
 * incoming chunk to the unparsed leftover, and scanFrames runs a byte-by-byte state machine over
 * the result. Each complete frame becomes a CmdInfo that parseFrames hands to the subclass's
 * onCmdParsed. Subclasses put tag frames in tagQueue and other replies in cmdCache through addCmd.
 * Callers then take tags with pollTag and replies with waitForCmd, waitForCmdByTag or takeCmds,
 * and those methods share the lock on this object with addCmd and purgeStaleCmds.
 */
package com.rscja.team.qcom.datahandle;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class DataHandleBase {

    /**
     * Each state is named after the field just consumed. A frame is A5 5A, then a two-byte
     * big-endian total frame length from 8 to 2048, then the command byte, then length minus 8
     * data bytes, then an XOR checksum of the length, command and data bytes, then CR LF.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_HEADER_1 = 1;
    private final int STATE_HEADER_2 = 2;
    private final int STATE_LEN_HIGH = 3;
    private final int STATE_LEN_LOW = 4;
    private final int STATE_CMD = 5;
    private final int STATE_DATA = 6;
    private final int STATE_CHECKSUM = 7;
    private final int STATE_CR = 8;
    private final int STATE_LF = 9;

    private final int FRAME_HEAD = 0xa5;
    private final int FRAME_SYNC = 0x5a;
    private final int CR_BYTE = '\r';
    private final int LF_BYTE = '\n';


    private String logTag = "UHFDataHandleBase";

    /**
     * Static, so it is shared by every instance. waitForCmd stops polling when it is set, but
     * waitForCmdByTag never reads it.
     */
    public static boolean interrupted;

    /**
     * Built by scanFrames for each complete frame. param holds the first data byte as 0..255, or 0
     * when there is no data. frame stays null unless acceptCmd returned true.
     */
    public class CmdInfo {

        /** 帧对应的命令 */
        public int cmd;

        /** 帧中的参数(如果有) */
        public int param;

        /** 帧中的数据体(如果有) */
        public byte[] data;

        /** 完整的协议帧数据 */
        public byte[] frame;

        /** 该帧的时间 */
        public long timestamp;

    }

    /**
     * Returns null when no tag is queued, without blocking.
     */
    public CmdInfo pollTag() {
        return tagQueue.poll();
    }

    public void clearTagQueue() {
        tagQueue.clear();
    }

    public void clearCmdCache() {
        cmdCache.clear();
    }

    /**
     * Over 100 cached entries clears everything, fresh replies included. Otherwise it drops only
     * entries more than 5000 ms old. The CopyOnWriteArrayList iterator works on a snapshot, so
     * removing entries inside the loop is allowed.
     */
    public void purgeStaleCmds() {
        synchronized (this) {
            if (!cmdCache.isEmpty()) {
                if (cmdCache.size() > 100) {
                    cmdCache.clear();
                    return;
                }

                Iterator<CmdInfo> it = cmdCache.iterator();
                while (it.hasNext()) {
                    CmdInfo info = it.next();
                    if (SystemClock.elapsedRealtime() - info.timestamp > 5000) {
                        cmdCache.remove(info);
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. Duplicates are not merged, so the same command can be cached many times
     * until it is taken or expires.
     */
    protected void addCmd(CmdInfo cmdInfo) {
        synchronized (this) {
            if (cmdInfo != null) {
                cmdCache.add(cmdInfo);
            }
        }
    }

    /**
     * Polls takeCmdsByTag every 10 ms until a match appears, the timeout passes or interrupted is
     * set. A timeout of 0 or less makes a single check. All matching entries are removed from the
     * cache, but only the newest is returned, so older matches are lost. Returns null on timeout.
     */
    public CmdInfo waitForCmd(int cmd, int option, int timeout) {
        long start = SystemClock.elapsedRealtime();
        do {
            CmdInfo result = null;
            List<CmdInfo> list = takeCmdsByTag(cmd, option);
            if (list != null && list.size() > 0) {
                // 按时间戳取最新的一条结果
                for (CmdInfo info : list) {
                    if (info.cmd == -27) {
                        byte[] data = info.data;
                        if (data.length == 3 && data[0] == 2) {
                            byte status = data[1];
                            if (status == 2 && status == 0) {
                                continue;
                            }
                        }
                    }
                    // Strict comparison, so when timestamps are equal the entry first in cache
                    // order is kept.
                    if ((result == null) || (info.timestamp > result.timestamp)) {
                        result = info;
                    }
                }
                return result;
            } else {
                if (timeout > 0) {
                    SystemClock.sleep(10);
                }
            }
        } while (!interrupted && ((SystemClock.elapsedRealtime() - start) < timeout));

        return null;
    }

    public CmdInfo waitForAnyTagCmd(int cmd, int timeout) {
        return waitForCmdByTag(cmd, -1, timeout);
    }

    /**
     * Same polling and newest-wins choice as waitForCmd, but it ignores interrupted and skips no
     * entries. An option of -1 accepts any param, and that is how waitForAnyTagCmd calls it.
     */
    public CmdInfo waitForCmdByTag(int cmd, int option, int timeout) {
        long start = SystemClock.elapsedRealtime();
        do {
            CmdInfo result = null;
            List<CmdInfo> list = takeCmdsByTag(cmd, option);
            if (list != null && list.size() > 0) {
                // 按时间戳取最新的一条结果
                for (CmdInfo info : list) {
                    if ((result == null) || (info.timestamp > result.timestamp)) {
                        result = info;
                    }
                }
                return result;
            } else {
                if (timeout > 0) {
                    SystemClock.sleep(10);
                }
            }
        } while ((SystemClock.elapsedRealtime() - start) < timeout);

        return null;
    }

    public List<CmdInfo> takeCmds(int cmd) {
        return takeCmdsByTag(cmd, -1);
    }

    /**
     * Removes and returns every cached entry whose cmd matches and, unless option is -1, whose
     * param equals option. It returns null rather than an empty list when nothing matches. While
     * scanning, it also drops non-matching entries older than 5000 ms. Because param is 0 for
     * frames without data, option 0 also matches empty frames.
     */
    public List<CmdInfo> takeCmdsByTag(int cmd, int option) {
        synchronized (this) {
            List<CmdInfo> list = null;
            if (!cmdCache.isEmpty()) {
                Iterator<CmdInfo> it = cmdCache.iterator();
                while (it.hasNext()) {
                    CmdInfo info = it.next();
                    boolean isRemoved = false;

                    if (info.cmd == cmd) {
                        isRemoved = true;
                        if (option == -1) {
                            if (list == null) {
                                list = new ArrayList<CmdInfo>();
                            }
                            list.add(info);
                            cmdCache.remove(info);

                        } else if (option == info.param) {
                            if (list == null) {
                                list = new ArrayList<CmdInfo>();
                            }
                            list.add(info);
                            cmdCache.remove(info);
                        } else {
                            isRemoved = false;
                        }
                    }

                    if(!isRemoved){
                        // 数据过期移除缓存
                        if (SystemClock.elapsedRealtime() - info.timestamp > 5000) {
                            cmdCache.remove(info);
                        }
                    }
                }
            }

            return list;
        }
    }


    /**
     * Takes no lock, because each collection is thread-safe on its own.
     */
    public void clearQueues() {
        tagQueue.clear();
        cmdCache.clear();
    }

    // 实现类可以在些实现命令解析成功后的操作(比如将接收到的EPC数据包放到一个EPC队列里面)
    public abstract void onCmdParsed(CmdInfo cmdInfo);

    // 实现类决定是否为此命令生成完整的协议帧数据
    public abstract boolean acceptCmd(CmdInfo cmdInfo);


    /**
     * Byte used to wipe frameBuffer between frames.
     */
    private byte fillByte = 0;
    /**
     * Holds the data bytes of the frame being parsed. Its length is at most 2048 - 8 = 2040, so it
     * always fits.
     */
    private byte[] frameBuffer = new byte[2048];
    /**
     * Unparsed tail carried between feed calls, such as a frame split across two chunks.
     */
    private byte[] part_pack = null;

    /**
     * Replies waiting for the wait and take methods.
     */
    private CopyOnWriteArrayList<CmdInfo> cmdCache = new CopyOnWriteArrayList<CmdInfo>();
    /**
     * Bounded at 20480. The subclasses add with offer, which drops a tag when the queue is full.
     */
    protected LinkedBlockingQueue<CmdInfo> tagQueue = new LinkedBlockingQueue<CmdInfo>(20480);

    public DataHandleBase(){

    }

    /**
     * Null or empty chunks are ignored. Frames found in the chunk are dispatched during this call,
     * and part_pack keeps what follows the last complete frame.
     */
    public void feed(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        // 上次未解析完的数据加上新数据作为整个要解析的数据源
        if (part_pack == null || part_pack.length <= 0) {
            part_pack = data;
        } else {
            byte[] tmpbuf = new byte[part_pack.length + data.length];
            System.arraycopy(part_pack, 0, tmpbuf, 0, part_pack.length);
            System.arraycopy(data, 0, tmpbuf, part_pack.length, data.length);
            part_pack = tmpbuf;

            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(logTag, "合并数据! part_pack=" + StringUtility.bytes2HexString(part_pack));
            }
        }

        // Must happen before parsing, because scanFrames resumes from frameState.scanPos, and the
        // previous call left that at the end of the old buffer.
        frameState.reset();

        if(part_pack.length > 2){
            if ((part_pack[0] & 0xff) != FRAME_HEAD && (part_pack[1] & 0xff) != FRAME_SYNC) {
                Log.d("DeviceAPI_API", "数据错误1! part_pack=" + StringUtility.bytes2HexString(part_pack));
            }
        }

        // 首次解析
        boolean isParsed = parseFrames(part_pack, frameState);
        // Example: the chunk A5 5A 00 09 E6 gives no frame and frameStart 0, so all five bytes are
        // kept. The next chunk 04 EB 0D 0A completes the frame with frameEnd 9, which equals the
        // buffer length, so part_pack becomes null.
        int lastProcessPos = frameState.frameStart;

        // 若没有解析出完整的数据帧,跳过一个字节再次解析
        if (part_pack.length > 10 && !isParsed) {
            if((part_pack[0] & 0xff) != FRAME_HEAD && (part_pack[1] & 0xff) != FRAME_SYNC){
                Log.d("DeviceAPI_API", "数据错误2! part_pack=" + StringUtility.bytes2HexString(part_pack));
            }
            frameState.reset();
            isParsed = parseFrames(part_pack, frameState.setScanPos(1));
        }

        // After a complete frame, the buffer is cut at the byte after its LF. Otherwise it is cut
        // at the last header start the first pass saw (0 if none), so a partial frame is kept
        // whole.
        lastProcessPos = frameState.frameEnd != 0 ? frameState.frameEnd : lastProcessPos;

        // More than 2048 unparsed bytes, the largest frame, discards the whole buffer, so a stream
        // without valid frames cannot grow it without bound.
        if ((part_pack.length - lastProcessPos) > 2048) {
            part_pack = null;
            if (LogUtility_qcom.isDebug()) {
                LogUtility_qcom.myLogDebug(logTag, "缓存数据过多先清空2!");
            }
        } else {
            // Nothing is left when the last frame ends exactly at the buffer end.
            if (part_pack.length > lastProcessPos) {
                part_pack = Arrays.copyOfRange(part_pack, lastProcessPos, part_pack.length);
            } else {
                part_pack = null;
            }
        }
    }

    private FrameState frameState = new FrameState();

    /**
     * Carries positions between feed and scanFrames. scanPos is the read index, frameStart is the
     * index of the A5 before the latest 5A, and frameEnd is the index just past the LF of the last
     * complete frame, or 0 if there is none.
     */
    class FrameState {
        int scanPos;
        int frameStart;
        int frameEnd;

        public FrameState setScanPos(int scanPos) {
            this.scanPos = scanPos;
            return this;
        }

        public FrameState setFrameStart(int frameStart) {
            this.frameStart = frameStart;
            return this;
        }

        public FrameState setFrameEnd(int frameEnd) {
            this.frameEnd = frameEnd;
            return this;
        }

        public void reset() {
            this.frameStart = 0;
            this.frameEnd = 0;
            this.scanPos = 0;
        }
    }

    /**
     * scanFrames collects the frames of the whole buffer first. onCmdParsed then runs for each
     * frame in stream order, and the method returns true if at least one frame was found.
     */
    private boolean parseFrames(byte[] data, FrameState frameState) {
        boolean isParsed = false;
        // 扫描数据得到需要的帧数据
        List<CmdInfo> list = scanFrames(data, frameState);
        // 对数据做进一步解析
        if (list != null && list.size() > 0) {
            for (CmdInfo cmdInfo : list) {
                if ((LogUtility_qcom.isDebug() && cmdInfo != null)) {
                    LogUtility_qcom.myLogDebug(logTag, "增加解析后的数据 cmdInfo.cmd=" + Integer.toHexString(cmdInfo.cmd));
                }
                // 自定义处理(由具体硬件实现)
                onCmdParsed(cmdInfo);
            }
            isParsed = true;
        }

        return isParsed;
    }

    /**
     * 对数据包进行协议解析
     */
    private List<CmdInfo> scanFrames(byte[] data, FrameState frameState) {
        // Returns null if no frame completes. Example: A5 5A 00 09 E6 04 EB 0D 0A gives total
        // length 9, so 1 data byte, with cmd 0xE6 (230), data {04} and param 4. Checksum
        // 00^09^E6^04 = EB matches.
        List<CmdInfo> list = null;
        CmdInfo cmdInfo;
        byte[] dataLengthBuf = new byte[2];

        int temp = 0;
        int isRefreshCache = 0;

        int state = STATE_IDLE; // 解析的状态
        int checksum = 0; // 校验和
        int frameCmd = 0; // 帧命令
        int datalen = 0; // 数据体长度
        int dataOffset = 0; // 数据体偏移
        int copyPosStart;

        // The parse variables start fresh on each call, so a frame cut off by the end of data is
        // parsed again from its header on the next feed.
        for (; frameState.scanPos < data.length; frameState.scanPos++) {
            temp = data[frameState.scanPos] & 0xff;
            switch (state) {
                case STATE_IDLE:
                    // Any byte other than A5 keeps the parser idle. Every idle byte also wipes the
                    // frame state.
                    if (temp == FRAME_HEAD) {
                        state = STATE_HEADER_1;
                    } else {
                        state = STATE_IDLE;
                    }

                    Arrays.fill(frameBuffer, fillByte);
                    Arrays.fill(dataLengthBuf, (byte) 0);

                    checksum = 0;
                    frameCmd = 0;
                    datalen = 0;
                    dataOffset = 0;
                    break;
                case STATE_HEADER_1:
                    // A repeated A5 keeps waiting for 5A, and any other byte returns to idle
                    // without that byte being rescanned as a header.
                    if (temp == FRAME_SYNC) {
                        state = STATE_HEADER_2;
                    } else if (temp != FRAME_HEAD) {
                        // 出现无效帧头,返回空闲状态并清缓存
                        state = STATE_IDLE;
                        Arrays.fill(frameBuffer, fillByte);
                        Arrays.fill(dataLengthBuf, (byte) 0);
                        checksum = 0;
                        frameCmd = 0;
                        datalen = 0;
                        dataOffset = 0;
                    }
                    // This runs for every byte seen in this state, so with A5 A5 5A it ends at the
                    // second A5. It is also updated when the byte sends the parser back to idle.
                    frameState.frameStart = frameState.scanPos - 1; // 帧起始位
                    break;
                case STATE_HEADER_2:
                    // The high length byte goes into dataLengthBuf[1] so the frame can be rebuilt
                    // later in the original byte order.
                    dataLengthBuf[1] = (byte) (temp & 0xff);
                    datalen = temp * 256;
                    checksum = checksum ^ (temp & 0xff);
                    state = STATE_LEN_HIGH;
                    break;
                case STATE_LEN_HIGH:
                    dataLengthBuf[0] = (byte) (temp & 0xff);
                    checksum = checksum ^ (temp & 0xff);
                    datalen = datalen + temp;

                    // A total length of 8 means no data bytes, so the command byte is followed
                    // directly by the checksum. Lengths outside 8..2048 reject the header.
                    if ((datalen >= 8) && (datalen <= 2048)) {
                        datalen = datalen - 8; // 去掉帧头、长度、命令、校验和帧尾
                        state = STATE_LEN_LOW;// 进入下一个状态
                    } else {
                        // 长度错误,返回空闲状态并清缓存
                        state = STATE_IDLE;
                        Arrays.fill(frameBuffer, fillByte);
                        Arrays.fill(dataLengthBuf, (byte) 0);
                        checksum = 0;
                        frameCmd = 0;
                        datalen = 0;
                        dataOffset = 0;
                    }
                    break;
                case STATE_LEN_LOW:
                    checksum = checksum ^ (temp & 0xff);// 校验
                    // 有数据域
                    if (datalen > 0) {
                        state = STATE_CMD; // 进入数据域
                        // With data, the next bytes go to frameBuffer; without data, the next byte
                        // is checked as the checksum.
                        frameCmd = (temp & 0xff);
                    } else {
                        // 无数据域
                        state = STATE_DATA;
                        frameCmd = (temp & 0xff);
                    }
                    break;
                case STATE_CMD:
                    if (datalen == 0) {
                        state = STATE_IDLE;
                        break;
                    }
                    // 数据域
                    if (dataOffset < datalen) {
                        checksum = checksum ^ (temp & 0xff); // 校验
                        frameBuffer[dataOffset++] = (byte) (temp & 0xff);

                        // 数据域读完
                        if (dataOffset >= datalen) {
                            dataOffset = 0;
                            state = STATE_DATA;
                        }
                    }
                    break;
                case STATE_DATA:
                    // Both values are in 0..255, since every XOR input is masked to 8 bits.
                    if (checksum == temp) {
                        state = STATE_CHECKSUM;
                    } else {
                        // 校验错误,返回空闲状态并清缓存
                        state = STATE_IDLE;
                        Arrays.fill(frameBuffer, fillByte);
                        Arrays.fill(dataLengthBuf, (byte) 0);
                        checksum = 0;
                        frameCmd = 0;
                        datalen = 0;
                        dataOffset = 0;
                    }
                    break;
                case STATE_CHECKSUM:
                    if (temp == CR_BYTE) {
                        state = STATE_CR;
                    } else {
                        // 帧结束错误,返回空闲状态并清缓存
                        state = STATE_IDLE;
                        Arrays.fill(frameBuffer, fillByte);
                        Arrays.fill(dataLengthBuf, (byte) 0);
                        checksum = 0;
                        frameCmd = 0;
                        datalen = 0;
                        dataOffset = 0;
                    }
                    break;
                case STATE_CR:
                    if (temp == LF_BYTE) {
                        state = STATE_IDLE;
                        // Marks the byte after LF, which feed uses to cut the buffer.
                        frameState.frameEnd = frameState.scanPos + 1;
                        isRefreshCache = 1;
                    } else {
                        // 帧结束错误,返回空闲状态并清缓存
                        state = STATE_IDLE;
                        Arrays.fill(frameBuffer, fillByte);
                        Arrays.fill(dataLengthBuf, (byte) 0);
                        checksum = 0;
                        frameCmd = 0;
                        datalen = 0;
                        dataOffset = 0;
                    }
                    break;
                default:
                    // 错误状态,返回空闲状态并清缓存
                    state = STATE_IDLE;
                    Arrays.fill(frameBuffer, fillByte);
                    Arrays.fill(dataLengthBuf, (byte) 0);
                    checksum = 0;
                    frameCmd = 0;
                    datalen = 0;
                    dataOffset = 0;
                    break;
            }

            // 若缓存更新
            if (isRefreshCache == 1) {
                isRefreshCache = 0;
                // Over 1000 cached replies clears the cache before the new frame is dispatched.
                if (cmdCache.size() > 1000) {
                    if (LogUtility_qcom.isDebug()) {
                        LogUtility_qcom.myLogDebug(logTag, "缓存数据过多先清空!");
                    }
                    cmdCache.clear();
                }

                cmdInfo = new CmdInfo(); // 临时变量
                byte[] buf;
                cmdInfo.cmd = frameCmd;
                if (datalen > 0) {
                    cmdInfo.data = Arrays.copyOf(frameBuffer, datalen);
                    // data is a copy, so wiping frameBuffer after this does not affect it.
                    cmdInfo.param = cmdInfo.data[0] & 0xFF;
                } else {
                    cmdInfo.data = new byte[0];
                }

                // 根据具体实现类处理
                if (acceptCmd(cmdInfo)) {
                    // The rebuilt frame is 8 + datalen bytes, the same size and layout as the
                    // received frame, because the length bytes and checksum are reused.
                    int frameSize = 8 + datalen;
                    buf = new byte[frameSize];
                    buf[0] = (byte) (FRAME_HEAD & 0xff);
                    buf[1] = (byte) (FRAME_SYNC & 0xff);
                    buf[2] = dataLengthBuf[1];
                    buf[3] = dataLengthBuf[0];
                    buf[4] = (byte) (frameCmd & 0xff);

                    if (datalen > 0) {
                        // 复制frame
                        copyPosStart = 5;
                        for (int i = 0; i < datalen; i++) {
                            buf[copyPosStart + i] = (byte) (cmdInfo.data[i] & 0xff);
                        }
                    }

                    // CRC
                    buf[5 + datalen] = (byte) (checksum & 0xff);
                    // 帧尾
                    buf[6 + datalen] = (byte) ((CR_BYTE) & 0xff);
                    buf[7 + datalen] = (byte) ((LF_BYTE) & 0xff);
                    cmdInfo.frame = buf;
                }
                // Set when the frame is scanned. It drives the 5000 ms expiry and the newest-wins
                // choice in the wait methods.
                cmdInfo.timestamp = SystemClock.elapsedRealtime();
                if (list == null) {
                    list = new ArrayList<CmdInfo>();
                }
                list.add(cmdInfo);

                frameCmd = 0;
                Arrays.fill(frameBuffer, fillByte);
                Arrays.fill(dataLengthBuf, (byte) 0);
            }
        }

        return list;
    }


}
