/*
 * Stand-in for qt-faststart (net.ypresto.qtfaststart, not served). The MP4 atoms are not moved here:
 * fastStart copies the input file unchanged to the output file and returns true (output written).
 */
package net.ypresto.qtfaststart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class QtFastStart {

    private QtFastStart() {
    }

    public static boolean fastStart(File in, File out) throws IOException, QtFastStartException {
        if (!in.isFile()) {
            throw new QtFastStartException("not a file: " + in);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        return true;
    }

    public static class QtFastStartException extends Exception {

        public QtFastStartException(String message) {
            super(message);
        }
    }
}
