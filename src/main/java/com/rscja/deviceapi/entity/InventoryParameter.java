/*
 * Fluent option holder. Both classes return this from their setters, so a call such as new
 * InventoryParameter().setResultData(new ResultData().setNeedPhase(true)) builds the whole setting
 * in one expression.
 */
package com.rscja.deviceapi.entity;

/**
 * Options of one inventory run: which extra values each tag report should carry.
 */
public class InventoryParameter {
    /**
     * Null until set, so a reader of this object must handle a missing ResultData.
     */
    private ResultData resultData;

    public ResultData getResultData() {
        return resultData;
    }

    public InventoryParameter setResultData(ResultData resultData) {
        this.resultData = resultData;
        return this;
    }

    /**
     * Extra values per tag. When both are asked for, the reader sends the phase.
     */
    public static class ResultData {
        /**
         * Both flags start false, meaning no extra per-tag values are asked for.
         */
        private boolean needPhase;
        private boolean needFrequencyPoint;

        public boolean isNeedPhase() {
            return needPhase;
        }

        public ResultData setNeedPhase(boolean needPhase) {
            this.needPhase = needPhase;
            return this;
        }

        public boolean isNeedFrequencyPoint() {
            return needFrequencyPoint;
        }

        public ResultData setNeedFrequencyPoint(boolean needFrequencyPoint) {
            this.needFrequencyPoint = needFrequencyPoint;
            return this;
        }
    }
}
