/*
 * Resolves scheme-less file-system paths with the BaseResolver locale, base and plain fallback,
 * building "file" scheme candidates and checking each one with java.io.File.
 */
package com.selverel.lorealsmh.data.resolver;

import com.selverel.utils.FilePaths;

import java.io.File;

public class FileResolver extends BaseResolver {
	public FileResolver() {
		super();
		setScheme("file");
	}
	@Override
	public boolean exists(String path) {
		// strip the scheme before checking the file system
		String abs= FilePaths.getPathComponent( path );
		return new File( abs ).exists();
		
	}
	@Override
	public String resolve(String path) {
		return super.resolve(path);
	}
	
}
