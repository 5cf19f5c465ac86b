/*
 * readAssetText loads a bundled text file, while saveObject and loadObject write and read back one
 * object by Java serialization under a file name they must share. Every method catches its own
 * exceptions, so a failure reaches callers only as an empty string, a save that silently did not
 * happen, or a null that looks the same as a missing file.
 */
package com.caltavia.matches.Utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads asset texts, and keeps Serializable objects in the app's private files.
 */
public class FileUtility {

    public static String readAssetText(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream and 0 only for an empty buffer, so the > 0 test
            // stops the loop exactly at the end.
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
            return text.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void saveObject(Object object, Context context, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    public static Object loadObject(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
