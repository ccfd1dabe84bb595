package com.peltara.newsroom.telemetry.reporter.filesystem;

import com.peltara.bluffdale.messages.security.File;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.newsroom.NewsroomService;
import com.peltara.newsroom.investigation.IInvestigator;
import com.peltara.os.ErrnoException;
import com.peltara.os.Os;
import com.peltara.os.struct.Stat;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okio.ByteString;

/**
 * Profiles the files of the firmware's executable directories; stored profiles of files that are
 * gone are removed.
 */
public class FileSystemInvestigator implements IInvestigator<FileProfile> {
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemInvestigator.class);
    private final List<String> directories;

    public FileSystemInvestigator() {
        this(Arrays.asList("/system/bin", "/system/xbin"));
    }

    public FileSystemInvestigator(List<String> directories) {
        this.directories = directories;
    }

    @Override
    public void investigate(HashMap<URI, FileProfile> profiles, NewsroomService.ProfileCallback callback) {
        for (String directory : directories) {
            java.io.File[] files = new java.io.File(directory).listFiles(java.io.File::isFile);
            for (java.io.File file : files == null ? new java.io.File[0] : files) {
                try {
                    URI uri = new URI("firmware", "", file.getPath(), null, null);
                    profiles.remove(uri);
                    callback.publish(uri, profile(file));
                } catch (URISyntaxException | ErrnoException e) {
                    LOG.warn("[Newsroom] cannot profile firmware file {}", file, e);
                }
            }
        }
        for (URI gone : profiles.keySet()) {
            callback.service.taskExecutor.submit(callback.service.new RemoveUriTask(gone));
        }
        callback.complete("firmware");
    }

    @Override
    public void refresh(HashMap<URI, FileProfile> profiles, NewsroomService.ProfileCallback callback) {
        investigate(profiles, callback);
    }

    private static FileProfile profile(java.io.File file) throws ErrnoException {
        Stat stat = Os.lstat(file.getPath());
        File.Builder builder = new File.Builder().path(file.getPath()).size(stat.size).mode(stat.mode).uid(stat.uid)
                .gid(stat.gid).atime(stat.atime).mtime(stat.mtime).ctime(stat.ctime);
        try {
            builder.sha256(ByteString.of(HashUtils.SHA256(file)));
        } catch (Exception e) {
            LOG.warn("[Newsroom] cannot hash firmware file {}", file.getName());
        }
        return new FileProfile(builder.build());
    }

    @Override
    public void close() {
    }
}
