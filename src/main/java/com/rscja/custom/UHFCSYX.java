/*
 * Groups the CSYX callback and result types. An inventory callback receives one
 * TagAuthenticationResponseInfo per tag, which adds the tag's UHFTAGInfo to the authentication
 * fields it inherits.
 */
package com.rscja.custom;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Types of the CSYX authentication tags (see UhfCsyxReader).
 */
public class UHFCSYX {

    public interface IUHFInventoryCallback {
        void callback(TagAuthenticationResponseInfo info);
    }

    /**
     * A tag and its authentication answer: shortened TID, response and message.
     */
    public static class TagAuthenticationResponseInfo extends UHFTAGInfo.M775AuthenticationInfo {
        /**
         * Null until setUhftagInfo is called; the inherited authentication fields are set
         * separately.
         */
        private UHFTAGInfo uhftagInfo;

        public UHFTAGInfo getUhftagInfo() {
            return uhftagInfo;
        }

        public void setUhftagInfo(UHFTAGInfo uhftagInfo) {
            this.uhftagInfo = uhftagInfo;
        }
    }
}
