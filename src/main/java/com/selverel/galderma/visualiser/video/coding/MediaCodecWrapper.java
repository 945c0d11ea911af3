/*
 * Holds a package-visible MediaCodec field, with no behaviour of its own.
 */
package com.selverel.galderma.visualiser.video.coding;

import android.media.MediaCodec;

public class MediaCodecWrapper {

	MediaCodec mCodec;
	
	
}
