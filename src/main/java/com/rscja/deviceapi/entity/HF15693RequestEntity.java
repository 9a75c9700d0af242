/*
 * Result of a 15693 inventory, filled only through the nested Builder. Fields a builder never sets
 * keep their defaults: a null uid, type UNKNOWN, and 0 for AFI and DSFID.
 */
package com.rscja.deviceapi.entity;

/**
 * An ISO 15693 tag found in the field: its UID (least significant byte first), chip type, AFI and
 * DSFID.
 */
public class HF15693RequestEntity {

    public enum TagType {
        UNKNOWN, STLRIS64K, ICODE2, TI2048, EM4033
    }

    private byte[] uid;
    /**
     * UNKNOWN is the default, so an entity built without setType still reports a type and never
     * gives null here.
     */
    private TagType type = TagType.UNKNOWN;
    private byte afi;
    private byte dsfid;

    public byte[] getUid() {
        return uid;
    }

    public TagType getType() {
        return type;
    }

    public byte getAfi() {
        return afi;
    }

    public byte getDsfid() {
        return dsfid;
    }

    public static class Builder {
        /**
         * Each builder owns exactly one entity from the start, and every setter writes straight
         * into it.
         */
        private final HF15693RequestEntity entity = new HF15693RequestEntity();

        public Builder setType(TagType type) {
            entity.type = type;
            return this;
        }

        public Builder setUid(byte[] uid) {
            entity.uid = uid;
            return this;
        }

        public Builder setAfi(byte afi) {
            entity.afi = afi;
            return this;
        }

        public Builder setDesfid(byte dsfid) {
            entity.dsfid = dsfid;
            return this;
        }

        /**
         * Always returns that same entity, so setter calls made after create also change an entity
         * already handed out.
         */
        public HF15693RequestEntity create() {
            return entity;
        }
    }
}
