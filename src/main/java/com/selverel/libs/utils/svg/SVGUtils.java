/*
 * Reads an SVG stream with a pull parser and draws each shape as it is met, so document order is
 * paint order. On the first start tag it creates a bitmap sized from the root svg element. A stack
 * of Style objects carries inherited presentation values: each group or nested svg pushes a copy
 * of its parent's style with its own attributes applied, saves the canvas and concatenates its
 * transform, and its end tag pops and restores. Shapes and unsupported elements set a skip depth,
 * so their children are ignored until the matching end tag. Helper parsers turn attribute text
 * into colours, lengths, number lists, matrices and paths.
 */
package com.selverel.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.PathParser;
import android.util.Log;
import android.util.Xml;

import com.selverel.utils.AppKeys;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes SVG images into drawables. The image is drawn at its own size (the width and height of
 * the svg element, else its viewBox) into a bitmap.
 * <p>
 * Drawn: path, rect, circle, ellipse, line, polyline and polygon, in groups, with transforms,
 * solid fill and stroke colours, opacities, stroke width/cap/join and fill-rule, given as
 * attributes or in a style attribute. Gradients, patterns, text, images, clipping and
 * masks are not drawn; shapes that refer to a paint server by url() are left unpainted.
 */
public class SVGUtils {

	private static final String TAG = "SVGUtils";
	private static final String ASSET_SCHEME = "asset://";
	private static final String FILE_SCHEME = "file://";
	/**
	 * Matches a signed decimal with optional fraction and exponent, such as "-1.5e3", ".5" or
	 * "12.".
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
	/**
	 * Captures a function name and its argument text up to the first closing parenthesis, e.g.
	 * "rotate(45 10 10)" gives "rotate" and "45 10 10".
	 */
	private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

