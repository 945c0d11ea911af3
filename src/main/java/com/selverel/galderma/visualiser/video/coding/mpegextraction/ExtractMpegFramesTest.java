/*
 * The flow starts in runTest, which calls extractFrames on a new thread. extractFrames picks the
 * first video track, starts a decoder that outputs flexible YUV, and hands both objects to
 * decodeLoop. decodeLoop alternates between feeding compressed samples and draining decoded
 * buffers. For each buffer with data, it converts the Image through imageToBitmap, then orient,
 * then adds it to the fifo. The wrapper's finally block calls addEnd and then sets mDone. The loop
 * also ends early once the fifo reports itself closed, so a consumer can stop decoding by closing
 * it.
 */
package com.selverel.galderma.visualiser.video.coding.mpegextraction;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the video track of a movie file with MediaExtractor and MediaCodec and adds every frame
 * to a BitmapFifo as an ARGB_8888 bitmap, turned clockwise by rotateDegrees and then mirrored when
 * flipHorizontally is set. Each frame carries its BufferInfo and the byte size of its compressed
 * sample (the chunk size). The fifo gets its end marker when decoding stops, also on failure.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ExtractMpegFramesTest {
	private static final String TAG = ExtractMpegFramesTest.class.getSimpleName();
	/**
	 * Each wait for a codec buffer lasts at most 10000 microseconds (10 ms), so the loop rechecks
	 * the fifo's closed state often.
	 */
	private static final long TIMEOUT_US = 10000;

	private final String mInputPath;
	private final int mRotateDegrees;
	private final boolean mFlipHorizontally;
	private final BitmapFifo mFifo;

	public ExtractMpegFramesTest(String inputPath, int rotateDegrees, boolean flipHorizontally, BitmapFifo fifo) {
		mInputPath = inputPath;
		mRotateDegrees = rotateDegrees;
		mFlipHorizontally = flipHorizontally;
		mFifo = fifo;
	}

	/**
	 * Runs an extraction on its own thread.
	 */
	public static class ExtractMpegFramesWrapper {
		private volatile boolean mDone = false;

		/** Starts the extraction on its own thread and returns at once; see isDone(). */
		public static ExtractMpegFramesWrapper runTest(final ExtractMpegFramesTest test) {
			final ExtractMpegFramesWrapper wrapper = new ExtractMpegFramesWrapper();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// IOException and RuntimeException are logged. Other throwables propagate, but
					// the finally block still runs.
					try {
						test.extractFrames();
					} catch (IOException e) {
						Log.e(TAG, "extraction failed", e);
					} catch (RuntimeException e) {
						Log.e(TAG, "extraction failed", e);
					} finally {
						// addEnd comes before mDone is set, so isDone() returning true means the
						// end marker is already in the fifo.
						test.mFifo.addEnd();
						wrapper.mDone = true;
					}
				}
			}, "ExtractMpegFrames").start();
			return wrapper;
		}

		/** True once the extraction has ended and the fifo has its end marker. */
		public boolean isDone() {
			return mDone;
		}
	}

	void extractFrames() throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec decoder = null;
		try {
			extractor.setDataSource(mInputPath);
			int track = selectVideoTrack(extractor);
			// Thrown inside the try, so the extractor is still released, and the wrapper logs the
			// failure.
			if (track < 0)
				throw new RuntimeException("no video track in " + mInputPath);
			extractor.selectTrack(track);
			MediaFormat format = extractor.getTrackFormat(track);
			// Asking for flexible YUV makes getOutputImage return YUV_420_888 images, the only
			// format imageToBitmap accepts.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			// No output surface is given, so decoded frames stay in codec buffers and are read as
			// Images.
			decoder.configure(format, null, null, 0);
			decoder.start();
			decodeLoop(extractor, decoder);
		} finally {
			if (decoder != null) {
				// stop then release frees the codec. The extractor is released even when the
				// decoder was never created.
				decoder.stop();
				decoder.release();
			}
			extractor.release();
		}
	}

	private static int selectVideoTrack(MediaExtractor extractor) {
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mime != null && mime.startsWith("video/"))
				return i;
		}
		return -1;
	}

	private void decodeLoop(MediaExtractor extractor, MediaCodec decoder) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// compressed sample size by presentation time, to pair each decoded frame with its chunk
		Map<Long, Integer> chunkSizes = new HashMap<Long, Integer>();
		boolean inputDone = false;
		boolean outputDone = false;

		while (!outputDone && !mFifo.isClosed()) {
			if (!inputDone) {
				int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
				if (inIndex >= 0) {
					ByteBuffer in = decoder.getInputBuffer(inIndex);
					int size = extractor.readSampleData(in, 0);
					// readSampleData returns a negative size after the last sample. An empty
					// buffer flagged END_OF_STREAM then tells the decoder that input has ended.
					if (size < 0) {
						decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
					} else {
						long time = extractor.getSampleTime();
						// Keyed by presentation time because decoders may emit frames in a
						// different order than samples go in. Two samples with the same time share
						// one entry, and the later size replaces the earlier.
						chunkSizes.put(time, size);
						decoder.queueInputBuffer(inIndex, 0, size, time, 0);
						extractor.advance();
					}
				}
			}

			int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
			// Negative results, such as a timeout or a format or buffer change, carry no frame.
			// The loop goes back to feeding input.
			if (outIndex < 0)
				continue;
			// The end-of-stream buffer can still hold a last frame, so it goes through the size
			// check below before the loop stops.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				outputDone = true;
			if (info.size > 0) {
				Image image = decoder.getOutputImage(outIndex);
				Bitmap bmp = orient(imageToBitmap(image));
				// The Image reads straight from the codec's output buffer. It is converted and
				// closed before the buffer goes back to the codec.
				image.close();
				decoder.releaseOutputBuffer(outIndex, false);
				// Removing the entry keeps the map small. A frame with no matching sample gets a
				// chunk size of 0.
				Integer chunk = chunkSizes.remove(info.presentationTimeUs);
				mFifo.add(info, bmp, chunk == null ? 0 : chunk);
			} else {
				decoder.releaseOutputBuffer(outIndex, false);
			}
		}
	}

	/** Converts a YUV_420_888 image (its crop rectangle) to ARGB_8888. */
	private static Bitmap imageToBitmap(Image image) {
		if (image.getFormat() != ImageFormat.YUV_420_888)
			throw new RuntimeException("unexpected decoder image format " + image.getFormat());
		Rect crop = image.getCropRect();
		int w = crop.width();
		int h = crop.height();
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer yBuf = planes[0].getBuffer();
		ByteBuffer uBuf = planes[1].getBuffer();
		ByteBuffer vBuf = planes[2].getBuffer();
		// Row and pixel strides come from each plane, so padded rows and interleaved chroma are
		// both read correctly.
		int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
		int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
		int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();

		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			int sy = crop.top + j;
			for (int i = 0; i < w; i++) {
				int sx = crop.left + i;
				int y = (yBuf.get(sy * yRow + sx * yPix) & 0xff) - 16;
				// Chroma is stored at half resolution in both directions. For example, pixel (5,
				// 3) reads its U and V values at (2, 1).
				int u = (uBuf.get((sy / 2) * uRow + (sx / 2) * uPix) & 0xff) - 128;
				int v = (vBuf.get((sy / 2) * vRow + (sx / 2) * vPix) & 0xff) - 128;
				// Y values below the offset of 16 are treated as 0 rather than going negative.
				if (y < 0)
					y = 0;
				int y1192 = 1192 * y;
				// The weighted sums are shifted right by 10, which divides them by 1024, and are
				// then clamped to 0..255.
				int r = clamp((y1192 + 1634 * v) >> 10);
				int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
				int b = clamp((y1192 + 2066 * u) >> 10);
				// Alpha is always opaque, and red, green and blue are packed into the usual ARGB
				// bit positions.
				argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	private Bitmap orient(Bitmap bmp) {
		if (mRotateDegrees == 0 && !mFlipHorizontally)
			return bmp;
		Matrix m = new Matrix();
		m.postRotate(mRotateDegrees);
		// postScale comes after postRotate, so the turned picture is mirrored. It is not the
		// source picture that gets mirrored.
		if (mFlipHorizontally)
			m.postScale(-1, 1);
		// createBitmap moves the turned result back into positive coordinates. For example, a
		// 1280x720 frame turned by 90 degrees becomes 720x1280.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}
}
