/*
 * Mutable bean that a parser fills field by field for one read tag. Several banks are kept twice,
 * as hex text and as bytes, and each form has its own setter with nothing keeping them in step.
 * Numbers start at 0 and objects at null, so callers must check which fields the inventory mode
 * actually filled. Nested types carry M775 authentication output and chip details, and a
 * per-instance map holds any further values under string keys.
 */
package com.rscja.deviceapi.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * One tag as read: EPC, memory-bank data, signal and where it was seen. Hex fields are upper case
 * with no separators.
 */
public class UHFTAGInfo {
    private String pc;
    private String EPC;
    /**
     * The array is stored as passed, so changing it later also changes what getEpcBytes returns.
     */
    private byte[] epcBytes;
    private String tid;
    private byte[] tidBytes;
    private String user;
    private byte[] userBytes;
    private String reserved;
    /**
     * rssi and ant are kept as text, so a caller must parse them before comparing or sorting.
     */
    private String rssi;
    private String ant;
    /**
     * phase and frequencyPoint stay 0 unless set, so a 0 here cannot tell a zero reading from one
     * that was never read.
     */
    private int phase;
    private float frequencyPoint;
    private int index;
    private int remain;
    /**
     * timestamp is stored as given, with no unit or clock applied here.
     */
    private long timestamp;
    private M775AuthenticationInfo m775AuthenticationInfo;
    /**
     * Created once per tag and never replaced; it is a HashMap, so null keys and values are
     * accepted.
     */
    private final Map<String, String> extraData = new HashMap<String, String>();

    public String getPc() {
        return pc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public String getEPC() {
        return EPC;
    }

    public void setEPC(String EPC) {
        this.EPC = EPC;
    }

    public byte[] getEpcBytes() {
        return epcBytes;
    }

    public void setEpcBytes(byte[] epcBytes) {
        this.epcBytes = epcBytes;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public byte[] getTidBytes() {
        return tidBytes;
    }

    public void setTidBytes(byte[] tidBytes) {
        this.tidBytes = tidBytes;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public byte[] getUserBytes() {
        return userBytes;
    }

    public void setUserBytes(byte[] userBytes) {
        this.userBytes = userBytes;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getAnt() {
        return ant;
    }

    public void setAnt(String ant) {
        this.ant = ant;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public float getFrequencyPoint() {
        return frequencyPoint;
    }

    public void setFrequencyPoint(float frequencyPoint) {
        this.frequencyPoint = frequencyPoint;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public M775AuthenticationInfo getM775AuthenticationInfo() {
        return m775AuthenticationInfo;
    }

    public void setM775AuthenticationInfo(M775AuthenticationInfo m775AuthenticationInfo) {
        this.m775AuthenticationInfo = m775AuthenticationInfo;
    }

    /**
     * Null when nothing was stored under key.
     */
    public String getExtraData(String key) {
        return extraData.get(key);
    }

    /**
     * A later call with the same key replaces the earlier value.
     */
    public void setExtraData(String key, String value) {
        extraData.put(key, value);
    }

    /**
     * The 22 bytes an M775 tag answers with, split as 8 bytes of shortened TID, 8 of response and
     * 6 of message.
     */
    public static class M775AuthenticationInfo {
        /**
         * Example: 22 bytes make 44 hex characters, split into 16 for the shortened TID, 16 for
         * the response and 12 for the message; the setters do not check these lengths.
         */
        private String shortenedTidHex;
        private String responseHex;
        private String messageHex;

        public String getShortenedTidHex() {
            return shortenedTidHex;
        }

        public void setShortenedTidHex(String shortenedTidHex) {
            this.shortenedTidHex = shortenedTidHex;
        }

        public String getResponseHex() {
            return responseHex;
        }

        public void setResponseHex(String responseHex) {
            this.responseHex = responseHex;
        }

        public String getMessageHex() {
            return messageHex;
        }

        public void setMessageHex(String messageHex) {
            this.messageHex = messageHex;
        }
    }

    /**
     * The tag chip's maker and model, worked out from its TID.
     */
    public static class ChipInfo {
        private final String factory;
        private final String chipType;

        /**
         * Private, so only Builder.build can create one; the values are taken from the builder
         * once and fixed from then on.
         */
        private ChipInfo(Builder builder) {
            this.factory = builder.factory;
            this.chipType = builder.chipType;
        }

        public String getFactory() {
            return factory;
        }

        public String getChipType() {
            return chipType;
        }

        public static class Builder {
            private String factory;
            private String chipType;

            public Builder setFactory(String factory) {
                this.factory = factory;
                return this;
            }

            public Builder setChipType(String chipType) {
                this.chipType = chipType;
                return this;
            }

            /**
             * Each call makes a new ChipInfo from the builder's current values, and a field that
             * was never set comes out null.
             */
            public ChipInfo build() {
                return new ChipInfo(this);
            }
        }
    }
}
