/*
 * Lets a type report its aspect ratio as an AspectInfo.
 */
package com.selverel.galderma.visualiser.video.camera.aspect;

public interface HasAspect {
	AspectInfo aspectInfo();
}
