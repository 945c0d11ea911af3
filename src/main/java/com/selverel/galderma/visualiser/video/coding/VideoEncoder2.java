package com.selverel.galderma.visualiser.video.coding;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * MediaMuxer requires API level 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder2 {

	int mVideoTrackIndex;
	
	MediaMuxer mMuxer;

	/**
	 * remember that you can also save video using mediacodec
	 * if direct encoding is required. it is much more
	 * tedious but it also provides you with the direct
	 * byte buffer
	 */
	public void setOutputFile(File file) throws IOException {
		mMuxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		MediaFormat vmf = new MediaFormat();
		// The track is added with an empty MediaFormat. Its index is kept for writing samples.
		mVideoTrackIndex = mMuxer.addTrack( vmf );
	}
	
	
	
}
