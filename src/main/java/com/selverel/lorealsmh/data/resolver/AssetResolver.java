package com.selverel.lorealsmh.data.resolver;

import com.selverel.libs.thread.AutoClose;
import com.selverel.utils.FilePaths;

import java.util.Locale;

public class AssetResolver {
	
	/**
	 * The asset check runs inside an AutoClose pool, which is closed in finally even if the check
	 * throws.
	 */
	public boolean exists( String path ) {
		boolean result=false;
		AutoClose.Pool autoPool= AutoClose.newPool();
		try {
			result= FilePaths.assetExists( path );
		} finally {
			autoPool.close();
		}
		return result;
	}
	/** build up an asset string with part inserted
	 * in place of the parent directory of the file
	 */
	public static String partResolve(String path, String part) {
		// The result always gets the asset scheme, whatever scheme path had.
		PathBuilder builder= new PathBuilder(path);
		String base= builder.baseName();
		builder.append("../");
		builder.append( part );
		builder.append(base);
		builder.setScheme("asset");
		return builder.toString();
		
	}
	/** build up an asset string with the current language inserted */
	public static String localeResolve(String path) {
		// This is the language code alone, e.g. "fr", so all regions of a language share one
		// folder.
		String loc= Locale.getDefault().getLanguage();
		return  partResolve( path, loc );
	}
	
	public String resolve(String path) {
		// Candidates are tried in order: locale, base, then the path as given. The result is null
		// when none exists, and callers must handle that.
		String result=null;
		//first try the locale variant
		result= localeResolve( path );
		if ( ! exists(result) ) {
			result= partResolve( path, "base" ); //then the base variant
			if ( ! exists(result) ) { //then the path itself
				result= path;
				if ( ! exists(result) ) { 
					result= null;
				}
			}
		}
		return result;
	}
}
