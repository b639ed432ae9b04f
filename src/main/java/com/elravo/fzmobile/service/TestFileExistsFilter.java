package com.elravo.fzmobile.service;

import java.io.File;
import java.io.FileFilter;

/**
 * Finds the debug config file of the service ("ictest") among a folder's entries.
 */
final class TestFileExistsFilter implements FileFilter {

    private final FzService service;

    TestFileExistsFilter(FzService service) {
        this.service = service;
    }

    @Override
    public boolean accept(File file) {
        return FzService.TEST_FILE_NAME.equals(file.getName());
    }
}
