/*
 * Feeds hand-built byte records to UHFTagParser's static methods and checks the UHFTAGInfo fields
 * it returns. Records are written as hex strings and turned into bytes by StringUtility. List
 * frames are built byte by byte so their header, record count and length prefixes are explicit.
 * The cmd helper wraps a payload and a command code in a DataHandleBase.CmdInfo, the input
 * parseFrame takes.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rscja.deviceapi.entity.InventoryParameter;
import com.rscja.deviceapi.entity.TagInfoRule;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.team.qcom.datahandle.DataHandleBase;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UHFTagParserTest {
    private static final String EPC = "E20000000000000000001234";

    /**
     * CmdInfo is an inner class, so building one needs an enclosing DataHandleBase. The anonymous
     * subclass exists only for that and ignores every command.
     */
    private static DataHandleBase.CmdInfo cmd(int cmd, byte[] data) {
        DataHandleBase handle = new DataHandleBase() {
            @Override
            public void onCmdParsed(CmdInfo cmdInfo) {
            }

            @Override
            public boolean acceptCmd(CmdInfo cmdInfo) {
                return true;
            }
        };
        DataHandleBase.CmdInfo info = handle.new CmdInfo();
        info.cmd = cmd;
        info.data = data;
        return info;
    }

    private static byte[] hex(String s) {
        return StringUtility.hexString2Bytes(s);
    }

    @Test
    public void singleRecordReadsRssiAndAntennaFromTheEnd() {
        // The record has PC, EPC, two RSSI bytes and one trailing byte. With containAnt set, that
        // last byte is read as antenna 2, and the two bytes before it give the expected -99.90.
        byte[] record = hex("3000" + EPC + "FC18" + "02");
        List<UHFTAGInfo> tags = UHFTagParser.parseFrame(cmd(0x83, record), new TagInfoRule().setContainAnt(true));
        assertEquals(1, tags.size());
        assertEquals(EPC, tags.get(0).getEPC());
        assertEquals("3000", tags.get(0).getPc());
        assertEquals("-99.90", tags.get(0).getRssi());
        assertEquals("2", tags.get(0).getAnt());
    }

    @Test
    public void listFrameSplitsTidAndUserAndKeepsRemain() {
        String tid = "E2801160200074CF085E0A9B";
        byte[] r1 = hex("3000" + EPC + tid + "11112222" + "FC18");
        byte[] r2 = hex("3000" + EPC.replace("1234", "5678") + "FC18");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The list frame header is 0, then the index 7 that each parsed tag reports, then the
        // count 2. Each record follows as a length byte and that many bytes.
        data.write(0);
        data.write(7);
        data.write(2);
        data.write(r1.length);
        data.write(r1, 0, r1.length);
        data.write(r2.length);
        data.write(r2, 0, r2.length);
        List<UHFTAGInfo> tags = UHFTagParser.parseFrame(cmd(0xE1, data.toByteArray()), null);
        assertEquals(2, tags.size());
        // The first record is longer than PC plus EPC plus RSSI. The extra bytes are split into a
        // 12-byte TID followed by the user words.
        assertEquals(tid, tags.get(0).getTid());
        assertEquals("11112222", tags.get(0).getUser());
        assertEquals(7, tags.get(0).getIndex());
        // The second record holds only PC, EPC and RSSI, so its TID stays null.
        assertNull(tags.get(1).getTid());
    }

    @Test
    public void shortListFrameGivesPlaceholderTag() {
        // A header with index 9 but zero records still yields one tag, marked with the invalidTag
        // extra and carrying the index.
        List<UHFTAGInfo> tags = UHFTagParser.parseFrame(cmd(0xE1, new byte[]{0, 9, 0}), null);
        assertEquals("true", tags.get(0).getExtraData("invalidTag"));
        assertEquals(9, tags.get(0).getIndex());
    }

    @Test
    public void bleRecordWithPhaseAndFrequencyFlagsCarriesPhase() {
        // Phase wins when both are asked for: PC, EPC, phase 0x0123, RSSI, antenna 1.
        byte[] record = hex("3000" + EPC + "0123" + "FC18" + "01");
        InventoryParameter parameter = new InventoryParameter().setResultData(
                new InventoryParameter.ResultData().setNeedPhase(true).setNeedFrequencyPoint(true));
        UHFTAGInfo tag = UHFTagParser.parseTagData(record, new TagInfoRule().setInventoryParameter(parameter).setBLEDevice(true));
        assertEquals(0x0123, tag.getPhase());
        assertEquals("1", tag.getAnt());
        assertEquals("-99.90", tag.getRssi());
    }

    @Test
    public void epcListCountsMoreThan127Tags() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0);
        data.write(0);
        // The count 200 does not fit in a signed byte, so the parser must read it as unsigned to
        // return all 200 records.
        data.write(200);
        for (int i = 0; i < 200; i++) {
            // Each record is a length of 2 followed by the index as two big-endian bytes. The last
            // one, 199, becomes the EPC 00C7.
            data.write(2);
            data.write(i >> 8);
            data.write(i);
        }
        ArrayList<UHFTAGInfo> tags = UHFTagParser.parseEpcTagList(data.toByteArray());
        assertEquals(200, tags.size());
        assertEquals("00C7", tags.get(199).getEPC());
    }

    @Test
    public void flagMaskPerBank() {
        assertEquals("080200", UHFTagParser.buildFlagMask(new ArrayList<>(Arrays.asList(16)), 16));
        assertEquals("0A0280", UHFTagParser.buildFlagMask(new ArrayList<>(Arrays.asList(16, 32)), 16));
    }
}
