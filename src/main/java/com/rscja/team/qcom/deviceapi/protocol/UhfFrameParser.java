/*
 * Pulls reader frames out of a byte queue and turns tag frames into UHFTAGInfo. extractFrame works
 * in place on the caller's queue: it drops noise up to an 0xA5, reads the length from bytes 2 and
 * 3, and waits until that many bytes have arrived. Only then does it take the frame off the queue
 * and check its XOR and CR LF. The frames it returns can go to parseTagInfo, which strips the
 * header, command, checksum and end bytes before handing the data to UHFTagParser.
 */
package com.rscja.team.qcom.deviceapi.protocol;

import com.rscja.deviceapi.UHFTagParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.Arrays;
import java.util.Queue;

/**
 * Takes whole reader frames (A5 5A, length, command, data, XOR, CR LF) out of a byte queue that
 * fills a byte at a time.
 */
public class UhfFrameParser {

    /**
     * Removes and returns the first complete frame of queue, or null when none is complete yet.
     * Bytes before a frame header, and frames whose checksum or end is wrong, are dropped. With
     * reset nothing is read; the parser keeps no state, so there is nothing to clear.
     */
    public byte[] extractFrame(Queue<Byte> queue, int start, boolean reset) {
        if (reset || queue == null) {
            return null;
        }
        while (!queue.isEmpty() && queue.peek() != (byte) 0xA5) {
            queue.poll();
        }
        Byte[] bytes = queue.toArray(new Byte[0]);
        if (bytes.length < 4) {
            return null;
        }
        // The length is big-endian and counts the whole frame, header and CR LF included. For A5
        // 5A 00 0A 82 00 00 88 0D 0A it is 0x000A = 10.
        int len = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        // The smallest frame is 8 bytes: 2 header, 2 length, 1 command, 1 XOR and CR LF. Only the
        // 0xA5 is removed, so the next call resynchronises on the next 0xA5 in the queue.
        if (bytes[1] != 0x5A || len < 8) {
            queue.poll();
            return null;
        }
        // The frame is incomplete, so nothing is removed and a later call tries again once more
        // bytes have come in.
        if (bytes.length < len) {
            return null;
        }
        byte[] frame = new byte[len];
        byte xor = 0;
        for (int i = 0; i < len; i++) {
            frame[i] = queue.poll();
            // The XOR covers the length bytes, the command and the data, from index 2 up to the
            // checksum at len - 3. In the 10-byte example that is 00 ^ 0A ^ 82 ^ 00 ^ 00 = 0x88.
            if (i >= 2 && i < len - 3) {
                xor ^= frame[i];
            }
        }
        // The bad frame has already been polled off, so the next call starts on the bytes that
        // follow it.
        if (frame[len - 3] != xor || frame[len - 2] != 0x0D || frame[len - 1] != 0x0A) {
            return null;
        }
        return frame;
    }

    /**
     * The tag of a 0x83 frame, read in sequence: PC, EPC, a TID, RSSI and, with containAnt, the
     * antenna. Null for any other frame.
     */
    public static UHFTAGInfo parseTagInfo(byte[] frame, boolean containAnt) {
        // Byte 4 is the command. A frame longer than 8 bytes carries at least one data byte.
        if (frame == null || frame.length <= 8 || (frame[4] & 0xFF) != 0x83) {
            return null;
        }
        // For a 10-byte frame this passes bytes 5 and 6, the data without the command, XOR and CR
        // LF.
        return UHFTagParser.parseTagDataWithAntenna(Arrays.copyOfRange(frame, 5, frame.length - 3), containAnt);
    }
}
