package com.peltara.os.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltara.androidcommons.util.FileFactory;
import com.peltara.androidcommons.util.ProcessUtils;
import com.peltara.os.input.LookoutFileInputFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcScannersTest {
    @Test
    public void scannersReadThisMachinesProc() {
        ProcMountScanner mountScanner = new ProcMountScanner();
        assertTrue(mountScanner.scanMounts("proc ").startsWith("proc /proc "));
        assertNull(mountScanner.scanMounts("no-such-device "));

        // Robolectric reports pid 0, so the test asks for this JVM's own pid
        ProcessUtils thisProcess = new ProcessUtils() {
            @Override
            public int getMyPid() {
                return (int) ProcessHandle.current().pid();
            }
        };
        List<MemoryMapItem> maps =
                new ProcMapsScanner(new FileFactory(), thisProcess, new LookoutFileInputFactory()).parseSelfMemoryMap();
        assertFalse(maps.isEmpty());
        assertTrue(maps.stream().anyMatch(item -> item.getPerms().contains("x") && item.getPathName() != null));
    }
}
