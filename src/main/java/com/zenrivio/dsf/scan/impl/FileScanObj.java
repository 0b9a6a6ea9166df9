package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.io.File;

/**
 * A file: id and path are its path.
 */
public class FileScanObj extends ScanObj {
    public FileScanObj(String path) {
        super(ContentType.FILE.getTypeString(), path, path);
    }

    @Override
    public boolean delete(Object data) {
        return new File(getPath()).delete();
    }
}
