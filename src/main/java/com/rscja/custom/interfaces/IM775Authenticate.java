/*
 * Adds M775 authentication to the built-in module's UART reader interface. A caller either
 * authenticates one tag directly, with or without a filter, or switches inventory to message mode
 * and receives each answer through the callback set here.
 */
package com.rscja.custom.interfaces;

import com.rscja.custom.M775Authenticate;
import com.rscja.deviceapi.interfaces.IUHFOfAndroidUart;

/**
 * M775 anti-counterfeit tags on the built-in UHF module.
 */
public interface IM775Authenticate extends IUHFOfAndroidUart {
    M775Authenticate.AuthResult UHFAuthenticate();

    /**
     * Authenticates the tag whose filterBank holds filterData (hex) at bit filterAddr for
     * filterBits bits; 0 bits takes the first tag.
     */
    M775Authenticate.AuthResult UHFAuthenticate(int filterBank, int filterAddr, int filterBits, String filterData);

    void setInventoryCallback(M775Authenticate.IUHFInventoryCallback callback);

    /**
     * Inventory then carries each tag's authentication answer.
     */
    boolean setInventoryMessageMode();
}
