package com.selverel.lorealsmh.data.resolver;

import com.selverel.libs.thread.AutoClose;
import com.selverel.utils.FilePaths;

import java.util.Locale;

/**
 * Uses the same lookup order as AssetResolver, but built paths take their scheme from mScheme.
 * Subclasses may override exists to test a different store.
 */
public class BaseResolver implements com.selverel.libs.resourceresolver.ResourceResolver {

	/**
	 * Stays null until setScheme is called.
	 */
	private String mScheme=null;
	public boolean exists(String path) {
		boolean result=false;
		AutoClose.Pool autoPool= AutoClose.newPool();
		try {
			result= FilePaths.assetExists( path );
		} finally {
			autoPool.close();
		}
		return result;
	}
	/** build up a path string with part inserted
	 * in place of the parent directory of the file
	 */
	public String partResolve(String path, String part) {
		PathBuilder builder= new PathBuilder(path);
		String base= builder.baseName();
		builder.append("../");
		builder.append( part );
		builder.append(base);
		// A null scheme leaves the built path without a scheme prefix.
		builder.setScheme( mScheme );
		return builder.toString();
		
	}

	/** build up a path string with the current language inserted */
	public String localeResolve(String path) {
		String loc= Locale.getDefault().getLanguage();
		return  partResolve( path, loc );
	}
	
	void setScheme( String scheme ) {
		mScheme= scheme;
	}
	String getScheme() { return mScheme; }
	
	@Override
	public String resolve(String path) {
		String result=null;
		//first try the locale variant
		result= localeResolve( path );
		// exists may be overridden, so a subclass changes the test without changing this order.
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
