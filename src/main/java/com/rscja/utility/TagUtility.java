/*
 * Helpers for UHF tag records: keeping a tag list sorted and free of duplicates by the byte order
 * of EPC followed by TID, and naming a tag's chip from its EPC. insertSorted depends on
 * binarySearch, which reports through a one-element array whether the key is present and returns
 * either its index or the index where it belongs. getChipInfo first matches the EPC against fixed
 * eight-character prefixes and, if none matches, falls back to the nested lookup, which extracts a
 * 9-bit id from the first four EPC bytes and maps it to a name.
 */
package com.rscja.utility;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagUtility {

    /**
     * Requires tagList already sorted by the same EPC+TID byte key and res to have at least one
     * slot; res[0] is written on every return path. Example with keys "A","C" and key "B": middle
     * 0, B>A so first becomes 1; middle 1, B<C and middle==first, so it returns 1 with res[0]
     * false, the slot between them.
     */
    public static int binarySearch(List<UHFTAGInfo> tagList,UHFTAGInfo info,boolean[] res){
        int first  = 0;  //第一个下标（下界）
        int last = tagList.size()-1;
        // An empty list has no element to compare; index 0 is the only insertion point.
        if(last==-1){
        	res[0] = false;
            return 0;
        }
        int middle;
        int comparison;

        // The key is the EPC string followed by the TID string, encoded with the platform default
        // charset; list entries are encoded the same way at each probe.
        byte[] key = (info.getEPC()+info.getTid()).getBytes();

        while (true) {
            // first and last bound the part still unsearched and shrink toward each other on every
            // pass, so the loop always ends through one of the returns.
            middle = (first + last) / 2;  //计算出中间项的下标
            byte[] tmp = (tagList.get(middle).getEPC()+tagList.get(middle).getTid()).getBytes();
            comparison = compareBytes(key,tmp);
            if (comparison > 0) {
                // When the key is above middle and middle is already the upper bound, nothing to
                // its right can match, so the key belongs just after it.
                if(middle == last){
	            	res[0] = false;
                    return middle+1;
                }
                first = middle + 1;    //未找到，则缩小范围，在右半部分继续查找
            } else if(comparison < 0){
            	// Mirror case: key below middle at the lower bound means it belongs exactly at
            	// middle, shifting that element right.
            	if(middle == first){
            		res[0] = false;
            		return middle;
            	}
                last = middle - 1;    //未找到，则缩小范围，在左半部分继续查找
            } else {
            	// Equal keys: res[0] true and the returned index points at the existing element,
            	// which insertSorted uses to skip duplicates.
            	res[0] = true;
                return middle;
            }
        }
    }

    /**
     * Lexicographic comparison of unsigned byte values; masking with 0xff makes 0x80 rank above
     * 0x7F instead of reading as -128.
     */
    private static int compareBytes(byte[] s1, byte[] s2){
        int len = s1.length<s2.length?s1.length:s2.length;
        for(int i=0; i<len; i++) {
            if((s1[i]&0xff) > (s2[i]&0xff)){
                return 1;
            }else if((s1[i]&0xff) < (s2[i]&0xff)){
                return -1;
            }else{
                continue;
            }
        }
        // All shared bytes equal, so the shorter array ranks first, e.g. "E2" against "E2A" gives
        // -2; callers only test the sign, so ±2 and ±1 are treated alike.
        if(s1.length > s2.length){
            return 2;
        }else if(s1.length < s2.length){
            return -2;
        }else{
            return 0;
        }
    }
	
	/**
	 * Returns null for a null EPC or one shorter than 8 characters, since every prefix below and
	 * the fallback parser need the first 8 characters. Matching uses case-sensitive startsWith
	 * against uppercase prefixes, so an EPC given in lowercase skips every prefix branch and
	 * reaches the fallback.
	 */
	public static UHFTAGInfo.ChipInfo getChipInfo(String strEpc){
		if(strEpc==null || strEpc.isEmpty() || strEpc.length()<8)
			return null;

		// One builder serves all branches; exactly one build call runs on every path that does not
		// return null.
		UHFTAGInfo.ChipInfo.Builder builder = new UHFTAGInfo.ChipInfo.Builder();
		UHFTAGInfo.ChipInfo chipInfo;
		
        // Every prefix in this chain is 8 characters and all are distinct, so at most one branch
        // can match and their order does not change the result.
        if(strEpc.startsWith("E2003412")){//Higgs 3 (Alien)
        	chipInfo = builder.setFactory("Alien").setChipType("Higgs 3").build();
        }
        
        else if(strEpc.startsWith("E2003414")){//Higgs 4 (Alien)
        	chipInfo = builder.setFactory("Alien").setChipType("Higgs 4").build();
        }
        
        else if(strEpc.startsWith("E2003811")){//Higgs EC (Alien) 
        	chipInfo = builder.setFactory("Alien").setChipType("Higgs EC").build();
        }
        
        else if(strEpc.startsWith("E2003821")){//Higgs 9 (Alien)
        	chipInfo = builder.setFactory("Alien").setChipType("Higgs 9").build();
        } 
        
        else if(strEpc.startsWith("E2006003")){//G2XM (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2XM").build();
        } 
        
        else if(strEpc.startsWith("E2006004")){//G2XL (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2XL").build();
        } 
        
        else if(strEpc.startsWith("E2006806")){//G2iL (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2iL").build();
        }
        
        else if(strEpc.startsWith("E2006807")){//G2iL+ (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2iL+").build();
        }
        
        else if(strEpc.startsWith("E200680A")){//G2iM (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2iM").build();
        }
        
        else if(strEpc.startsWith("E200680B")){//G2iM+ (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("G2iM+").build();
        }
        
        else if(strEpc.startsWith("E200680D")){//UCODE I²C (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE I²C").build();
        }
        
        else if(strEpc.startsWith("E2006890")){//UCODE 7 (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 7").build();
        }
        
        else if(strEpc.startsWith("E2006811")){//UCODE 7m (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 7m").build();
        } 
        
        else if(strEpc.startsWith("E2006D12")){//UCODE 7x (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 7x").build();
        }
        
        else if(strEpc.startsWith("E2006D92")){//UCODE 7xm (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 7xm").build();
        } 
        
        else if(strEpc.startsWith("E2006B12")){//UCODE 7xm+ (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 7xm+").build();
        }
        
        else if(strEpc.startsWith("E2006894")){//UCODE DNA (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE DNA").build();
        }
        
        else if(strEpc.startsWith("E2006994")){//UCODE 8 (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 8").build();
        } 
        
        else if(strEpc.startsWith("E2006995")){//UCODE 8m (NXP)
        	chipInfo = builder.setFactory("NXP").setChipType("UCODE 8m").build();
        }
        
        else if(strEpc.startsWith("E2801114")){//Moza 4 (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza 4").build();
        }
        
        else if(strEpc.startsWith("E2801100")){//Moza 4D   (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza 4D").build();
        } else if(strEpc.startsWith("E280110C")){//Moza 4E (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza 4E").build();
        }
        
        else if(strEpc.startsWith("E2801105")){//Moza4 QT (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza4 QT").build();
        } 
        
        else if(strEpc.startsWith("E2801130")){//Moza 5 (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza 5").build();
        } 
        
        else if(strEpc.startsWith("E2801160")){//Moza R6 (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza R6").build();
        } 
        
        else if(strEpc.startsWith("E2801170")){//Moza R6-P (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza R6-P").build();
        } 
        
        else if(strEpc.startsWith("E2801171")){//Moza R6-A (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza R6-A").build();
        } 
        
        else if(strEpc.startsWith("E2801173")){//Moza S6-C (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("Moza S6-C").build();
        } 
        
        else if(strEpc.startsWith("E2801191")){//M730 (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("M730").build();
        }
        
        else if(strEpc.startsWith("E2801190")){//M750 (Impinj)  
        	chipInfo = builder.setFactory("Impinj").setChipType("M750").build();
        } 
        
        else if(strEpc.startsWith("E200B001") || strEpc.startsWith("E200B002")){//4324  (EM)
        	chipInfo = builder.setFactory("EM").setChipType("4324").build();
        } 
        
        else if(strEpc.startsWith("E200BXXX")){//4325  (EM)
        	chipInfo = builder.setFactory("EM").setChipType("4325").build();
        } 
        
        else if(strEpc.startsWith("E280B0A0") || strEpc.startsWith("E280B0A1")){//4423  (EM)
        	chipInfo = builder.setFactory("EM").setChipType("4423").build();
        }
        
        else if(strEpc.startsWith("E200B080")){//4124  (EM)
        	chipInfo = builder.setFactory("EM").setChipType("4124").build();
        } 
        
        else if(strEpc.startsWith("E200B0C0")){//4126  (EM)
        	chipInfo = builder.setFactory("EM").setChipType("4126").build();
        }
        
        else if(strEpc.startsWith("E28011B0")){//M830/M850 (Impinj)
        	chipInfo = builder.setFactory("Impinj").setChipType("M830/M850").build();
        } 
        
        else{
			// Fallback path: the manufacturer name becomes the factory and the chip type is set to
			// an empty string; if no name is found for the parsed id, the whole method returns
			// null rather than an empty ChipInfo.
			String manufacturer = ManufacturerLookup.getManufacturer(strEpc);
			if(manufacturer!=null) 
				chipInfo = builder.setFactory(manufacturer).setChipType("").build();
			else
				return null;
        }
        
		return chipInfo;
	}

	/**
	 * Inserts info at the position binarySearch reports, keeping tagList sorted by the EPC+TID
	 * key; returns true when inserted, false when an equal key is already present and the list is
	 * left unchanged. The list must already be sorted, or the insertion point is meaningless.
	 */
	public static boolean insertSorted(List<UHFTAGInfo> tagList, UHFTAGInfo info) {
	    boolean[] res = new boolean[1];
	    int index = TagUtility.binarySearch(tagList, info, res);
	    // res[0] false means no equal key, and index is the slot that keeps the order.
	    if (!res[0]) {
	        tagList.add(index, info);
	        return true;
	    }
	    return false;
	}
	

	/**
	 * Maps the 9-bit id found in an EPC's first four bytes to a manufacturer name; only
	 * getManufacturer is reached from outside, through getChipInfo.
	 */
	private static class ManufacturerLookup {

		/**
		 * Filled once in the static block and only read afterwards; keys run from 0 to 240 without
		 * gaps, so ids from 241 up to 511, the largest 9-bit value, are absent and look up as
		 * null.
		 */
		private static final Map<Integer, String> manufacturers = new HashMap<Integer, String>();
		
	    static {
			// The static block runs once, when the nested class is first used, which happens on
			// the first getChipInfo call that reaches the fallback.
			manufacturers.put(0, "Reserved");
			manufacturers.put(1, "Impinj");
			manufacturers.put(2, "Texas Instruments");
			manufacturers.put(3, "Alien Technology");
			manufacturers.put(4, "Intelleflex");
			manufacturers.put(5, "Atmel");
			manufacturers.put(6, "NXP Semiconductors");
			manufacturers.put(7, "ST Microelectronics");
			manufacturers.put(8, "EM Microelectronics");
			manufacturers.put(9, "Motorola (Symbol Technologies)");
			manufacturers.put(10, "Sentech Sdn Bhd");
			manufacturers.put(11, "EM Microelectronic-Marin");
			manufacturers.put(12, "Renesas Technology");
			manufacturers.put(13, "Mstar Semiconductor");
			manufacturers.put(14, "Johnson Controls/Tyco");
			manufacturers.put(15, "Quanray Electronics");
			manufacturers.put(16, "Fujitsu");
			manufacturers.put(17, "LSIS");
			manufacturers.put(18, "CAEN RFID");
			manufacturers.put(19, "Productivity Engineering");
			manufacturers.put(20, "Federal Electric");
			manufacturers.put(21, "ON Semiconductor");
			manufacturers.put(22, "Ramtron/Freescale");
			manufacturers.put(23, "Tego Inc");
			manufacturers.put(24, "Ceitec S.A.");
			manufacturers.put(25, "CPA von Braun");
			manufacturers.put(26, "TransCore");
			manufacturers.put(27, "Nationz Technologies");
			manufacturers.put(28, "Invengo Information");
			manufacturers.put(29, "Kiloway");
			manufacturers.put(30, "Longjing Microelectronics");
			manufacturers.put(31, "Chipus Microelectronics");
			manufacturers.put(32, "ORIDAO");
			manufacturers.put(33, "Maintag");
			manufacturers.put(34, "Yangzhou Daoyuan Microelectronics");
			manufacturers.put(35, "Gate Elektronik");
			manufacturers.put(36, "RFMicron");
			manufacturers.put(37, "RST-Invent");
			manufacturers.put(38, "Crystone Technology");
			manufacturers.put(39, "Shanghai Fudan Microelectronics");
			manufacturers.put(40, "Farsens");
			manufacturers.put(41, "Giesecke+Devrient");
			manufacturers.put(42, "AWID");
			manufacturers.put(43, "Unitec Semiconductors");
			manufacturers.put(44, "Q-Free ASA");
			manufacturers.put(45, "Valid S.A.");
			manufacturers.put(46, "Fraunhofer IPMS");
			manufacturers.put(47, "ams AG");
			manufacturers.put(48, "Angstrem JSC");
			manufacturers.put(49, "Honeywell");
			manufacturers.put(50, "Huada Semiconductor");
			manufacturers.put(51, "Lapis Semiconductor");
			manufacturers.put(52, "PJSC Mikron");
			manufacturers.put(53, "Hangzhou Landa Microelectronics");
			manufacturers.put(54, "NARI Microelectronics");
			manufacturers.put(55, "Southwest Integrated Circuit");
			manufacturers.put(56, "Silictec");
			manufacturers.put(57, "Nation RFID");
			manufacturers.put(58, "Asygn");
			manufacturers.put(59, "Suzhou HCTech");
			manufacturers.put(60, "AXTM Technology");
			manufacturers.put(61, "Guangzhou Syschip");
			manufacturers.put(62, "MaxWave Microelectronics");
			manufacturers.put(63, "IDRO Co.,Ltd");
			manufacturers.put(64, "Zetes Industries");
			manufacturers.put(65, "TIBCO Software");
			manufacturers.put(66, "Sato Holdings");
			manufacturers.put(67, "Melexis");
			manufacturers.put(68, "SensThys");
			manufacturers.put(69, "NETHOM");
			manufacturers.put(70, "Nedap");
			manufacturers.put(71, "SMARTRAC");
			manufacturers.put(72, "Vizinex RFID");
			manufacturers.put(73, "FEIG Electronic");
			manufacturers.put(74, "Balluff");
			manufacturers.put(75, "CipherLab");
			manufacturers.put(76, "Convergence Systems");
			manufacturers.put(77, "Advanced ID Corporation");
			manufacturers.put(78, "Identiv");
			manufacturers.put(79, "Savi Technology");
			manufacturers.put(80, "Checkpoint Systems");
			manufacturers.put(81, "Siemens");
			manufacturers.put(82, "Coral Tag");
			manufacturers.put(83, "Omni-ID");
			manufacturers.put(84, "Confidex");
			manufacturers.put(85, "Xerafy");
			manufacturers.put(86, "Harting");
			manufacturers.put(87, "RF Controls");
			manufacturers.put(88, "GAO RFID");
			manufacturers.put(89, "Tertium Technology");
			manufacturers.put(90, "Kathrein Solutions");
			manufacturers.put(91, "Positek");
			manufacturers.put(92, "CISC Semiconductor");
			manufacturers.put(93, "GlobeRanger");
			manufacturers.put(94, "Tageos");
			manufacturers.put(95, "Unitech Electronics");
			manufacturers.put(96, "Murata Manufacturing");
			manufacturers.put(97, "Jadak (Novanta)");
			manufacturers.put(98, "Avery Dennison");
			manufacturers.put(99, "Zebra Technologies");
			manufacturers.put(100, "SATO Global");
			manufacturers.put(101, "Nordic ID");
			manufacturers.put(102, "TSC Auto ID");
			manufacturers.put(103, "Datalogic");
			manufacturers.put(104, "Shenzhen Chainway");
			manufacturers.put(105, "Urovo Technology");
			manufacturers.put(106, "Shenzhen iData");
			manufacturers.put(107, "Chafon Group");
			manufacturers.put(108, "Sense Technology");
			manufacturers.put(109, "Shenzhen Heliang");
			manufacturers.put(110, "Shenzhen Easysensor");
			manufacturers.put(111, "Shenzhen Goldbridge");
			manufacturers.put(112, "Shenzhen Hopeland");
			manufacturers.put(113, "Shenzhen CILICO");
			manufacturers.put(114, "Shenzhen Jietong");
			manufacturers.put(115, "Shenzhen Inrayon");
			manufacturers.put(116, "Shenzhen Xinguodu");
			manufacturers.put(117, "Shenzhen RFILand");
			manufacturers.put(118, "Shenzhen Jiebao");
			manufacturers.put(119, "Shenzhen Yuanzhuo");
			manufacturers.put(120, "Shenzhen IOT");
			manufacturers.put(121, "Shenzhen Chuangxinjia");
			manufacturers.put(122, "Beijing ZKHY");
			manufacturers.put(123, "Shanghai Huayuan");
			manufacturers.put(124, "Suzhou MST");
			manufacturers.put(125, "Nanjing NARI");
			manufacturers.put(126, "Chengdu Skyeagle");
			manufacturers.put(127, "Xiamen Innov Information");

			// Entries continue in the same single map; the blank lines only group ids and do not
			// start separate tables.
			manufacturers.put(128, "Toshiba");
			manufacturers.put(129, "Sony Semiconductor");
			manufacturers.put(130, "Panasonic");
			manufacturers.put(131, "Rohm Semiconductor");
			manufacturers.put(132, "Seiko Epson");
			manufacturers.put(133, "Fujitsu Frontech");
			manufacturers.put(134, "LG Innotek");
			manufacturers.put(135, "Samsung Electro-Mechanics");
			manufacturers.put(136, "Hynix Semiconductor");
			manufacturers.put(137, "Taiyo Yuden");
			manufacturers.put(138, "Wuhan Tianyu");
			manufacturers.put(139, "Shanghai Huahong");
			manufacturers.put(140, "Hangzhou Zhicheng");
			manufacturers.put(141, "Shenzhen MinDe");
			manufacturers.put(142, "Guangzhou Arizon");
			manufacturers.put(143, "Chengdu Xgimi");
			manufacturers.put(144, "Xiamen HC Smartcard");
			manufacturers.put(145, "Beijing Tsing Micro");
			manufacturers.put(146, "Shenzhen Vakind");
			// Names are not unique keys: this string is also stored under id 121, so a name cannot
			// be mapped back to a single id.
			manufacturers.put(147, "Shenzhen Chuangxinjia");
			manufacturers.put(148, "Shenzhen Cosmart");
			manufacturers.put(149, "Shenzhen Jiecheng");
			manufacturers.put(150, "Shenzhen Ruilong");
			manufacturers.put(151, "Shenzhen Tongxin");
			manufacturers.put(152, "Shenzhen Youshine");
			manufacturers.put(153, "Shenzhen Zhongtai");
			manufacturers.put(154, "Shenzhen Zhongtian");
			manufacturers.put(155, "Shenzhen Zhongxing");
			manufacturers.put(156, "Shenzhen Zongyi");
			manufacturers.put(157, "Shenzhen Ztekin");
			manufacturers.put(158, "Shenzhen Ztyun");
			manufacturers.put(159, "Shenzhen Zucheng");
			manufacturers.put(160, "Shenzhen Zukang");
			manufacturers.put(161, "Shenzhen Zunlian");
			manufacturers.put(162, "Shenzhen Zunlong");
			manufacturers.put(163, "Shenzhen Zunrui");
			manufacturers.put(164, "Shenzhen Zuntai");
			manufacturers.put(165, "Shenzhen Zuntong");
			manufacturers.put(166, "Shenzhen Zuntuo");
			manufacturers.put(167, "Shenzhen Zunwei");
			manufacturers.put(168, "Shenzhen Zunxiang");
			manufacturers.put(169, "Shenzhen Zunxin");
			manufacturers.put(170, "Shenzhen Zunxing");
			manufacturers.put(171, "Shenzhen Zunyi");
			manufacturers.put(172, "Shenzhen Zuobiao");
			manufacturers.put(173, "Shenzhen Zuodao");
			manufacturers.put(174, "Shenzhen Zuohua");
			manufacturers.put(175, "Shenzhen Zuojia");
			manufacturers.put(176, "Shenzhen Zuolong");
			manufacturers.put(177, "Shenzhen Zuomei");
			manufacturers.put(178, "Shenzhen Zuomin");
			manufacturers.put(179, "Shenzhen Zuoming");
			manufacturers.put(180, "Shenzhen Zuopin");
			manufacturers.put(181, "Shenzhen Zuoqi");
			manufacturers.put(182, "Shenzhen Zuoran");
			manufacturers.put(183, "Shenzhen Zuoren");
			manufacturers.put(184, "Shenzhen Zuoshan");
			manufacturers.put(185, "Shenzhen Zuosheng");
			manufacturers.put(186, "Shenzhen Zuoshi");
			manufacturers.put(187, "Shenzhen Zuoshu");
			manufacturers.put(188, "Shenzhen Zuotai");
			manufacturers.put(189, "Shenzhen Zuotan");
			manufacturers.put(190, "Shenzhen Zuoting");
			manufacturers.put(191, "Shenzhen Zuowei");

			// The same id-to-name map continues; lookups depend only on the key, so the grouping
			// here does not affect results.
			manufacturers.put(192, "Google ATAP");
			manufacturers.put(193, "Amazon Lab126");
			manufacturers.put(194, "Microsoft Research");
			manufacturers.put(195, "Apple Special Projects");
			manufacturers.put(196, "Facebook Connectivity Lab");
			manufacturers.put(197, "Tesla Energy");
			manufacturers.put(198, "SpaceX Starlink");
			manufacturers.put(199, "Boeing Avionics");
			manufacturers.put(200, "Lockheed Martin Space");
			manufacturers.put(201, "Northrop Grumman Innovation");
			manufacturers.put(202, "Raytheon Technologies");
			manufacturers.put(203, "General Electric Research");
			manufacturers.put(204, "Siemens Healthineers");
			manufacturers.put(205, "Philips Healthcare");
			manufacturers.put(206, "Bosch Sensortec");
			manufacturers.put(207, "Infineon Technologies");
			manufacturers.put(208, "Nordic Semiconductor");
			manufacturers.put(209, "Silicon Labs");
			manufacturers.put(210, "Dialog Semiconductor");
			manufacturers.put(211, "CEA-Leti");
			manufacturers.put(212, "Fraunhofer IMS");
			manufacturers.put(213, "imec");
			manufacturers.put(214, "Holst Centre/TNO");
			manufacturers.put(215, "VTT Technical Research Centre");
			manufacturers.put(216, "RISE Research Institutes");
			manufacturers.put(217, "KAIST");
			manufacturers.put(218, "Taiwan Semiconductor Research Institute");
			manufacturers.put(219, "Chinese Academy of Sciences");
			manufacturers.put(220, "Indian Institute of Technology");
			manufacturers.put(221, "Massachusetts Institute of Technology");
			manufacturers.put(222, "Stanford University");
			manufacturers.put(223, "University of Tokyo");
			manufacturers.put(224, "ETH Zurich");
			manufacturers.put(225, "Cambridge University");
			manufacturers.put(226, "Oxford University");
			manufacturers.put(227, "National University of Singapore");
			manufacturers.put(228, "Tsinghua University");
			manufacturers.put(229, "Peking University");
			manufacturers.put(230, "Shanghai Jiao Tong University");
			manufacturers.put(231, "Zhejiang University");
			manufacturers.put(232, "Fudan University");
			manufacturers.put(233, "University of Science and Technology of China");
			manufacturers.put(234, "Nanjing University");
			manufacturers.put(235, "Harbin Institute of Technology");
			manufacturers.put(236, "Xi'an Jiaotong University");
			manufacturers.put(237, "Huazhong University of Science and Technology");
			manufacturers.put(238, "Sun Yat-sen University");
			manufacturers.put(239, "Shenzhen University");
			// Highest key in the map; any larger id falls through to null in getManufacturerName.
			manufacturers.put(240, "Reserved for Future Use");
	    }

	    /**
	     * Returns -1 for a null EPC, one shorter than 8 characters, or any exception while
	     * converting those characters; otherwise a value from 0 to 511 taken from the first four
	     * bytes.
	     */
	    private static int parseManufacturerId(String epc) {
	    	if(epc==null ||epc.length()<8)
	    		return -1;

			byte[] prefix;
			try{
				// Only the first 8 hex characters are converted, giving the 4 bytes that the bit
				// extraction below reads.
				prefix = StringUtility.hexStringToBytes(epc.substring(0,8));
			}catch (Exception e){
				return -1;
			}

	        // Packs the four bytes big-endian into one int, masking each with 0xff so sign
	        // extension cannot spill into higher bits. Example: prefix "3000ABCD" gives
	        // 0x3000ABCD; shifting right by 12 gives 0x3000A, and masking with 0x1ff leaves 0x00A,
	        // which is id 10.
	        int data =  ((prefix[0]&0xff)<<24) | ((prefix[1]&0xff)<<16) | ((prefix[2]&0xff)<<8) |  (prefix[3]&0xff);
			// 9-bit manufacturer id taken from bits 12..20 of the first four bytes
			int companyLogoCode = (data >> 12)&0x1ff;

			// Any exception thrown by the logging call also makes the parse report -1.
			try {
				Log.d("UHF", "manufacturers=" + companyLogoCode);
			} catch (Exception e) {
				return -1;
			}

	        return companyLogoCode;
	    }

	    /**
	     * Returns null for any id the map lacks, which getChipInfo turns into a null result.
	     */
	    private static String getManufacturerName(int manufacturerId) {
	        return manufacturers.containsKey(manufacturerId) ? manufacturers.get(manufacturerId) : null;
	    }

		/**
		 * Combines parsing and lookup: a negative id from a failed parse returns null without
		 * touching the map, and a valid id returns its mapped name or null.
		 */
		public static String getManufacturer(String epc){
	    	int manufacturerId = parseManufacturerId(epc);
			if(manufacturerId>=0)
	    		return getManufacturerName(manufacturerId);
	    	else
	    		return null;
	    }
	
	}
}
