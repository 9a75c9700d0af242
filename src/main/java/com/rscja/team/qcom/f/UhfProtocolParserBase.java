/*
 * Turns a raw byte stream into protocol frames and stores them for later lookup. feedBytes joins
 * new bytes to any unfinished tail and runs a byte-by-byte state machine over header, length,
 * command, data, XOR checksum and the CR LF tail. It hands each complete frame to the subclass's
 * handleFrame. Per frame, the subclass decides whether feedBytes rebuilds its raw bytes. It also
 * decides whether the frame lands in the lock-guarded list, which the type/address lookups and
 * drainFrames read, or in the queue that pollFrame reads.
 */
package com.rscja.team.qcom.f;

import android.os.SystemClock;

import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.utility.LogUtility_qcom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class UhfProtocolParserBase {
    private String tag = "UHFProtocolProtocolParseBase";

    /**
     * Parser states, one for each field of a frame laid out as A5 5A, length high, length low,
     * command, data, checksum, 0D 0A.
     */
    private final int stateStart = 0;
    private final int stateSync = 1;
    private final int stateLengthHigh = 2;
    private final int stateLengthLow = 3;
    private final int stateCommand = 4;
    private final int stateData = 5;
    private final int stateChecksum = 6;
    private final int stateTail = 7;
    private final int stateEnd = 8;
    private final int stateDone = 9;
    private final int headerFirst = 0xA5;
    private final int headerSecond = 0x5A;
    private final int tailCr = 0x0D;
    private final int tailLf = 0x0A;

    private byte fillByte = (byte)0x00;
    /**
     * Scratch area for the data bytes of the frame being parsed. Its 2048 bytes cover the largest
     * payload the length check allows, 2048 - 8 = 2040.
     */
    private byte[] buffer = new byte[2048];
    /** 剩余未完成包缓存 */
    private byte[] pending = null;
    /**
     * Frames kept for lookup, guarded by lock. They leave when drained, when older than 5000 ms
     * during a scan, or all at once when the list holds more than 100 at a prune.
     */
    protected ArrayList<Frame> frames = new ArrayList<>(1024);
    protected LinkedBlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<>(20480);
    protected IUHFInventoryCallback inventoryCallback = null;
    private ReentrantLock lock  = new ReentrantLock();


    public List<Frame> getFramesOfType(int type) {
        return getFramesOfTypeAndAddress(type, -1);
    }

    /**
     * Returns the frames whose type matches and, unless address is -1, whose address also matches.
     * Returns null when the list is empty or nothing matches. Matching frames stay in the list, so
     * repeated calls return them again.
     */
    public List<Frame> getFramesOfTypeAndAddress(int type, int address) {
        try {
            this.lock.lock();
            if (this.frames.isEmpty()) {
                return null;
            } else {
                List<Frame> result = null;
                Iterator<Frame> f = this.frames.iterator();

                // The nested loops run only once: the innermost loop walks the list and the return
                // ends the method.
                while (true) {
                    while (true) {
                        while (true) {
                            while (f.hasNext()) {
                                Frame frame = f.next();
                                if (frame.type == type) {
                                    if (address == -1) {
                                        if (result == null) {
                                            result = new ArrayList<>();
                                        }

                                        result.add(frame);
                                        // continue skips the age check below, so a matching frame
                                        // is never removed here, however old it is.
                                        continue;
                                    }

                                    if (address == frame.address) {
                                        if (result == null) {
                                            result = new ArrayList<>();
                                        }

                                        result.add(frame);
                                        continue;
                                    }
                                }

                                // Example: a frame stamped at 10000 ms is removed by any scan at
                                // 15001 ms or later.
                                if (SystemClock.elapsedRealtime() - frame.timestamp > 5000L) {
                                    f.remove();
                                }
                            }

                            return result;
                        }
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }

    }

    public void removeStaleFrames() {
        try {
            this.lock.lock();
            if (this.frames.isEmpty()) {
                return;
            }

            // Above 100 entries the whole list is dropped, fresh frames included, instead of being
            // scanned.
            if (this.frames.size() > 100) {
                this.frames.clear();
            } else {
                Iterator<Frame> f = this.frames.iterator();

                while (f.hasNext()) {
                    Frame frame = f.next();
                    if (SystemClock.elapsedRealtime() - frame.timestamp > 5000L) {
                        f.remove();
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void setInventoryCallback(IUHFInventoryCallback mInventoryCallback) {
        inventoryCallback = mInventoryCallback;
    }

    public void addFrame(Frame frame) {
        // Prunes first, then appends. The two steps take the lock separately, so another thread
        // can act between them.
        removeStaleFrames();
        try {
            this.lock.lock();
            frames.add(frame);
        } finally {
            this.lock.unlock();
        }

    }

    // Parses the received bytes into frames; an incomplete tail is kept for the next call
    public void feedBytes(byte[] tagBytes) {
        // Empty input returns early and leaves any pending tail untouched.
        if (tagBytes == null || tagBytes.length == 0) {
            return;
        }
        // The tail left over from the last call goes first, so a frame split across two reads is
        // parsed whole. Without a tail, the caller's array is used as it is, not copied.
        if (pending != null && pending.length > 0) {
            byte[] newPending = new byte[tagBytes.length + pending.length];
            System.arraycopy(pending, 0, newPending, 0, pending.length);
            System.arraycopy(tagBytes, 0, newPending, pending.length, tagBytes.length);
            pending = newPending;
        } else {
            pending = tagBytes;
        }
        // Parsing always restarts at the first pending byte in stateStart. That is why pending
        // keeps only the bytes after the last complete frame.
        int state = stateStart;
        byte[] lengthBytes = new byte[2];
        int length = 0;// 有效数据长度
        int command = 0;// 命令
        int dataIndex = 0;
        Arrays.fill(buffer, fillByte);
        int offset = 0;
        int checksum = 0;
        boolean match = false;
        // Index just past the LF of the last complete frame. It stays 0 when no frame is found, so
        // all of pending is kept as the tail.
        int endPos = 0;
        for (int i = offset; i < pending.length; i++) {
            int value = pending[i] & 0xFF;
            switch (state) {
                case stateStart: {
                    // Any byte other than A5 is skipped while looking for a header. Every field is
                    // reset here, so each new frame starts clean.
                    state = (value == headerFirst) ? stateSync : stateStart;
                    checksum = 0;
                    length = 0;
                    match = false;
                    dataIndex = 0;
                    Arrays.fill(buffer, fillByte);
                    break;
                }

                case stateSync: {
                    if (value == headerSecond) {
                        state = stateLengthHigh;
                    } else if (value != headerFirst) {
                        state = stateStart;
                        checksum = 0;
                        length = 0;
                        match = false;
                        dataIndex = 0;
                    }

                    break;
                }

                case stateLengthHigh: {
                    // The length bytes are kept to rebuild raw and are part of the checksum.
                    lengthBytes[1] = (byte) value;
                    checksum ^= value;
                    length = value * 256;
                    state = stateLengthLow;
                    break;
                }

                case stateLengthLow: {
                    lengthBytes[0] = (byte) value;
                    checksum ^= value;
                    length += value;
                    // The length counts the whole frame, including its 8 fixed bytes (two header,
                    // two length, command, checksum, CR, LF), so subtracting 8 gives the data
                    // length. Example: A5 5A 00 09 10 22 3B 0D 0A has length 9 and data length 1,
                    // the data byte 22, and checksum 00^09^10^22 = 3B.
                    if (length >= 8 && length <= 2048) {
                        length -= 8;
                        state = stateCommand;
                    } else {
                        state = stateStart;
                        checksum = 0;
                        length = 0;
                        match = false;
                        dataIndex = 0;
                    }
                    break;
                }
                case stateCommand: {
                    command = value;
                    checksum ^= value;
                    // A frame of exactly 8 bytes has no data and goes straight to the checksum.
                    state = (length > 0) ? stateData : stateChecksum;
                    break;
                }

                case stateData: {
                    if (length != 0) {
                        if (dataIndex < length) {
                            checksum ^= value;
                            buffer[dataIndex++] = (byte) value;
                            if (dataIndex >= length) {
                                state = stateChecksum;
                            }
                        }
                    } else {
                        state = stateStart;
                    }

                    break;
                }

                case stateChecksum: {
                    // The checksum byte is the XOR of both length bytes, the command and every
                    // data byte. The header bytes are not part of it.
                    if (checksum == value) {
                        state = stateTail;
                    } else {
                        state = stateStart;
                        checksum = 0;
                        length = 0;
                        match = false;
                        dataIndex = 0;
                    }
                    break;
                }

                case stateTail: {
                    if (value == tailCr) {
                        state = stateEnd;
                    } else {
                        state = stateStart;
                        checksum = 0;
                        length = 0;
                        match = false;
                        dataIndex = 0;
                    }
                    break;
                }

                case stateEnd: {
                    // Only here is a frame complete; endPos marks where the kept tail will start.
                    if (value == tailLf) {
                        match = true;
                        endPos = i + 1;
                        state = stateStart;
                        break;
                    } else {
                        state = stateStart;
                        checksum = 0;
                        length = 0;
                        match = false;
                        dataIndex = 0;
                        Arrays.fill(buffer, fillByte);
                    }
                    break;
                }

                default: {
                    state = stateStart;
                    checksum = 0;
                    length = 0;
                    match = false;
                    dataIndex = 0;
                    Arrays.fill(buffer, fillByte);
                }
            }
            // Each complete frame is handed on inside the loop, so several frames in one call
            // reach handleFrame in stream order.
            if (match) {
                Frame frame = new Frame();
                frame.type = command;
                if (length > 0) {
                    frame.data = Arrays.copyOf(buffer, length);
                    // address is the first data byte and stays 0 for frames without data.
                    frame.address = frame.data[0];
                } else {
                    frame.data = new byte[0];
                }

                // raw is rebuilt only for accepted frames, as 8 + data length bytes in wire order.
                // For other frames, raw stays null.
                if (isAccepted(frame)) {
                    byte[] raw = new byte[length + 8];
                    System.arraycopy(frame.data, 0, raw, 5, length);
                    raw[0] = (byte) headerFirst;
                    raw[1] = (byte) headerSecond;
                    raw[2] = lengthBytes[1];
                    raw[3] = lengthBytes[0];
                    raw[4] = (byte) command;
                    raw[5 + length] = (byte) checksum;
                    raw[6 + length] = (byte) tailCr;
                    raw[7 + length] = (byte) tailLf;
                    frame.raw = raw;
                }
                frame.timestamp = SystemClock.elapsedRealtime();
                handleFrame(frame);
                match = false;
            }
        }
        // A tail of more than 2048 bytes after the last frame is dropped whole. Example: 3000
        // pending bytes with endPos 500 leave 2500, so pending becomes null. With endPos 1000, the
        // last 2000 bytes are kept.
        if (pending.length - endPos > 2048) {//没有找到帧头尾，pending包数据越来越多，应当清空
            LogUtility_qcom.myLogDebug(tag,"缓存数据过多先清空2!");
            pending = null;
        } else if (pending.length > endPos) {
            pending = Arrays.copyOfRange(pending, endPos, pending.length);
        } else{
            pending = null;
        }
    }

    public void clearQueue() {
        frameQueue.clear();
    }

    public abstract void handleFrame(Frame frame);


    /**
     * Removes and returns every stored frame in arrival order, or returns null when there are
     * none.
     */
    public List<Frame> drainFrames() {
        try {
            this.lock.lock();
            if (frames.isEmpty()) {
                return null;
            } else {
                List<Frame> tmp = new ArrayList<>();
                Iterator<Frame> f = frames.iterator();

                while (f.hasNext()) {
                    Frame frame = f.next();
                    tmp.add(frame);
                    f.remove();
                }

                return tmp;
            }
        } finally {
            this.lock.unlock();
        }
    }

    public abstract boolean isAccepted(Frame frame);


    /**
     * Does not block; returns null when the queue is empty.
     */
    public Frame pollFrame() {
        return frameQueue.poll();
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its parser. type is the
     * command byte, address the first data byte, and timestamp the elapsedRealtime in ms when the
     * frame was parsed.
     */
    public class Frame {
        public int type;
        public int address;
        public byte[] data;
        public byte[] raw;
        public long timestamp;

        public Frame() {
        }
    }
}
