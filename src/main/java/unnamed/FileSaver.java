/*
 * Copies a content URI to a location the user picks, in two steps. offerSaveFile stores the source
 * in a static field and opens the system create-document picker. The activity's result must then
 * be passed to handleSaveResult, which streams the stored source into the chosen destination. The
 * two calls must run in that order, because they share only pendingSourceUri.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileSaver {

    /**
     * Set by offerSaveFile and read by handleSaveResult. It is static, so only one save is pending
     * at a time, and a second offer replaces the first source.
     */
    public static Uri pendingSourceUri;

    public static void offerSaveFile(Activity activity, Uri sourceUri, String fileName, String mimeType) {
        if (activity == null) {
            System.err.println("Activity cannot be null for offerSaveFileToDisk");
            return;
        }
        if (sourceUri == null) {
            System.err.println("Source URI cannot be null.");
            return;
        }

        pendingSourceUri = sourceUri;

        // ACTION_CREATE_DOCUMENT lets the user choose where the file goes. CATEGORY_OPENABLE
        // limits the result to URIs that can be opened as streams, and EXTRA_TITLE suggests the
        // file name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 8 is the request code the activity receives back in onActivityResult, together with the
        // picked URI.
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Returns true only when a destination was picked and the whole source was copied. A cancel,
     * missing result data, a missing source or an IOException gives false.
     */
    public static boolean handleSaveResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri destinationUri = data.getData();

                if (pendingSourceUri != null) {
                    // try-with-resources closes both streams on every exit, including the early
                    // returns below.
                    try (InputStream in = context.getContentResolver().openInputStream(pendingSourceUri);
                         OutputStream out = context.getContentResolver().openOutputStream(destinationUri)) {

                        if (in == null) {
                            System.err.println("Failed to open input stream for source URI: " + pendingSourceUri);
                            return false;
                        }
                        if (out == null) {
                            System.err.println("Failed to open output stream for destination URI: " + destinationUri);
                            return false;
                        }

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // read returns -1 at end of stream. Each chunk is written with its real
                        // length, so a last read of 1000 bytes writes 1000, not 4096.
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        System.out.println("File saved successfully to: " + destinationUri.getPath());
                        return true;
                    } catch (IOException e) {
                        System.err.println("Error copying file from " + pendingSourceUri + " to " + destinationUri + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    System.err.println("No source URI available (sSourceUri is null).");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            System.out.println("File save operation canceled by user.");
        }
        // Reached after a cancel, a copy error, or a result without a destination or source, so
        // that source is not used by a later result.
        pendingSourceUri = null;
        return false;
    }
}
