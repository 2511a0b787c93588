/*
 * store writes each report as JSON into a fir_crashes folder under the files directory. sendSaved
 * later posts every file's text to the crashes URL on the background thread. A file is deleted
 * only after its post returns without an exception, so a failed one is tried again on the next
 * sendSaved.
 */
package im.fir.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Crash reports that could not be sent wait here, one JSON file each, until the next start sends
 * them; a file is deleted once the collector has taken it.
 */
final class ErrorStorage {

    private Config config;

    private File directory;

    ErrorStorage(Config config, Context context) {
        this.config = config;
        this.directory = new File(context.getFilesDir(), "fir_crashes");
    }

    final void store(ReportBuilder report) {
        FileOutputStream out = null;
        try {
            // Creates the folder on first use, since createTempFile needs it to exist.
            directory.mkdirs();
            // A temp name gives each report its own unique file.
            out = new FileOutputStream(File.createTempFile("crash", ".json", directory));
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            report.writeTo(writer);
            // Closing flushes the buffered JSON; if writing or closing fails, the error is logged
            // and the finally block still closes the stream.
            writer.close();
        } catch (Exception e) {
            ErrorLogger.log("Could not save the crash report", e);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Sends the stored reports on the background thread.
     */
    final void sendSaved() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = directory.listFiles();
                // listFiles gives null when the folder does not exist, that is, when nothing was
                // ever stored.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    try {
                        // Each file is posted as it is; a failed post is logged and the loop goes
                        // on with the next file.
                        HttpRequests.postJson(config.crashesUrl, read(file));
                        file.delete();
                    } catch (Exception e) {
                        ErrorLogger.log("Could not send a saved crash report", e);
                    }
                }
            }
        });
    }

    private static String read(File file) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
