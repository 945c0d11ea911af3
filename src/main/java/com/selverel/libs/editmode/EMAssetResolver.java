package com.selverel.libs.editmode;

import java.io.File;

/**
 * Resolves paths while views render in a layout editor (edit mode), where the app's AssetManager
 * is not available: "asset://x" becomes a file URL of x in the project's asset folder
 * (src/main/assets under the working directory). Other paths are returned unchanged.
 */
public class EMAssetResolver {

	private static final String ASSET_SCHEME = "asset://";

	private static EMAssetResolver sInstance;

	private final File mAssetDir;

	private EMAssetResolver() {
		mAssetDir = new File(System.getProperty("user.dir"), "src/main/assets");
	}

	public static synchronized EMAssetResolver instance() {
		if (sInstance == null) {
			sInstance = new EMAssetResolver();
		}
		return sInstance;
	}

	public String resolve(String path) {
		if (path != null && path.startsWith(ASSET_SCHEME)) {
			return "file://" + new File(mAssetDir, path.substring(ASSET_SCHEME.length())).getAbsolutePath();
		}
		return path;
	}
}
