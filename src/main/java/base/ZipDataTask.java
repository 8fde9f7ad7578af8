/*
 * Unpacks a zip asset into the editor's data folder on a background thread, and hands the result
 * to Callback on the main thread through onPostExecute. Folders are created as entries need them.
 * The run succeeds only when at least one entry was read and no IOException occurred.
 */
package base;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into the editor's data folder in the background, then
 * reports on the main thread whether it worked.
 */
public class ZipDataTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Context context;
    private final String assetName;
    private final Callback callback;

    public ZipDataTask(Context context, String assetName, Callback callback) {
        this.context = context;
        this.assetName = assetName;
        this.callback = callback;
    }

    /**
     * The folder in the app's own files that holds the unpacked editor data.
     */
    static File dataFolder(Context context) {
        // BaseActivity uses the same folder as dataDir, so what this task writes is what the
        // editor reads.
        return new File(context.getFilesDir(), "data");
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File folder = dataFolder(context);
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            // An empty zip counts as a failure.
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                File file = new File(folder, entry.getName());
                // For a file entry its parent folder is created; a folder entry creates itself.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        int read;
                        // The loop ends at the end of the current entry, because the stream
                        // returns -1 there and the next getNextEntry moves on.
                        while ((read = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            return any;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
