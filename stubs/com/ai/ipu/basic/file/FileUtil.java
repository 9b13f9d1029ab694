/*
 * Stand-in for the file helper of the separate com.ai.ipu.basic library, which no registry serves:
 * a small working replacement with only the members this library calls.
 */
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The file at path, its parent folders made.
     */
    public static File getFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't make the folder " + parent);
        }
        return file;
    }

    /**
     * Replaces the file's content.
     */
    public static void writeFile(String content, String path) throws IOException {
        writeFile(content, path, false);
    }

    public static void writeFile(String content, String path, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(getFile(path), append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
