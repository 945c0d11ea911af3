/*
 * Produces aged versions of a model's front, left and right images and keeps all three cached, so
 * switching sides never reprocesses. setAgeAmount rebuilds every side through process, which
 * copies the side's colour-adjusted bitmap, draws forehead wrinkles, then blends a less saturated,
 * unsharp-masked copy back through a face mask. Forehead and face regions are derived from the eye
 * and outer-lip points of each side. The heavy pixel work runs in native methods registered by the
 * static initializer when the class loads.
 */
package com.selverel.galderma.visualiser.aging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.processor.BitmapEffects;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentProcessor;
import com.selverel.galderma.visualiser.enhancer.processor.VectorUtils;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.NumberUtils;

public class AgingVisualiser {

    ModelDef mModelDef;
    ModelDef.ModelSide mCurSide;

    Bitmap mFrontBitmapAged;
    Bitmap mLeftBitmapAged;
    Bitmap mRightBitmapAged;
    double mAgeAmount = 0.0;

    /**
     * The three cached bitmaps start as each side's colour-adjusted bitmap, with no aging applied.
     */
    public AgingVisualiser(ModelDef model) {
        mModelDef = model;
        mCurSide = mModelDef.mFrontSide;

        mFrontBitmapAged = mModelDef.mFrontSide.colorAdjustedBitmap();
        mLeftBitmapAged = mModelDef.mLeftSide.colorAdjustedBitmap();
        mRightBitmapAged = mModelDef.mRightSide.colorAdjustedBitmap();
    }

    /**
     * This only changes which cached bitmap is returned, and nothing is reprocessed.
     */
    public void setSide(ModelDef.ModelSide side) {
        mCurSide = side;
    }


    public Bitmap getAgedBitmap() {

        // Sides are compared by reference, so any side that is neither the model's front nor its
        // left side returns the right-side bitmap.
        return (mCurSide == mModelDef.mFrontSide) ?
                mFrontBitmapAged :
                (mCurSide == mModelDef.mLeftSide) ? mLeftBitmapAged : mRightBitmapAged
                ;
    }

    /**
     * Reprocesses all three sides on every call, whatever side is current. A negative amount makes
     * process throw.
     */
    public void setAgeAmount(double amount
    ) {
        mAgeAmount = amount;

        mFrontBitmapAged = process(mModelDef.mFrontSide);
        mRightBitmapAged = process(mModelDef.mRightSide);
        mLeftBitmapAged = process(mModelDef.mLeftSide);

    }

    public boolean noEffectApplied() {
        // Amounts within 0.0001 of zero count as no effect, the same tolerance process uses to
        // skip aging.
        return NumberUtils.isEqual(mAgeAmount, 0, 0.0001);
    }

    public static Bitmap.Config config(Bitmap bmp, Bitmap.Config defaultConfig) {
        // Falls back to defaultConfig, ARGB_8888 in the one-argument overload, because getConfig
        // can return null.
        Bitmap.Config conf = bmp.getConfig();//the get function can return a null config.
        return (conf != null) ? conf : defaultConfig;
    }

