package com.rscja.sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the R1 HF/PSAM reader at the far end of its USB link, which can't be had here. It
 * answers each request frame [opcode, ...] with [opcode, status, data...] (status 0 for success)
 * from the cards it holds: an ISO 15693 tag, an ISO 14443A card (Mifare blocks, NTAG pages, CPU
 * APDUs), an ISO 14443B card and the cards in its PSAM slots. The 14443B requests carry no opcode,
 * so their replies start with 0.
 */
public class SimulatedHfReader implements SimulatedSerialPorts.Device {
    private static final byte OK = 0, FAIL = 1;

    /** A smart card's contact side: its answer to reset and the APDUs it knows. */
    public static class SmartCard {
        private final byte[] atr;
        private final SecureRandom random = new SecureRandom();

        public SmartCard(byte[] atr) {
            this.atr = atr;
        }

        /** GET CHALLENGE gives Le random bytes; any other instruction is not supported. */
        byte[] apdu(byte[] command) {
            // Only the length and INS byte are checked: CLA, P1 and P2 are ignored, and no file
            // needs selecting first.
            if (command.length == 5 && command[1] == (byte) 0x84) {
                byte[] response = new byte[(command[4] & 0xFF) + 2];
                random.nextBytes(response);
                response[response.length - 2] = (byte) 0x90;
                response[response.length - 1] = 0x00;
                return response;
            }
            return new byte[]{0x6D, 0x00};
        }
    }

    /** An ISO 15693 tag; uid is least significant byte first, so uid[6] is the maker's code. */
    public static class VicinityTag {
        final byte[] uid;
        final byte[] blocks;
        byte afi;
        byte dsfid;
        boolean afiLocked;
        boolean dsfidLocked;

        public VicinityTag(byte[] uid, int blockCount) {
            this.uid = uid;
            this.blocks = new byte[blockCount * 4];
        }
    }

    /**
     * An ISO 14443A card: 64 Mifare blocks of 16 bytes, whose sector trailers hold keys A and B
     * (the same memory read as NTAG pages of 4 bytes), an NTAG password, and for a CPU card its
     * answer to select and contact side.
     */
    public static class TypeACard {
        final byte[] atqa;
        final byte[] uid;
        final byte sak;
        final byte[] memory = new byte[64 * 16];
        final byte[] ats;
        final SmartCard cpu;
        byte[] password;
        int authenticatedSector = -1;
        boolean passwordGiven;

        public TypeACard(byte[] atqa, byte[] uid, byte sak, byte[] ats, SmartCard cpu) {
            this.atqa = atqa;
            this.uid = uid;
            this.sak = sak;
            this.ats = ats;
            this.cpu = cpu;
            for (int sector = 0; sector < 16; sector++) {
                Arrays.fill(memory, sector * 64 + 48, sector * 64 + 54, (byte) 0xFF);
                Arrays.fill(memory, sector * 64 + 58, sector * 64 + 64, (byte) 0xFF);
            }
        }

        /** Pages then need the NTAG password before they can be written. */
        public void setPassword(byte[] password) {
            this.password = password;
        }
    }

    /** An ISO 14443B card: its identity and contact side. */
    public static class TypeBCard {
        final byte[] uid;
        final SmartCard cpu;

        public TypeBCard(byte[] uid, SmartCard cpu) {
            this.uid = uid;
            this.cpu = cpu;
        }
    }

    private VicinityTag vicinityTag;
    private TypeACard typeACard;
    private TypeBCard typeBCard;
    private final Map<Byte, SmartCard> psamSlots = new HashMap<>();
    private final Set<Byte> poweredSlots = new HashSet<>();
    private byte[] reply;

    public synchronized void setVicinityTag(VicinityTag tag) {
        vicinityTag = tag;
    }

    public synchronized void setTypeACard(TypeACard card) {
        typeACard = card;
    }

    public synchronized void setTypeBCard(TypeBCard card) {
        typeBCard = card;
    }

    public synchronized void insertPsam(byte slot, SmartCard card) {
        psamSlots.put(slot, card);
    }

    @Override
    public synchronized void write(byte[] frame) {
        reply = answer(frame);
    }

    @Override
    public synchronized byte[] read() {
        byte[] data = reply;
        reply = null;
        return data;
    }

    private static byte[] reply(int opcode, byte status, byte[]... data) {
        byte[] out = {(byte) opcode, status};
        for (byte[] part : data) {
            int start = out.length;
            out = Arrays.copyOf(out, start + part.length);
            System.arraycopy(part, 0, out, start, part.length);
        }
        return out;
    }

