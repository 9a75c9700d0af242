/*
 * Checks which antennas of a networked UHF reader see tags by running a short inventory on one
 * antenna at a time. checkAntStatus saves the current antenna states and switches all sixteen
 * antennas off. For each of the first num saved entries it enables just that antenna, starts an
 * inventory over socketManage, collects tags for time milliseconds, stops, drains the buffer and
 * records the tags in an AntInfo. After the loop the saved states are written back. The private
 * start and stop helpers send raw commands through the inherited socket and parser objects.
 */
package com.rscja.custom;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.deviceapi.QcomUhfBase;
import com.rscja.utility.TagUtility;

import java.util.ArrayList;
import java.util.List;

public class UHFSFForUrxNetwork extends QcomUhfBase {


    /**
     * Builds only the start command; the stop bytes come from the inherited uhfProtocolParse.
     */
    CommandBuilder uhfProtocolParseByJava_qcom = CommandBuilder.getInstance();




    /**
     * 开启盘点
     */
    private boolean startInventoryTag2() {
        // Nothing is sent while the module is off. The method also returns false when the raw send
        // fails; otherwise it returns whatever parseStartInventoryTagData returns.
        if (!isPowerOn()) {
            return false;
        }
        byte[] sendData = uhfProtocolParseByJava_qcom.buildInventoryCommand(new byte[]{(byte) 0xee, (byte) 0xee});
        if (!socketManage.sendRaw(sendData)) {
            return false;
        }

        return uhfProtocolParse.parseStartInventoryTagData(null);
    }

    /**
     * 停止盘点
     */
    private boolean stopInventory2() {
        // Synchronized on this instance, so stop sends from different threads do not overlap. The
        // send result is ignored and the method always returns true.
        synchronized (this) {
            byte[] sendData = uhfProtocolParse.getStopInventorySendData();
            socketManage.sendRaw(sendData);
            return true;
        }
    }

