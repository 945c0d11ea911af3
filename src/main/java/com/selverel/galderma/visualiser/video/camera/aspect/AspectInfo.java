/*
 * Holds a width and height whose quotient is the aspect ratio. A negative width marks it unset,
 * and isSet requires both values to be non-negative and to pass NumberUtils.isFinite.
 */
package com.selverel.galderma.visualiser.video.camera.aspect;

import com.selverel.math.NumberUtils;

public class AspectInfo {
	
	public double width  = -1;
	public double height = +1;
	
	public AspectInfo() {}
	
	public AspectInfo(double aspect) {
		width = aspect;
		height = 1;
	}
	
	public AspectInfo(double w, double h) {
		width = w;
		height = h;
	}
	
	public double aspect() {
		return width / height;
	}
	
	public void unset() {
		width = -1;
		height = 1;
	}
	
	public  boolean isSet() {
		return width  >= 0
			&& height >= 0
			&& NumberUtils.isFinite(width, height);	
	}
}
