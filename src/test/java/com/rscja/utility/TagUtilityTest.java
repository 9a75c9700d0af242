/*
 * Covers two TagUtility helpers. insertSorted keeps a list ordered by EPC, then TID, and refuses
 * exact repeats. getChipInfo finds a chip's maker and type from a TID, first by known prefix and
 * then by the maker id alone.
 */
package com.rscja.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagUtilityTest {

    private static UHFTAGInfo tag(String epc, String tid) {
        UHFTAGInfo info = new UHFTAGInfo();
        info.setEPC(epc);
        info.setTid(tid);
        return info;
    }

    @Test
    public void insertSortedKeepsOrderAndDropsRepeats() {
        List<UHFTAGInfo> list = new ArrayList<>();
        // Traced: CC/01 goes in, AA/01 goes before it, and CC/00 goes between them, giving AA/01,
        // CC/00, CC/01.
        assertTrue(TagUtility.insertSorted(list, tag("CC", "01")));
        assertTrue(TagUtility.insertSorted(list, tag("AA", "01")));
        assertTrue(TagUtility.insertSorted(list, tag("CC", "00")));
        // The same EPC and TID as an entry already held gives false and leaves the list unchanged.
        assertFalse(TagUtility.insertSorted(list, tag("AA", "01")));
        assertEquals(3, list.size());
        assertEquals("AA", list.get(0).getEPC());
        assertEquals("00", list.get(1).getTid());
        assertEquals("01", list.get(2).getTid());
    }

    @Test
    public void chipFromTidPrefixOrMakerTable() {
        // A known prefix gives both the maker and the chip type.
        UHFTAGInfo.ChipInfo higgs = TagUtility.getChipInfo("E2003412013AFF00");
        assertEquals("Alien", higgs.getFactory());
        assertEquals("Higgs 3", higgs.getChipType());
        // No listed prefix: the 9-bit maker id 3 names the maker only.
        UHFTAGInfo.ChipInfo maker = TagUtility.getChipInfo("E2003999");
        assertEquals("Alien Technology", maker.getFactory());
        assertEquals("", maker.getChipType());
        // Five hex digits are too few to hold a maker id, so the result is null.
        assertNull(TagUtility.getChipInfo("E2003"));
        assertEquals("4126", TagUtility.getChipInfo("E200B0C0013AFF00").getChipType());
        // Several prefixes can share one chip type: TIDs differing only in the eighth hex digit
        // both give 4324, and 4423 is found with that digit 0 or 1.
        assertEquals("4324", TagUtility.getChipInfo("E200B001013AFF00").getChipType());
        assertEquals("4324", TagUtility.getChipInfo("E200B002013AFF00").getChipType());
        assertEquals("4423", TagUtility.getChipInfo("E280B0A0013AFF00").getChipType());
        assertEquals("4423", TagUtility.getChipInfo("E280B0A1013AFF00").getChipType());
    }
}
