package com.welvanex.servicedigitaal.bulk.file;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VrachtbriefPdfDao {

    public Uri pdfAsUri(Context context, String hash) {
        File file = getFile(context, hash);
        return Uri.fromFile(file);
    }

    public boolean pdfExists(Context context, String hash) {
        File file = getFile(context, hash);

        return file.exists();
    }

    public void removePdf(Context context, String hash) {
        File file = getFile(context, hash);

        // A missing file is left alone, and only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            Log.e(getClass().getName(), "Failed to delete file " + file.getAbsolutePath());
        }
    }

    /**
     * Replaces any earlier file for the same hash. Write errors are only logged, so callers get no
     * signal of failure; a partly written file is removed, so pdfExists does not report it.
     */
    public void savePdf(Context context, String hash, byte[] contents) {
        File file = getFile(context, hash);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(contents);
        } catch (IOException e) {
            Log.e(getClass().getName(), "Error writing pdf", e);
            file.delete();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error closing pdf", e);
            }
        }
    }

    /**
     * Every method resolves the PDF through this, so one hash always maps to the same file,
     * "<hash>.pdf", in the app's external files directory.
     */
    private File getFile(Context context, String hash) {
        return new File(context.getExternalFilesDir(null), hash + ".pdf");
    }
}
