package com.selverel.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.selverel.libs.thread.AutoClose;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Paths and files of the application. "asset://X" names the asset X.
 */
public class FilePaths {
    static final String ASSET_SCHEME = "asset://";

    public static Context getContext() {
        return AppKeys.getContext();
    }

    /** The path without its scheme: "asset://a/b.png" gives "a/b.png", "file:///a/b" gives "/a/b". */
    public static String getPathComponent(String path) {
        int schemeEnd = path.indexOf("://");
        if (schemeEnd < 0)
            return path;
        return path.substring(schemeEnd + 3);
    }

    /** The extension of the file name without the dot ("jpg" for "a/b.jpg"); null if it has none. */
    public static String getExtension(String path) {
        int dot = extensionDot(path);
        return dot < 0 ? null : path.substring(dot + 1);
    }

    /** The path without the extension of its file name ("a/b" for "a/b.jpg"). */
    public static String removeExtension(String path) {
        int dot = extensionDot(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    private static int extensionDot(String path) {
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash ? dot : -1;
    }

    /** True when the asset exists ("asset://" in front is optional). */
    public static boolean assetExists(String path) {
        try {
            InputStream in = getAssets().open(assetName(path));
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the asset to file, replacing it; the parent folders are created. */
    public static void copyAssetToFile(String assetPath, File file) {
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        AutoClose.Pool pool = AutoClose.newPool();
        try {
            InputStream in = getAssets().open(assetName(assetPath));
            AutoClose.add(in);
            FileOutputStream out = new FileOutputStream(file);
            AutoClose.add(out);
            IOUtils.copy(in, out);
        } catch (IOException e) {
            throw new RuntimeException("could not copy " + assetPath + " to " + file, e);
        } finally {
            pool.close();
        }
    }

    /**
     * Copies every file of the asset folder, with its sub-folders, into dir, replacing files of the
     * same name.
     */
    public static void copyAssetDirToDir(String assetDir, File dir) {
        String name = assetName(assetDir);
        String[] children;
        try {
            children = getAssets().list(name);
        } catch (IOException e) {
            throw new RuntimeException("could not list " + assetDir, e);
        }
        dir.mkdirs();
        for (String child : children) {
            String childAsset = name.length() == 0 ? child : name + "/" + child;
            boolean isDir;
            try {
                String[] grandChildren = getAssets().list(childAsset);
                isDir = grandChildren != null && grandChildren.length > 0;
            } catch (IOException e) {
                throw new RuntimeException("could not list " + childAsset, e);
            }
            if (isDir)
                copyAssetDirToDir(childAsset, new File(dir, child));
            else
                copyAssetToFile(childAsset, new File(dir, child));
        }
    }

    /** The application's cache folder, created if missing. */
    public static File getCacheDir() {
        File dir = getContext().getCacheDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder files are saved to for other applications to open: the application's folder on
     * external storage, or its internal files folder when there is no external storage. Created if
     * missing.
     */
    public static String getDefaultSaveDirectory() {
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null)
            dir = getContext().getFilesDir();
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static AssetManager getAssets() {
        return AppKeys.getAssetManager();
    }

    private static String assetName(String path) {
        return path.startsWith(ASSET_SCHEME) ? path.substring(ASSET_SCHEME.length()) : path;
    }
}
