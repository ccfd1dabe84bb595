/*
 * Collects the signature entries stored under META-INF in a zip archive, pairing each signature
 * block (.RSA, .DSA or .EC) with the signature file (.SF) of the same base name. readEntries walks
 * the archive once and fills the entries map, which subclasses then read through getOrCreateEntry.
 */
package com.peltara.android.apk.file;

import com.peltara.scan.file.zip.RandomAccessZipFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public abstract class SignatureBundle
{
    /**
     * Keyed by the base name, without the META-INF/ prefix or the extension. When the archive
     * lacks one of the two parts, that array in the entry stays null.
     */
    public final HashMap<String, SignatureEntry> entries = new HashMap<>();

    public final class SignatureEntry
    {
        public byte[] signatureBlock;
        public byte[] signatureFile;

        public final byte[] getSignatureBlock()
        {
            return signatureBlock;
        }

        public final byte[] getSignatureFile()
        {
            return signatureFile;
        }
    }

    /**
     * Group 1 is the base name, and group 3 is set only for RSA, DSA or EC. META-INF/CERT.RSA
     * gives CERT and RSA, while META-INF/CERT.SF gives CERT and null. The match is case-sensitive.
     */
    public static final Pattern SIGNATURE_FILE_PATTERN = Pattern.compile("^META-INF/(.*)\\.((RSA|DSA|EC)|SF)$");

    /**
     * When the name is new, this creates and stores an entry with both arrays null, so callers
     * never receive null.
     */
    public final SignatureEntry getOrCreateEntry(String path)
    {
        SignatureEntry entry = entries.get(path);
        if (entry == null)
        {
            entry = new SignatureEntry();
            entries.put(path, entry);
        }

        return entry;
    }

    /**
     * Read the saved signatures from a zip archive.  Must be called before signatures will
     * be available to be verified and processed.
     */
    public final void readEntries(final RandomAccessZipFile zipFile) throws IOException
    {
        // One matcher is reused for every entry name through reset.
        Matcher matcher = SIGNATURE_FILE_PATTERN.matcher("");
        RandomAccessZipFile.RAZipEntry entry = zipFile.getNextEntry();

        while (entry != null)
        {
            matcher.reset(entry.getName());
            if (matcher.matches())
            {
                InputStream in = entry.getInputStream();
                String name = matcher.group(1);
                String keyAlgorithm = matcher.group(3);
                SignatureEntry sigEntry = getOrCreateEntry(name);
                if (keyAlgorithm != null)
                {
                    sigEntry.signatureBlock = IOUtils.toByteArray(in);
                }
                else
                {
                    // A later archive entry with the same base name and kind replaces the bytes
                    // read earlier.
                    sigEntry.signatureFile = IOUtils.toByteArray(in);
                }
            }

            entry = zipFile.getNextEntry();
        }
    }
}