	/**
	 * Decodes the SVG file at path ("asset://...", "file://..." or a file path).
	 *
	 * @return the drawable, or null when the file cannot be read or parsed
	 */
	public static Drawable easyDecode(String path) {
		// Declared outside the try so the finally block can close the stream even when render
		// throws.
		InputStream in = null;
		try {
			in = open(path);
			// A document with no start tag leaves the bitmap null.
			Bitmap bmp = render(in);
			if (bmp == null) {
				return null;
			}
			return new BitmapDrawable(AppKeys.getContext().getResources(), bmp);
		} catch (Exception e) {
			// Any exception lands here and becomes null, including parse errors and render's own
			// IOExceptions for a non-svg root or a missing size.
			Log.e(TAG, "cannot decode " + path, e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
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

	/** Inherited presentation state of an element. */
	private static class Style implements Cloneable {
		Integer fill = Color.BLACK; // null: none
		Integer stroke = null;
		float strokeWidth = 1f;
		float opacity = 1f, fillOpacity = 1f, strokeOpacity = 1f;
		Paint.Cap cap = Paint.Cap.BUTT;
		Paint.Join join = Paint.Join.MITER;
		Path.FillType fillType = Path.FillType.WINDING;
		boolean display = true;

		/**
		 * A shallow clone is enough because every field is a primitive, an immutable Integer or an
		 * enum constant.
		 */
		Style copy() {
			try {
				return (Style) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static Bitmap render(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);

		Canvas canvas = null;
		Bitmap bitmap = null;
		ArrayDeque<Style> styles = new ArrayDeque<Style>();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Counts the open elements from a skipped element down; while it is positive, tags only
		// move it up or down.
		int skipDepth = 0;

		int type = parser.next();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String tag = localName(parser.getName());
				if (skipDepth > 0) {
					skipDepth++;
				} else if (canvas == null) {
					if (!"svg".equals(tag)) {
						throw new IOException("not an svg document");
					}
					float[] viewBox = numbers(attr(parser, "viewBox"));
					// A missing or percentage width falls back to the viewBox width; with neither,
					// -1 makes the size check throw.
					float width = length(attr(parser, "width"), viewBox.length == 4 ? viewBox[2] : -1);
					float height = length(attr(parser, "height"), viewBox.length == 4 ? viewBox[3] : -1);
					if (width <= 0 || height <= 0) {
						throw new IOException("svg without a size");
					}
					// Fractional sizes are rounded, e.g. 24.6 gives 25 pixels.
					bitmap = Bitmap.createBitmap(Math.round(width), Math.round(height), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					// Maps the viewBox onto the bitmap: with viewBox "10 10 24 24" and width 48,
					// the scale is 2 and the point (22,22) lands at (24,24).
					if (viewBox.length == 4 && viewBox[2] > 0 && viewBox[3] > 0) {
						canvas.scale(width / viewBox[2], height / viewBox[3]);
						canvas.translate(-viewBox[0], -viewBox[1]);
					}
					Style style = new Style();
					applyStyle(parser, style);
					// The root style stays at the bottom of the stack until the root's end tag, so
					// peek below never sees an empty stack.
					styles.push(style);
				} else if ("g".equals(tag) || "a".equals(tag) || "svg".equals(tag)) {
					Style style = styles.peek().copy();
					applyStyle(parser, style);
					styles.push(style);
					// Saving before concat lets the matching end tag's restore undo exactly this
					// element's transform.
					canvas.save();
					canvas.concat(transform(attr(parser, "transform")));
				} else if (isShape(tag)) {
					Style style = styles.peek().copy();
					applyStyle(parser, style);
					// A null path (missing d, non-positive size, too few points) draws nothing,
					// but the element is still skipped below.
					Path path = shape(parser, tag);
					if (path != null && style.display) {
						canvas.save();
						canvas.concat(transform(attr(parser, "transform")));
						drawShape(canvas, paint, path, style, !"line".equals(tag));
						canvas.restore();
					}
					// No style was pushed for a shape, so its own end tag must only bring
					// skipDepth back to 0 and never reach the pop below.
					skipDepth = 1;
				} else {
					// defs, gradients, text, ...: not drawn
					skipDepth = 1;
				}
			} else if (type == XmlPullParser.END_TAG) {
				if (skipDepth > 0) {
					skipDepth--;
				} else {
					String tag = localName(parser.getName());
					// With skipDepth at 0, only g, a and svg elements reach here, each having
					// pushed one style; the root's end tag empties the stack.
					styles.pop();
					if (styles.isEmpty()) {
						// Leaving before restore matters because the root's scale and translate
						// were applied without a save.
						break;
					}
					if ("g".equals(tag) || "a".equals(tag) || "svg".equals(tag)) {
						canvas.restore();
					}
				}
			}
			type = parser.next();
		}
		return bitmap;
	}

	private static boolean isShape(String tag) {
		return "path".equals(tag) || "rect".equals(tag) || "circle".equals(tag) || "ellipse".equals(tag)
				|| "line".equals(tag) || "polyline".equals(tag) || "polygon".equals(tag);
	}

	private static void drawShape(Canvas canvas, Paint paint, Path path, Style style, boolean fill) {
		path.setFillType(style.fillType);
		// The fill flag is false for line, so a line is only ever stroked.
		if (fill && style.fill != null) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.fill);
			// setColor sets the colour's own alpha, which is then scaled: alpha 255 with
			// fill-opacity 0.5 and opacity 0.5 gives round(63.75) = 64.
			paint.setAlpha(Math.round(Color.alpha(style.fill) * style.fillOpacity * style.opacity));
			canvas.drawPath(path, paint);
		}
		// A zero or negative stroke width draws no stroke.
		if (style.stroke != null && style.strokeWidth > 0) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(style.stroke);
			paint.setAlpha(Math.round(Color.alpha(style.stroke) * style.strokeOpacity * style.opacity));
			paint.setStrokeWidth(style.strokeWidth);
			paint.setStrokeCap(style.cap);
			paint.setStrokeJoin(style.join);
			canvas.drawPath(path, paint);
		}
	}

	private static Path shape(XmlPullParser p, String tag) {
		Path path = new Path();
		if ("path".equals(tag)) {
			String d = attr(p, "d");
			return d == null ? null : PathParser.createPathFromPathData(d);
		} else if ("rect".equals(tag)) {
			float x = num(p, "x"), y = num(p, "y"), w = num(p, "width"), h = num(p, "height");
			if (w <= 0 || h <= 0) return null;
			String rxs = attr(p, "rx"), rys = attr(p, "ry");
			// A missing radius takes the other one: rx="4" alone gives rx 4 and ry 4; neither
			// gives a plain rectangle.
			float rx = rxs != null ? num(p, "rx") : num(p, "ry");
			float ry = rys != null ? num(p, "ry") : rx;
			if (rx > 0 || ry > 0) {
				// Radii are clamped to half the side, e.g. rx 30 on width 40 becomes 20.
				path.addRoundRect(new RectF(x, y, x + w, y + h), Math.min(rx, w / 2), Math.min(ry, h / 2), Path.Direction.CW);
			} else {
				path.addRect(x, y, x + w, y + h, Path.Direction.CW);
			}
		} else if ("circle".equals(tag)) {
			float r = num(p, "r");
			if (r <= 0) return null;
			path.addCircle(num(p, "cx"), num(p, "cy"), r, Path.Direction.CW);
		} else if ("ellipse".equals(tag)) {
			float cx = num(p, "cx"), cy = num(p, "cy"), rx = num(p, "rx"), ry = num(p, "ry");
			if (rx <= 0 || ry <= 0) return null;
			path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
		} else if ("line".equals(tag)) {
			// Missing coordinates count as 0.
			path.moveTo(num(p, "x1"), num(p, "y1"));
			path.lineTo(num(p, "x2"), num(p, "y2"));
		} else {
			// "0,0 10,0 10,10" gives a move to (0,0) then lines to (10,0) and (10,10); a trailing
			// odd number is ignored by the i + 1 check.
			float[] pts = numbers(attr(p, "points"));
			if (pts.length < 4) return null;
			path.moveTo(pts[0], pts[1]);
			for (int i = 2; i + 1 < pts.length; i += 2) {
				path.lineTo(pts[i], pts[i + 1]);
			}
			if ("polygon".equals(tag)) path.close();
		}
		return path;
	}

	private static void applyStyle(XmlPullParser p, Style s) {
		// Presentation attributes go in first and style declarations are put over them, so a style
		// entry wins over an attribute of the same name.
		HashMap<String, String> props = new HashMap<String, String>();
		for (String name : new String[] { "fill", "stroke", "stroke-width", "opacity", "fill-opacity",
				"stroke-opacity", "stroke-linecap", "stroke-linejoin", "fill-rule", "display" }) {
			String v = attr(p, name);
			if (v != null) props.put(name, v.trim());
		}
		String style = attr(p, "style");
		if (style != null) {
			for (String decl : style.split(";")) {
				int colon = decl.indexOf(':');
				// A declaration with no colon, or nothing before it, is skipped.
				if (colon > 0) {
					props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
				}
			}
		}
		String v;
		// Unparseable values fall back to the inherited one, e.g. a stroke-width with no number
		// keeps the parent's width.
		if ((v = props.get("fill")) != null) s.fill = color(v, s.fill);
		if ((v = props.get("stroke")) != null) s.stroke = color(v, s.stroke);
		if ((v = props.get("stroke-width")) != null) s.strokeWidth = length(v, s.strokeWidth);
		// Opacity multiplies down the tree, so 0.5 on a group and 0.5 on its child give 0.25,
		// while fill-opacity and stroke-opacity replace.
		if ((v = props.get("opacity")) != null) s.opacity *= length(v, 1f);
		if ((v = props.get("fill-opacity")) != null) s.fillOpacity = length(v, 1f);
		if ((v = props.get("stroke-opacity")) != null) s.strokeOpacity = length(v, 1f);
		if ((v = props.get("stroke-linecap")) != null) {
			s.cap = "round".equals(v) ? Paint.Cap.ROUND : "square".equals(v) ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
		}
		if ((v = props.get("stroke-linejoin")) != null) {
			s.join = "round".equals(v) ? Paint.Join.ROUND : "bevel".equals(v) ? Paint.Join.BEVEL : Paint.Join.MITER;
		}
		if ((v = props.get("fill-rule")) != null) {
			s.fillType = "evenodd".equals(v) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING;
		}
		if ((v = props.get("display")) != null) s.display = !"none".equals(v);
	}

	/**
	 * Parses an SVG colour; "none", url() paint servers and unknown values give null, "inherit"
	 * keeps the inherited one.
	 */
	private static Integer color(String v, Integer inherited) {
		// Lowercasing lets "#FFF" and "None" match the cases below.
		v = v.trim().toLowerCase(Locale.US);
		if ("inherit".equals(v)) return inherited;
		if ("none".equals(v) || v.startsWith("url(")) return null;
		if (v.startsWith("#") && v.length() == 4) {
			int r = Integer.parseInt(v.substring(1, 2), 16), g = Integer.parseInt(v.substring(2, 3), 16),
					b = Integer.parseInt(v.substring(3, 4), 16);
			// Multiplying by 17 repeats the hex digit, so "#f80" gives 255, 136, 0.
			return Color.rgb(r * 17, g * 17, b * 17);
		}
		if (v.startsWith("rgb(")) {
			String[] parts = v.substring(4, v.indexOf(')')).split(",");
			int[] c = new int[3];
			for (int i = 0; i < 3; i++) {
				String part = parts[i].trim();
				// Percentages scale by 2.55, e.g. "50%" gives round(127.5) = 128.
				c[i] = part.endsWith("%") ? Math.round(Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f)
						: Integer.parseInt(part);
			}
			return Color.rgb(c[0], c[1], c[2]);
		}
		try {
			// Color.parseColor handles #rrggbb, #aarrggbb and named colours; anything it rejects
			// gives null, as for none.
			return Color.parseColor(v);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Matrix transform(String v) {
		Matrix m = new Matrix();
		if (v == null) return m;
		Matcher t = TRANSFORM.matcher(v);
		while (t.find()) {
			String op = t.group(1);
			float[] a = numbers(t.group(2));
			Matrix step = new Matrix();
			if ("matrix".equals(op) && a.length == 6) {
				// SVG lists matrix(a b c d e f) by columns; Android's values are by rows, giving
				// [a c e; b d f; 0 0 1].
				step.setValues(new float[] { a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1 });
			} else if ("translate".equals(op) && a.length >= 1) {
				step.setTranslate(a[0], a.length > 1 ? a[1] : 0);
			} else if ("scale".equals(op) && a.length >= 1) {
				step.setScale(a[0], a.length > 1 ? a[1] : a[0]);
			} else if ("rotate".equals(op) && a.length >= 1) {
				if (a.length >= 3) step.setRotate(a[0], a[1], a[2]);
				else step.setRotate(a[0]);
			} else if ("skewX".equals(op) && a.length == 1) {
				step.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
			} else if ("skewY".equals(op) && a.length == 1) {
				step.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
			}
			// transforms apply right to left: each later one acts first
			m.preConcat(step);
		}
		return m;
	}

	private static String attr(XmlPullParser p, String name) {
		for (int i = 0; i < p.getAttributeCount(); i++) {
			// Attributes match by local name, so a prefixed one such as svg:fill counts as fill.
			if (name.equals(localName(p.getAttributeName(i)))) {
				return p.getAttributeValue(i);
			}
		}
		return null;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	private static float num(XmlPullParser p, String name) {
		return length(attr(p, name), 0f);
	}

	/** The leading number of v (units are ignored, "%" gives def), or def without one. */
	private static float length(String v, float def) {
		// Percentages are not resolved against anything and give def, e.g. "50%" with def 1 gives
		// 1.
		if (v == null || v.trim().endsWith("%")) return def;
		Matcher m = NUMBER.matcher(v);
		// Units are dropped, so "12px" gives 12 and "1.5em" gives 1.5.
		return m.find() ? Float.parseFloat(m.group()) : def;
	}

	private static float[] numbers(String v) {
		if (v == null) return new float[0];
		Matcher m = NUMBER.matcher(v);
		// The buffer doubles when full, 16 to 32 and so on, and is trimmed to the exact count; any
		// non-number text separates, so "1,2 3" gives 1, 2, 3 and "1-2" gives 1, -2.
		float[] out = new float[16];
		int n = 0;
		while (m.find()) {
			if (n == out.length) {
				float[] bigger = new float[n * 2];
				System.arraycopy(out, 0, bigger, 0, n);
				out = bigger;
			}
			out[n++] = Float.parseFloat(m.group());
		}
		float[] result = new float[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
