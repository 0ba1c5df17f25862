/*
 * Maps each resource name to a file in the app's private files folder and copies a downloaded body
 * there.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import retrofit.mime.TypedInput;

/** Keeps each portal resource in the app's files under its own name. */
public class FileHandler {
    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public void saveFile(TypedInput input, String resource) {
        try {
            // REPLACE_EXISTING overwrites the older copy. A failed copy is only logged and is
            // never reported to the caller.
            Files.copy(input.in(), getFile(resource).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.e("FileHandler", "Cannot save " + resource, e);
        }
    }

    public File getFile(String resource) {
        // Returns a File even when none exists, which is why callers check exists first.
        return new File(context.getFilesDir(), resource);
    }
}
