/*
 * Appends log lines to files in the Logs storage folder: stack traces go to the exception file,
 * and formatted info messages go to the info file. Each call opens the file in append mode, writes
 * the text and a CRLF, and closes the file. I/O errors are swallowed, so a failed write does not
 * reach the caller.
 */
package com.ralvolin.rtt.util;

import com.miterix.psb.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class FileUtil {

    private static final String EXCEPTION_FILE = "exception.txt";
    private static final String INFO_FILE = "info.txt";

    /**
     * The printed stack trace itself is passed to logToFile as the format string, with no
     * arguments.
     */
    public static void log(Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        logToFile(EXCEPTION_FILE, errors.toString());
    }

    public static void log(String info, Object... args) {
        logToFile(INFO_FILE, info, args);
    }

    private static void logToFile(String fileName, String info, Object... args)
    {
        String data = StringHelper.format(info, args);
        File dirPathName = UriUtil.getNowStorageDirectory("Logs");
        File logFile = new File(dirPathName + "/" + fileName);
        FileOutputStream fs = null ;
        try {
            fs = new FileOutputStream(logFile, true);
            // getBytes uses the platform default charset.
            fs.write(data.getBytes());
            fs.write("\r\n".getBytes());
            fs.flush();
        } catch (IOException e) {
            // ignore
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
