/*
 * Background task that decodes the model's movie into a bitmap FIFO and pops frames until it
 * reaches the front side's timestamp, then returns. The constructor throws if the model is not
 * ready for analysis, and the constants convert between microseconds and seconds.
 */
package com.selverel.galderma.visualiser.faceadjust;

import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.video.coding.mpegextraction.BitmapFifo;
import com.selverel.galderma.visualiser.video.coding.mpegextraction.ExtractMpegFrames;
import com.selverel.libs.thread.BasicTask;

public class MovieFaceAnalyser
        extends BasicTask<ProgressEvent, Void>
{
    ModelDef mModelDef;


    public final static double MICRO_TO_SECONDS = .000001;
    public static final double SECONDS_TO_MICRO = 1000000;

    public MovieFaceAnalyser(ModelDef modelDef)
    {
        mModelDef = modelDef;
        if (! mModelDef.readyForAnalysis())
            throw new IllegalStateException("ModelDef is not ready for analysis");
    }


    double secondsFromMicro(long micro)
    {
        return micro * MICRO_TO_SECONDS;
    }


    @Override protected Void doInBackground()
    {
        ExtractMpegFrames extract = new ExtractMpegFrames(mModelDef.mMovieFile, mModelDef.mRotateDegrees, mModelDef.mFlipHorizontally);
        extract.start();
        BitmapFifo fifo = extract.bitmapFifo();

        BitmapFifo.Info di = null;
        // skip frames before the front side
        while ((di = fifo.pop()) != null)
        {
            secondsFromMicro(di.bufferInfo.presentationTimeUs);
            // Compares in microseconds: the first frame at or after the front time ends the skip,
            // and an empty FIFO ends it as well.
            if (mModelDef.mFrontSide.timeUS <= di.bufferInfo.presentationTimeUs)
                break;
        }

        return null;
    }
}
