/*
 * Holds the value types that temperature-tag readers fill and callers read. Inventory delivers a
 * TemperatureTagInfo per tag through IUHFInventoryTempCallback, multi-reading calls return
 * MultipleTemperatureInfo, and state checks map to TagState values. Several setters are aliases
 * that write the same field under a second name, so a change to a field must keep both names in
 * step.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Types of the temperature-logging tags (see UhfTemperatureTagReader for the built-in module
 * and UHFTemperatureTagsBLEAPI for BLE readers).
 */
public class UHFTemperatureTagsAPI {

    public interface IUHFInventoryTempCallback {
        void callback(TemperatureTagInfo info);
    }

    /**
     * Each constant names one condition a state check can report; checkTagState returns a list, so
     * several can hold at once.
     */
    public enum TagState {
        BATTERY_VOLTAGE_HIGH,
        LIGHT_INTENSITY_HIGH,
        TEMPERATURE_PROCESS_INTERRUPTED,
        MEASURING_TEMPERATURE
    }

    /**
     * A tag seen during inventory: its temperature and the temperature's count, when it sent
     * one.
     */
    public static class TemperatureTagInfo {
        private UHFTAGInfo tagInfo;
        /**
         * When false, temperature carries no reading and keeps whatever was set before, which is
         * 0.0 on a new object.
         */
        private boolean hasTemperature;
        private float temperature;
        /**
         * Written by both setTemperatureId and setCountValue; 0 until one of them is called.
         */
        private int temperatureId;

        public UHFTAGInfo getTagInfo() {
            return tagInfo;
        }

        public void setTagInfo(UHFTAGInfo tagInfo) {
            this.tagInfo = tagInfo;
        }

        public boolean isHasTemperature() {
            return hasTemperature;
        }

        public void setHasTemperature(boolean hasTemperature) {
            this.hasTemperature = hasTemperature;
        }

        /** Same as setHasTemperature. */
        public void setValid(boolean valid) {
            setHasTemperature(valid);
        }

        public float getTemperature() {
            return temperature;
        }

        public void setTemperature(float temperature) {
            this.temperature = temperature;
        }

        public int getTemperatureId() {
            return temperatureId;
        }

        public void setTemperatureId(int temperatureId) {
            this.temperatureId = temperatureId;
        }

        /** Same as setTemperatureId. */
        public void setCountValue(int countValue) {
            setTemperatureId(countValue);
        }
    }

    /**
     * Logged temperatures: how many came, whether more wait (needMore, 1 for yes) and the values.
     */
    public static class MultipleTemperatureInfo {
        private int tagCount;
        /**
         * Stored as given by either setNeedMore or setTemperatureCount, so a value other than 0 or
         * 1 is kept unchanged.
         */
        private int needMore;
        /**
         * The array is stored and returned as the same reference, so a change made by either side
         * shows in the other.
         */
        private float[] temperatures;

        public int getTagCount() {
            return tagCount;
        }

        public void setTagCount(int tagCount) {
            this.tagCount = tagCount;
        }

        /** Same as setTagCount. */
        public void setDataCount(int dataCount) {
            // Matches readMultipleTemperatureResponse's dataCount[0], the number of readings that
            // came, so a reply with five readings gives tagCount 5.
            setTagCount(dataCount);
        }

        public int getNeedMore() {
            return needMore;
        }

        public void setNeedMore(int needMore) {
            this.needMore = needMore;
        }

        /** Same as setNeedMore. */
        public void setTemperatureCount(int temperatureCount) {
            // Matches readMultipleTemperatureResponse's temperatureCount[0], which is 1 when more
            // readings wait, so that flag belongs in needMore, not in a count.
            setNeedMore(temperatureCount);
        }

        public float[] getTemperatures() {
            return temperatures;
        }

        public void setTemperatures(float[] temperatures) {
            this.temperatures = temperatures;
        }
    }
}
