package com.selverel.galderma.data;

import com.selverel.utils.AppKeys;

import java.io.File;

/**
 * The app's folders under its files directory. Every folder handed out exists on return.
 */
public class GaldermaDir {

    private static final String STAGING_MODEL = "stagingmodel";

    /**
     * A folder (e.g. "models") or a file inside one (e.g. "models/face.png", recognised by the
     * extension of its last part) under the files directory. A folder is made; for a file, its
     * parent folder is made.
     */
    public static File mainDir(String name) {
        File file = new File(AppKeys.getContext().getFilesDir(), name);
        if (file.getName().indexOf('.') >= 0) {
            file.getParentFile().mkdirs();
        } else {
            file.mkdirs();
        }
        return file;
    }

    /** A file in the staging model folder, where the model being edited is kept. */
    public static File stagingModelFile(String name) {
        return new File(mainDir(STAGING_MODEL), name);
    }
}
