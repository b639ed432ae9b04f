package com.elravo.fzmobile.service;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Level;

/**
 * Finds the debug config file of the service ("ictest") that can be read.
 */
final class TestFileFilter implements FileFilter {

    private final FzService service;

    TestFileFilter(FzService service) {
        this.service = service;
    }

    @Override
    public boolean accept(File file) {
        boolean result = FzService.TEST_FILE_NAME.equals(file.getName()) && file.isFile() && file.canRead();
        if (result) {
            service.logger.log(Level.INFO, "Test config found: " + file.getAbsolutePath());
        }
        return result;
    }
}