    public static Bitmap.Config config(Bitmap bmp) {
        return config(bmp, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws into bitmap in place. amount is capped at 1 but has no lower bound. The distortions are
     * made on a copy and then blended back through the face mask at half of amount. Blur is
     * width/16 with a floor of 2: a width of 160 gives 10, and a width of 24 gives 2.
     */
    public void foreheadWrinkles(Bitmap bitmap, Rect bmpRect, float amount) {

        if (amount > 1.0f) amount = 1.0f;

        Bitmap mask = TreatmentProcessor.loadMask("agedForehead.png");
        mask = BitmapEffects.scaleToSize(mask, bmpRect.width(), bmpRect.height());

        int blur = bmpRect.width() / 16;
        if (blur <= 2) blur = 2;
        jniGenerateDistortions(mask, blur);

        Bitmap distorted = BitmapUtils.copy(bitmap);

        jniApplyGreyDistortions(mask, distorted, bmpRect.left, bmpRect.top);

        mask = TreatmentProcessor.loadMask("agingFaceMask.png");
        mask = BitmapEffects.scaleToSize(mask, bmpRect.width(), bmpRect.height());

        TreatmentProcessor.scaleBitmapColors(mask, 0.5f * amount);

        Canvas canvas = new Canvas(bitmap);

        Paint alphaPaint = new Paint();
        alphaPaint.setColor(0x7F00FF00);

        TreatmentProcessor.maskBlend(mask, distorted, bitmap, bmpRect.left, bmpRect.top);
    }

    /**
     * Each edge is rounded on its own, so 10.4 becomes 10 and 10.5 becomes 11.
     */
    Rect toRect(RectF rectf) {
        Rect rect = new Rect();
        rect.set(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right), Math.round(rectf.bottom));
        return rect;
    }


    /**
     * The bottom edge sits above the eye and lip box by an eighth of the box width, and the height
     * is half that width. For example, a box with top 300 and width 200 gives bottom 275 and top
     * 175, before scale is applied. The box is the given side's.
     */
    public RectF foreheadRect(ModelDef.ModelSide side) {
        RectF faceBox = VectorUtils.rectUnioningVects(side.facePoints.getLeftEye(), side.facePoints.getRightEye(), side.facePoints.getOuterLip());

        FacePoints sidePoints = side.facePoints;
        RectF rect = VectorUtils.rectUnioningVects(sidePoints.getLeftEye(), sidePoints.getRightEye(), sidePoints.getOuterLip());


        RectF foreheadRect = new RectF();
        foreheadRect.left = rect.left;
        foreheadRect.right = rect.right;

        foreheadRect.bottom = (rect.top - rect.width() / 8);

        foreheadRect.top = foreheadRect.bottom - (faceBox.width() / 2);

        // Widens the box by 1.4 while keeping its height factor at 1.0.
        TreatmentProcessor.scale(foreheadRect, 1.4f, 1.0f);

        return foreheadRect;

    }

    public Bitmap process(ModelDef.ModelSide side) {
        if (mAgeAmount < 0)
            throw new RuntimeException("AgingVisualiser cannot antiage; mAgeAmount must be >= 0");

        Bitmap output;
        Bitmap input = side.colorAdjustedBitmap();

        if (NumberUtils.isEqual(mAgeAmount, 0, 0.0001)) {
            output = BitmapUtils.copy(input);
        } else {

            FacePoints frontPoints = mModelDef.mFrontSide.facePoints;

            RectF rect = VectorUtils.rectUnioningVects(frontPoints.getLeftEye(), frontPoints.getRightEye(), frontPoints.getOuterLip());

            output = BitmapUtils.copy(input);

            {
                RectF foreheadRect = foreheadRect(side);

                {
                    // An age amount of 10 gives 0.5 here, which foreheadWrinkles blends at 0.25;
                    // amounts of 20 or more reach its cap of 1.
                    float foreheadAmount = (float) mAgeAmount / 20;
                    foreheadWrinkles(output, toRect(foreheadRect), foreheadAmount);

                }
            }

            // Blur comes from the front side's eye and lip box whatever side is processed: a width
            // of 160 gives 10, and anything up to 47 gives the floor of 2.
            int blur = Math.round(rect.width() / 16);
            if (blur <= 2) blur = 2;

            // Saturation is 0.5 plus 0.5 divided by one plus a tenth of the amount: amount 0 gives
            // 1.0, amount 10 gives 0.75, and large amounts approach 0.5.
            double saturateAdj = 0.5f / (1.0f + 0.1 * mAgeAmount);
            double saturation = 0.5f + saturateAdj;

            {
                Bitmap temp = BitmapUtils.copy(output);
                BitmapEffects.saturate(temp, saturation);
                Bitmap b = unsharpenMask(temp, blur);
                temp.recycle();

                Bitmap mask = TreatmentProcessor.loadMask("agingFaceMask.png");

                FacePoints sideFacePoints = side.facePoints;
                RectF faceBox = VectorUtils.rectUnioningVects(sideFacePoints.getLeftEye(), sideFacePoints.getRightEye(), sideFacePoints.getOuterLip());
                // The mask is drawn over the eye and lip box doubled in size, and it is stretched
                // to that box's rounded size and placed at its rounded top-left corner.
                TreatmentProcessor.scale(faceBox, 2.0f);
                mask = BitmapEffects.scaleToSize(mask, Math.round(faceBox.width()), Math.round(faceBox.height()));

                TreatmentProcessor.maskBlend(mask, b, output, Math.round(faceBox.left), Math.round(faceBox.top));

            }
        }

        return output;
    }

    public Bitmap process() {
        return process(mCurSide);
    }

    public static Bitmap unsharpenMask(Bitmap input, int radius) {
        return unsharpenMask(input, null, radius);
    }

    /**
     * With no output given, a new copy of input is made; otherwise input is copied into output
     * first. The native filter then works on output in place with the given radius.
     */
    public static Bitmap unsharpenMask(Bitmap input, Bitmap output, int radius) {
        if (output == null) {
            output = BitmapUtils.copy(input);
        } else {
            BitmapEffects.copy(input, output);
        }

        if (input == output) {
            throw new IllegalArgumentException("input must not be the same as output");
        }

        jniUnsharpenMask(output, radius);
        return output;
    }

    private static native void jniGenerateDistortions(Bitmap inBitmap, int blur);

    private static native void jniApplyGreyDistortions(Bitmap distortionBitmap, Bitmap a, int pad_x, int pad_y);

    private static native void jniAge(Bitmap a, double amount);

    private static native void jniUnsharpenMask(Bitmap bmp, int radius);

    private static native void registerNatives();

    static {
        registerNatives();
    }
}
