package com.mivavan.rambooster.storage;

import com.mivavan.rambooster.util.StorageUtil;

/**
 * One storage volume: its root path and, once read, its total and free space.
 */
public class StorageInfo {
    public String path;
    /**
     * Null until setSize is called.
     */
    private StorageUtil.StorageSize size;

    public StorageInfo(String path) {
        this.path = path;
    }

    public StorageUtil.StorageSize getSize() {
        return size;
    }

    public void setSize(StorageUtil.StorageSize size) {
        this.size = size;
    }
}
