package com.zalverex.tm.common.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive into a folder.
 */
public class UnZip {

    /**
     * Writes every entry of the archive under the folder, creating the folders it needs.
     *
     * @throws FileNotFoundException a file cannot be written
     * @throws ZipException the archive is broken
     */
    public static void unZip(String zipFile, String folder) throws ZipException, FileNotFoundException,
            IOException {
        File root = new File(folder);
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is taken as a path relative to root, '/' separators included.
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    // The result of mkdirs is not checked; a folder that cannot be made shows up
                    // later, when a file inside it cannot be opened.
                    target.mkdirs();
                    continue;
                }
                // An archive may list a file without an entry for its folder, so the parent of
                // each file is made here too.
                target.getParentFile().mkdirs();
                // An existing file is overwritten. A file that cannot be opened ends the unpack,
                // and the files written before it stay.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read gives -1 at the end and never 0 with this buffer, so the copy stops
                    // only at the end.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
