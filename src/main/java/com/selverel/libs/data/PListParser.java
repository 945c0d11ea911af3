package com.selverel.libs.data;

import android.util.Log;
import android.util.Xml;

import com.selverel.utils.AppKeys;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads Apple XML property lists into lists, keeping the order of the file.
 * <p>
 * In the array form every &lt;dict&gt; becomes an ArrayList of its keys and values in turn
 * (key 0, value 0, key 1, value 1, ...), every &lt;array&gt; an ArrayList of its elements, and
 * every other value its text as a String (&lt;true/&gt; and &lt;false/&gt; give "true" and
 * "false").
 */
public class PListParser {

	private static final String TAG = "PListParser";
	private static final String ASSET_SCHEME = "asset://";
	private static final String FILE_SCHEME = "file://";

	/**
	 * Parses the plist at path ("asset://...", "file://..." or a file path) in the array form.
	 * The root &lt;dict&gt; or &lt;array&gt; is the list returned.
	 *
	 * @return the list, or null if the file cannot be read or is not a plist with a dict or array
	 *         at its root
	 */
	public static ArrayList<Object> parseToArray(String path) {
		InputStream in = null;
		try {
			in = open(path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int type = parser.next();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && !"plist".equals(parser.getName())) {
					Object root = readValue(parser);
					if (root instanceof ArrayList) {
						@SuppressWarnings("unchecked")
						ArrayList<Object> list = (ArrayList<Object>) root;
						return list;
					}
					Log.e(TAG, path + ": the root is neither a dict nor an array");
					return null;
				}
				type = parser.next();
			}
			Log.e(TAG, path + ": no value in the file");
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + path, e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "cannot parse " + path, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
		return null;
	}

	private static InputStream open(String path) throws IOException {
		if (path.startsWith(ASSET_SCHEME)) {
			return AppKeys.getContext().getAssets().open(path.substring(ASSET_SCHEME.length()));
		}
		if (path.startsWith(FILE_SCHEME)) {
			return new FileInputStream(path.substring(FILE_SCHEME.length()));
		}
		return new FileInputStream(path);
	}

	/**
	 * Reads the value whose start tag the parser is on, and leaves the parser on its end tag.
	 */
	private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		if ("dict".equals(tag) || "array".equals(tag)) {
			ArrayList<Object> list = new ArrayList<Object>();
			int type = parser.next();
			while (type != XmlPullParser.END_TAG) {
				if (type == XmlPullParser.START_TAG) {
					list.add(readValue(parser));
				} else if (type == XmlPullParser.END_DOCUMENT) {
					throw new XmlPullParserException("unclosed <" + tag + ">");
				}
				type = parser.next();
			}
			return list;
		}
		if ("true".equals(tag) || "false".equals(tag)) {
			parser.nextTag();
			return tag;
		}
		// key, string, integer, real, date, data: the text as it is
		return parser.nextText();
	}
}
