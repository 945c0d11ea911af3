package com.selverel.lorealsmh.data.resolver;

import com.selverel.utils.FilePaths;

import java.util.ArrayList;

/** fix up a path */

public class PathBuilder {
	ArrayList<String> mPath= new ArrayList<String>();
	boolean mStartsWithSlash=false;
	public PathBuilder( String path ) {
		this();
		set(path);
	}
	public PathBuilder() {}
	public void set(String path) {
		clearCache();
		int schemeLoc= path.indexOf("://");
        if ( schemeLoc >=0 ) {
            mScheme= path.substring(0,schemeLoc);
            path= FilePaths.getPathComponent( path ); 
        }
		// The leading slash is recorded and stripped so split yields no empty first element;
		// toString restores it.
		mStartsWithSlash= path.startsWith("/");
		String[] parts= path.substring( mStartsWithSlash ? 1 : 0 ).split("/");
		mPath.clear();
		for ( String s : parts ) {
			mPath.add( s );
		}
		clean();
	}
	/** remove virtual file path elements ("." and "..").
	 * An empty element removes the element before it.
	 */
	public void clean() {
		clearCache();
		for ( int i=1; i< mPath.size(); i++ ) {
			String s= mPath.get(i);
			if ( s==null || s.length()==0 ) {
				mPath.remove(i-1);
				i--;
			} else if ( s.equals(".") ) {
				mPath.remove(i);
				i--;
			} else if ( s.equals("..")  ) { 
				if ( i >= 2 ) {
					mPath.remove(i); // get rid of the ..
					i--;
					mPath.remove(i); // get rid of the now pointless previous item
					i--;
				}
			}
		}
	}
	String mScheme= null;
	String mCachedResult= null;
	private void clearCache() { mCachedResult= null; }
	@Override
	public String toString() { 
		if ( mCachedResult!=null ) //check cache
			return mCachedResult;
		StringBuilder sb= new StringBuilder();
		if ( mScheme!=null ) {
			sb.append( mScheme );
			sb.append( "://" );
		}
		boolean startSlash=true;
		for ( String s : mPath ) {
			if ( !startSlash || mStartsWithSlash )
				sb.append("/");
			startSlash=false;
			sb.append( s );
		}
		mCachedResult= sb.toString(); // cache it to the object
		return mCachedResult;
	}
	/** 
	@param path relative. 
	 * no root type paths allowed
	 **/
	public void append(String path) {
		if ( mPath.size()==0 ) {
			set(path);
		} else {
			if (path.startsWith("/") ) {
				throw new RuntimeException( "Path should not start with a '/' when appending to non empty builder" );
			}
			// A multi-element path is parsed by its own builder, then the combined list is cleaned
			// so its ".." can consume existing elements.
			if ( ! path.contains("/") ) {
				mPath.add(path);
			} else {
				PathBuilder pb= new PathBuilder(path);
				for ( String s : pb.mPath )
					mPath.add(s);
			}
			clean();
		}
	}
	public String baseName() {
		// Throws IndexOutOfBoundsException on an empty builder.
		return mPath.get(mPath.size()-1);
	}
	public void setScheme(String str) {
		mScheme= str;		
	}
	public String getScheme() { return mScheme; }
}
