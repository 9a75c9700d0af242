/*
 * Locates one tag between a startLocation and a stopLocation call; the readings go to the
 * IUHFLocationCallback given to startLocation.
 */
package com.rscja.deviceapi.interfaces;

/**
 * Finds one tag: while it runs, the callback gets how strongly the reader hears the tag.
 */
public interface ITagLocate {
    /**
     * label is the tag's data (hex) in bank at word ptr, usually its EPC in bank 1 from word 2.
     */
    boolean startLocation(String label, int bank, int ptr, IUHFLocationCallback callback);

    boolean stopLocation();
}
