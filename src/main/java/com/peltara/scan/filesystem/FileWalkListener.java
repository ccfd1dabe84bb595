package com.peltara.scan.filesystem;

import java.io.File;
import java.io.IOException;

public interface FileWalkListener {
    void onFile(File file) throws IOException;

    void onDirectory();
}
