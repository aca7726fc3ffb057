/*
 * Purge controller that adds nothing to DvrPurgeControllerBase except a toString reporting the
 * window size, current DVR time, and last and next purge times after a fixed prefix.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {

    private static final Object formatPrefix = Base64.insert("", 1206 / 198);

    public DvrPurgeController() {

    }

    @Override
    public void init(IDvrStreamStore dvrStreamStore) {
        super.init(dvrStreamStore);
    }

    @Override
    public String toString() {
        return String.format(FileChunk.split(-23 - -64, ""), formatPrefix, super.dvrWindowSize, super.currentDvrTime, super.lastPurgeTime,
                super.nextPurgeTime);
    }

}
