/*
 * Maps a resource path to a loadable location: "asset" URIs go through the AssetResolver locale,
 * base and plain fallback, scheme-less paths go through FileResolver, and any other scheme passes
 * through unchanged. Edit mode maps the path through EMAssetResolver first, and maps asset results
 * through it again.
 */
package com.selverel.lorealsmh.data.resolver;

import android.net.Uri;

import com.selverel.libs.editmode.EMAssetResolver;
import com.selverel.utils.AppKeys;

public class ResourceResolver implements
		 com.selverel.libs.resourceresolver.ResourceResolver {

	static ResourceResolver mSelf=null;
	
	AssetResolver mAssetResolver= new AssetResolver();
	FileResolver mFileResolver= new FileResolver();
	
	@Override
	public String resolve( String path ) {
		String result=null;
		String tmp=path;
		if ( AppKeys.isInEditMode() ) {
			tmp= EMAssetResolver.instance().resolve( tmp );
		}
		Uri uri= Uri.parse( tmp );
		if ( uri.getScheme()!= null ) {
			if ( uri.getScheme().equals("asset") ) {
				result= mAssetResolver.resolve( tmp );
				if ( AppKeys.isInEditMode() ) {
					result= EMAssetResolver.instance().resolve( result );
				}
			} else {
				result= tmp;
			}
		} else  {
			result= mFileResolver.resolve( tmp );
		}
		return result;
	}

	/**
	 * Lazily creates the single shared instance; because the method is synchronized, concurrent
	 * first calls build only one.
	 */
	public static synchronized ResourceResolver instance() {
		if ( mSelf==null )
			mSelf= new ResourceResolver();
		return mSelf;
	}
		
}
