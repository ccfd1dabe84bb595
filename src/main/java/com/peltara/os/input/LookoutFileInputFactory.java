package com.peltara.os.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;

/**
 * Opens files for reading; tests can replace it.
 */
public class LookoutFileInputFactory {
    public Reader getFileReader(File file) throws FileNotFoundException {
        return new FileReader(file);
    }

    public InputStream getFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