    private static byte[] of(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private byte[] answer(byte[] f) {
        if (f.length == 0) {
            return typeBCard == null ? reply(0, FAIL) : reply(0, OK, typeBCard.uid);
        }
        int op = f[0] & 0xFF;
        if (op >= 0xA0 && op <= 0xAB) {
            return vicinityTag == null ? reply(op, FAIL) : answer15693(op, f);
        }
        if (op >= 0xF0 && op <= 0xF3) {
            return answerPsam(op, f[1], Arrays.copyOfRange(f, 2, f.length));
        }
        if (op == 0x67 && typeACard == null && typeBCard != null) {
            return reply(op, OK, typeBCard.cpu.apdu(Arrays.copyOfRange(f, 1, f.length)));
        }
        return typeACard == null ? reply(op, FAIL) : answer14443A(op, f);
    }

    private byte[] answer15693(int op, byte[] f) {
        VicinityTag tag = vicinityTag;
        int type = f[1];
        // Types 0, 1, 4, 5 and 8 carry no uid; the others address the tag by its 8-byte uid.
        int p = (type == 0 || type == 1 || type == 4 || type == 5 || type == 8) ? 2 : 10;
        int address = 0;
        if (op == 0xA2 || op == 0xA3) {
            address = f[p++] & 0xFF;
            if (type == 8) {
                address |= (f[p++] & 0xFF) << 8;
            }
        }
        switch (op) {
            case 0xA0:
                return reply(op, OK, of(0, tag.dsfid), tag.uid);
            case 0xAB:
                return reply(op, OK, of(0, 0x0F), tag.uid, of(tag.dsfid, tag.afi, tag.blocks.length / 4 - 1, 3, 1));
            case 0xA2: {
                int end = (address + (f[p] & 0xFF)) * 4;
                return end > tag.blocks.length ? reply(op, FAIL) : reply(op, OK, of(0), Arrays.copyOfRange(tag.blocks, address * 4, end));
            }
            case 0xA3: {
                int length = (f[p] & 0xFF) * 4;
                if (address * 4 + length > tag.blocks.length) {
                    return reply(op, FAIL);
                }
                System.arraycopy(f, p + 1, tag.blocks, address * 4, length);
                return reply(op, OK, of(0));
            }
            case 0xA7:
                if (tag.afiLocked) {
                    return reply(op, FAIL);
                }
                tag.afi = f[p];
                return reply(op, OK, of(0));
            case 0xA8:
                tag.afiLocked = true;
                return reply(op, OK, of(0));
            case 0xA9:
                if (tag.dsfidLocked) {
                    return reply(op, FAIL);
                }
                tag.dsfid = f[p];
                return reply(op, OK, of(0));
            case 0xAA:
                tag.dsfidLocked = true;
                return reply(op, OK, of(0));
            default:
                return reply(op, FAIL);
        }
    }

    private byte[] answer14443A(int op, byte[] f) {
        TypeACard card = typeACard;
        switch (op) {
            case 0x40:
                return reply(op, OK, card.atqa);
            case 0x41:
                return reply(op, OK, card.atqa, of(card.uid.length), card.uid, of(card.sak));
            case 0x42:
                return reply(op, OK, card.uid);
            case 0x43:
                return reply(op, OK, of(card.sak));
            case 0x45: {
                // Key A sits in bytes 0-5 of the sector trailer, key B in bytes 10-15.
                int trailer = (f[2] & 0xFF) * 64 + 48 + (f[1] == 0x61 ? 10 : 0);
                // The stub compares keys in plain memory and returns a sector trailer's keys as
                // stored when read. A real Mifare Classic card authenticates by a cryptographic
                // exchange, reads key A back as zeros and enforces the access bits in trailer
                // bytes 6 to 9, which this stub ignores.
                boolean match = Arrays.equals(Arrays.copyOfRange(card.memory, trailer, trailer + 6), Arrays.copyOfRange(f, 3, 9));
                card.authenticatedSector = match ? f[2] & 0xFF : -1;
                return reply(op, match ? OK : FAIL);
            }
            case 0x46:
            case 0x47: {
                int block = f[1] & 0xFF;
                if (block / 4 != card.authenticatedSector) {
                    return reply(op, FAIL);
                }
                if (op == 0x46) {
                    return reply(op, OK, Arrays.copyOfRange(card.memory, block * 16, block * 16 + 16));
                }
                System.arraycopy(f, 2, card.memory, block * 16, 16);
                return reply(op, OK);
            }
            case 0x50:
                return card.ats == null ? reply(op, FAIL) : reply(op, OK, card.ats);
            case 0x67:
                return card.cpu == null ? reply(op, FAIL) : reply(op, OK, card.cpu.apdu(Arrays.copyOfRange(f, 1, f.length)));
            case 0xE0:
                return answerNtag(card, f);
            default:
                return reply(op, FAIL);
        }
    }

    private byte[] answerNtag(TypeACard card, byte[] f) {
        int page = f[2] & 0xFF;
        switch (f[1] & 0xFF) {
            case 0x30:
                return withCrc(Arrays.copyOfRange(card.memory, page * 4, page * 4 + 16));
            case 0x3A:
                return withCrc(Arrays.copyOfRange(card.memory, page * 4, (page + (f[3] & 0xFF)) * 4));
            case 0xA2:
                // Once a password is set, every page here is guarded and PWD_AUTH returns a status
                // only. A real NTAG guards pages from its AUTH0 page on and answers PWD_AUTH with
                // its 2-byte PACK.
                if (card.password != null && !card.passwordGiven) {
                    return reply(0xE0, FAIL);
                }
                System.arraycopy(f, 3, card.memory, page * 4, 4);
                return reply(0xE0, OK);
            case 0x1B:
                card.passwordGiven = Arrays.equals(card.password, Arrays.copyOfRange(f, 2, 6));
                return reply(0xE0, card.passwordGiven ? OK : FAIL);
            default:
                return reply(0xE0, FAIL);
        }
    }

    /** The data followed by its ISO 14443A CRC, low byte first, as the card sends it. */
    private static byte[] withCrc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        return reply(0xE0, OK, data, of(crc, crc >> 8));
    }

    private byte[] answerPsam(int op, byte slot, byte[] apdu) {
        SmartCard card = psamSlots.get(slot);
        if (card == null || (op != 0xF0 && !poweredSlots.contains(slot))) {
            return reply(op, FAIL);
        }
        switch (op) {
            case 0xF0:
                poweredSlots.add(slot);
                return reply(op, OK);
            case 0xF1:
                poweredSlots.remove(slot);
                return reply(op, OK);
            case 0xF2:
                return reply(op, OK, card.atr);
            default:
                return reply(op, OK, card.apdu(apdu));
        }
    }
}
