package com.peltara.androidcommons.util;

import java.io.IOException;

/**
 * Process helpers that tests can replace.
 */
public class ProcessUtils {
    public Process executeCommand(String[] command) throws IOException {
        return new ProcessBuilder(command).start();
    }

    public int getMyPid() {
        return android.os.Process.myPid();
    }
}