    /**
     * 分别单天线盘点，并循环依次返回单天线盘点的结果
     * <p>
     * --由于该方法耗时时间比较长，所以请采用异步方式调用
     *
     * @param time 设置单天线盘点持续时常;停止后接收标签缓冲区的数据，连续10次读到空数据时手动break掉
     * @param num  校验天线的数量
     * @return 每个天线的盘点信息
     */
    public List<AntInfo> checkAntStatus(int time, int num) {
        long startTime = SystemClock.elapsedRealtime();
        List<AntInfo> antInfoList = new ArrayList<>();//用来存放每个天线的盘点信息
        // 首先获得天线数量，每个对象包含（天线类型，天线状态）
        String antLabel = AntennaEnum.ANT1.toString();
        // Saved here and written back after the loop, so the reader ends the check with the states
        // it had before.
        List<AntennaState> antennaStates = getANT();
        Log.e("TAG", "allAnt： " + antennaStates.size());
        // 首先将所有天线都关闭
        List<AntennaState> allAntennasOff = new ArrayList<>();
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT1, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT2, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT3, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT4, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT5, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT6, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT7, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT8, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT9, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT10, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT11, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT12, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT13, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT14, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT15, false));
        allAntennasOff.add(new AntennaState(AntennaEnum.ANT16, false));
        // All sixteen antennas are turned off first. Each iteration then passes setANT a one-entry
        // list that names only the antenna under test as enabled.
        setANT(allAntennasOff);
        long currentTime = SystemClock.elapsedRealtime();
        Log.e("AntCheck", "关闭天线所用时间： " + (currentTime - startTime));

        List<AntennaState> singleAntenna = new ArrayList<>();
        // Entries are fetched from the saved list by index, so num must not exceed its size. An
        // entry for ANT9 to ANT16 reaches continue and adds no AntInfo, so the result can hold
        // fewer than num items.
        for (int i = 0; i < num; i++) {
            long forTime = SystemClock.elapsedRealtime();
            Log.e("AntCheck", "开启第" + (i + 1) + "次for循环");
            // 计算当前时间
            currentTime = SystemClock.elapsedRealtime();
            AntInfo antInfo = new AntInfo();
            // 开启天线并设定
            AntennaState antennaState = antennaStates.get(i);
            // Entries are tested in list order whatever their saved on/off state, so an antenna
            // that was disabled before is checked too.
            if (antennaState.getAntennaName().equals(AntennaEnum.ANT1)) {
                antLabel = AntennaEnum.ANT1.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT1, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT2)) {
                antLabel = AntennaEnum.ANT2.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT2, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT3)) {
                antLabel = AntennaEnum.ANT3.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT3, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT4)) {
                antLabel = AntennaEnum.ANT4.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT4, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT5)) {
                antLabel = AntennaEnum.ANT5.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT5, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT6)) {
                antLabel = AntennaEnum.ANT6.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT6, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT7)) {
                antLabel = AntennaEnum.ANT7.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT7, true));
            } else if (antennaState.getAntennaName().equals(AntennaEnum.ANT8)) {
                antLabel = AntennaEnum.ANT8.toString();
                singleAntenna.add(new AntennaState(AntennaEnum.ANT8, true));
            } else {
                continue;
            }
            // Emptied right after use, so the next iteration again sends exactly one enabled
            // antenna.
            setANT(singleAntenna);
            singleAntenna.clear();

            // Cleared before each start, so this antenna's reads begin from an emptied response
            // store.
            socketManage.clearResponses();
            // 记录盘点开启时间
            long inventoryTime = SystemClock.elapsedRealtime();
            // The boolean result is not checked; the read window below runs for its full length
            // either way.
            startInventoryTag2();
            Log.e("AntCheck", "已设置天线：" + antLabel + " 并开启盘点");
            currentTime = SystemClock.elapsedRealtime();
            Log.e("AntCheck", "for循环第" + (i + 1) + "次startInventoryTag2()消耗时间 " + (currentTime - inventoryTime));
            // 记录标签检测的开始时间
            long detectTime = SystemClock.elapsedRealtime();
            /**记录单天线停止盘点的系统时间**/
            long stopTime;
            ArrayList<UHFTAGInfo> counList = new ArrayList<>();

            while (true) {
                currentTime = SystemClock.elapsedRealtime();
                // The window lasts time milliseconds from detectTime, so with time 2000 it lasts
                // about two seconds however many tags arrive. An empty read sleeps 5 ms instead of
                // polling continuously.
                if (currentTime - detectTime <= time) {
                    UHFTAGInfo tempEntity = readTagFromBuffer();
                    if (tempEntity != null) {
                        // 去重逻辑: counList holds each tag once, in search order.
                        TagUtility.insertSorted(counList, tempEntity);
                    } else {
                        SystemClock.sleep(5);
                    }
                } else {
                    break;
                }
            }
            // 盘点时间结束开始计算时间
            stopTime = SystemClock.elapsedRealtime();
            stopInventory2();
            Log.e("AntCheck", "第一次调用停止stopInventory2（）");
            currentTime = SystemClock.elapsedRealtime();
            Log.e("AntCheck", "for循环第" + (i + 1) + "次stopInventory()消耗时间 " + (currentTime - stopTime));
            long endStopTime = SystemClock.elapsedRealtime();
            long stopInventory = 0L;
            int emptyReads = 0;

            while (true) {
                currentTime = SystemClock.elapsedRealtime();
                // Drains tags still buffered after the stop, for at most 300 ms. A read that
                // returns a tag resets emptyReads, and ten empty reads in a row end the drain.
                // With no tags arriving that takes about 45 ms: nine 5 ms sleeps, then the tenth
                // empty read breaks.
                if (currentTime - endStopTime <= 300) {
                    // 请结束后接收数据
                    UHFTAGInfo tempEntity = readTagFromBuffer();
                    if (tempEntity != null) {
                        // 去重逻辑
                        TagUtility.insertSorted(counList, tempEntity);
                        Log.e("AntCheck", "缓存数据-----  epc:" + tempEntity.getEPC() + " ant:" + tempEntity.getAnt());
                        stopInventory = SystemClock.elapsedRealtime();
                        emptyReads = 0;
                    } else {
                        emptyReads += 1;
                        Log.e("AntCheck", "盘点到空数据：" + emptyReads);
                        if (emptyReads == 10) {
                            break;
                        } else {
                            SystemClock.sleep(5);
                        }
                    }
                    Log.e("AntCheck", "接收缓冲数据时间：" + (SystemClock.elapsedRealtime() - stopInventory));
                } else {
                    break;
                }
            }

            // count is the list size at this point, after both collection phases, and antLabel is
            // the label set in this iteration.
            antInfo.setUhftagInfo(counList);
            antInfo.setAnt(antLabel);
            antInfo.setCount(counList.size());
            antInfoList.add(antInfo);

        }
        currentTime = SystemClock.elapsedRealtime();
        // Writes back every saved entry, including those that continue skipped.
        setANT(antennaStates); // 将天线还原到之前的状态
        Log.e("AntCheck", "将天线还原到之前的状态耗时： " + (SystemClock.elapsedRealtime() - currentTime));

        Log.e("AntCheck", "antInfoList.size()：" + antInfoList.size());
        Log.e("AntCheck", "整个函数调用时间：" + (SystemClock.elapsedRealtime() - startTime));

        return antInfoList;
    }



    /**
     * Non-static inner class, so each instance is tied to a UHFSFForUrxNetwork object. count is
     * set separately from the list and does not change if the list is changed later.
     */
    public class AntInfo {
        String ant;
        int count;

        List<UHFTAGInfo> uhftagInfoList;

        public String getAnt() {
            return ant;
        }

        public int getCount() {
            return count;
        }

        public List<UHFTAGInfo> getUhftagInfo() {
            return uhftagInfoList;
        }

        public void setAnt(String ant) {
            this.ant = ant;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUhftagInfo(List<UHFTAGInfo> tagInfoList) {
            this.uhftagInfoList = tagInfoList;
        }

    }
}
