/*
 * Describes one face capture: a front, a left and a right side, each with an image file, face
 * points and a color-adjusted bitmap computed on demand, plus capture settings shared by all
 * sides. The whole object is serialized to the staging file modelDef.dat by saveAsMain and read
 * back by currentModel. After reading, link rebuilds each side's transient parent reference and
 * bitmap cache. A static flag set by startOverWithNewFile makes isCurrentModelAvailable report
 * false until the next saveAsMain clears it.
 */
package com.selverel.galderma.visualiser.data;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.visualiser.enhancer.processor.BitmapEffects;
import com.selverel.galderma.visualiser.enhancer.processor.VectorUtils;
import com.selverel.galderma.visualiser.video.TimeDetails;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.thread.AutoClose;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.makeup.base.common.MemoryManager;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ModelDef implements Serializable {
    // we need to keep some files around to compute everything else we are going to need
    private static final long serialVersionUID = 2L;

    /**
     * One view of the face. Its bitmap, parent and cache are transient, so link must run after
     * deserialization before colorAdjustedBitmap can be used.
     */
    public static class ModelSide implements Serializable {
        private static final long serialVersionUID = 2L;

        public ModelSide(ModelDef def) {
            link(def);
        }

        public ModelSide(ModelDef def, File f, FacePoints fp) {
            file = f;
            facePoints = fp;
            link(def);
        }

        /**
         * A new side fails this check until a file that exists, face points and a non-negative
         * timeUS are all set, since timeUS starts at -1.
         */
        public boolean isValid() {
            return file != null
                    && file.exists()
                    && facePoints != null
                    && timeUS >= 0;
        }

        public static double calculateSeparation(Vector2D[] points) {
            return FacePoints.calculateSeparation(points, 0, points.length);
        }

        /** are the points at least a part from the eachother */
        public boolean isValidFacePoints() {
            // Each feature must have a separation above 1 and a finite value. A NaN separation
            // passes the first test because NaN <= 1 is false, so the isFinite check is what
            // rejects it.
            if (facePoints == null) {
                return false;
            } else if (calculateSeparation(facePoints.getOuterLip()) <= 1) {
                return false;
            } else if (!NumberUtils.isFinite(calculateSeparation(facePoints.getOuterLip())))  {
                return false;
            } else if (calculateSeparation(facePoints.getLeftEye()) <= 1) {
                return false;
            } else if (!NumberUtils.isFinite(calculateSeparation(facePoints.getLeftEye())))  {
                return false;
            } else if (calculateSeparation(facePoints.getRightEye()) <= 1) {
                return false;
            } else if (!NumberUtils.isFinite(calculateSeparation(facePoints.getRightEye()))) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Writes the bitmap as PNG to file, which is lossless, so the quality of 100 has no
         * effect. The pool closes the stream in finally, and a missing path becomes a
         * RuntimeException.
         */
        public void saveBitmap(Bitmap b) {
            if (file == null) {
                throw new NullPointerException("you must set a file");
            }
            AutoClose.Pool p = AutoClose.newPool();
            try {
                FileOutputStream str = new FileOutputStream(file);
                AutoClose.add(str);
                b.compress(Bitmap.CompressFormat.PNG, 100, str);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("could not save image");
            } finally {
                p.close();
            }
        }

        public void saveBitmap() {
            if (bitmap == null) {
                throw new NullPointerException("bitmap have not been set");
            }
            saveBitmap(bitmap);
        }

        /**
         * Decodes file once, limited to MemoryManager's photo pixel count, and keeps the result in
         * the transient field. Later calls return that same instance. It requires file to be set.
         */
        public Bitmap bitmap() {
            Bitmap ret;
            if (bitmap == null) {
                bitmap = BitmapUtils.easyDecode(file.getAbsolutePath(), Bitmap.Config.ARGB_8888,
                                                false, MemoryManager.getPixelCountForPhoto());
                ret = bitmap;
            } else {
                ret = bitmap;
            }
            return ret;
        }

        /**
         * Throws until link has run. The result is held by soft reference, so it may be recomputed
         * after memory pressure.
         */
        public Bitmap colorAdjustedBitmap() {
            if (colorAdjustedBitmap == null) {
                throw new NullPointerException();
            } else {
                return colorAdjustedBitmap.get();
            }
        }

        /** center points of the left eye, the right eye and the mouth */
        public Vector2D[] condensedFacePoints;
        /**
         * Copies the front side's points, then shifts only their x values as if the face were a
         * sphere turned by this side's rotation. The center points of the first 4 points of each
         * eye and the first 7 of the outer lip are then stored in condensedFacePoints.
         */
        public void guessFacepointsUsingFront(FacePoints frontPoints) {
            if (facePoints == null) {
                facePoints = new FacePoints();
            } else {
                // reuse old points
            }
            facePoints.set(frontPoints);
            // rect coord with +y as down
            RectF r = VectorUtils.rectUnioningVects(facePoints.getLeftEye(),
                                                    facePoints.getRightEye(),
                                                    facePoints.getOuterLip());
            // This holds the rectangle's width and height, not its center, so its length is the
            // diagonal. A 100 by 100 rectangle gives a radius of about 141.4 times 0.7, which is
            // roughly 99.
            Vector2D center = new Vector2D(r.width(), r.height());
            // pretend there is a sphere around the face
            final float factor = 0.7f;
            final float radius = center.length() * factor;

            final Vector2D[] points = facePoints.getAllFacePoints();

            // now slide all points over to the correct location
            center = new Vector2D(r.centerX(), r.centerY());
            // Converts degrees to radians, so 50 becomes about 0.873.
            final double rotRad = rotation / (180 / Math.PI);
            for (Vector2D point : points) {
                // project the equavalent point on the surface of a sphere. from
                // the point, find the other side of the sphere
                //   but +y is down, so get the +y on the "far" side of the circle
                // x^2 + y^2 = radius^2
                Vector2D ret = new Vector2D(point.x - center.x, 0);
                // y^2 = radius^2 - x^2;
                double yPoint = point.y - center.y;
                // The depth is taken from the distance to the center on both axes. Points outside
                // the sphere are clamped to depth 0.
                double root = radius * radius - ret.x * ret.x - yPoint * yPoint;
                if (root < 0)
                    root = 0;
                // A point at the center with radius 99 becomes (0, -99). After rotation its new x
                // offset is the x of that rotated vector. At rotation 0 every point keeps its x.
                ret.y = (float) -Math.sqrt(root);
                ret = VectorUtils.rotate(ret, rotRad);
                if (!ret.isFinite())
                    throw new RuntimeException("vector not finite " + ret);
                if (ret.y > 0) {
                }
                point.x = ret.x + center.x;
                // do not change the y. because we are from our own spherical view point
            }
            facePoints.setFacePoints(points, 0, points.length);
            condensedFacePoints = new Vector2D[3];
            condensedFacePoints[0] = FacePoints.getCenterPoint(facePoints.getLeftEye(), 0, 4);
            condensedFacePoints[1] = FacePoints.getCenterPoint(facePoints.getRightEye(), 0, 4);
            condensedFacePoints[2] = FacePoints.getCenterPoint(facePoints.getOuterLip(), 0, 7);
        }

        /**
         * Points the side at a fixed model image in the models directory and loads its face points
         * from a bundled plist asset.
         */
        public void loadFacePoints() {
            file = new File(GaldermaDir.mainDir("models"), "ga-modelface.png");
            new File(GaldermaDir.mainDir("models"), "galTest.plist");
            facePoints = new FacePoints();
            facePoints.load("asset://gui/modelimage/galTest.plist", 0);
        }

        /**
         * Angle in degrees: 0 for the front, -50 for the left and 50 for the right, as set by the
         * ModelDef constructor.
         */
        public double rotation= 0.0;

        public File file;
        public FacePoints facePoints;

        public transient Bitmap bitmap;
        public int chunkSize = 0;
        /**
         * -1 marks an unset time, which isValid rejects.
         */
        public long timeUS = -1;

        private transient ModelDef modelDef;
        /** do heavy duty computing on the bitmap, if it is not availible */
        private transient CachedComputable<Bitmap> colorAdjustedBitmap;

        /** link the side with the parent modelDef. we want to keep a collection of modelSides in one ModelDef */
        public void link(final ModelDef modelDef) {
            this.modelDef = modelDef;
            this.colorAdjustedBitmap = new CachedComputable<Bitmap>(new CachedComputable.Computable<Bitmap>() {
                @Override
                public Bitmap compute() {
                    // recreate cache
                    // apply changes to a copy of the bitmap
                    Bitmap inputBig = bitmap();
                    Bitmap ret = BitmapUtils.createSimilarBitmap(inputBig);
                    BitmapEffects.applyColorAdjustment(inputBig, ret, modelDef.mColorAdjustment);
                    return ret;
                }
            });
        }

        /** update the condensed facepoints. keep the same change for all other face points and save it all to facepoints*/
        public void updateCondensedFacePoints(final Vector2D[] newCondensedPoints) {
            // always use same structure as condensedFacePoints
            final Vector2D deltaLeftEye  = newCondensedPoints[0].newCopy();
                          deltaLeftEye.sub(condensedFacePoints[0]);
            final Vector2D deltaRightEye = newCondensedPoints[1].newCopy();
                          deltaRightEye.sub(condensedFacePoints[1]);
            final Vector2D deltaMouthCenter = newCondensedPoints[2].newCopy();
                          deltaMouthCenter.sub(condensedFacePoints[2]);
            Log.d("ModelDef", "deltaLeftEye: " + deltaLeftEye
                              + " deltaRightEye: " + deltaRightEye
                              + " deltaMouth: " + deltaMouthCenter);
            Vector2D[] leftEye  = facePoints.getLeftEye();
            Vector2D[] rightEye = facePoints.getRightEye();
            for (int i = 0; i < 4; ++i) {
                leftEye [i].add(deltaLeftEye);
                rightEye[i].add(deltaRightEye);
            }
            Vector2D[] mouths = facePoints.getOuterLip();
            for (int i = 0; i < 7; ++i) {
                mouths[i].add(deltaMouthCenter);
            }
            facePoints.setLeftEye  (leftEye);
            facePoints.setRighttEye(rightEye);
            facePoints.setOuterLip (mouths);
            for (int i = 0; i < 3; ++i) {
                condensedFacePoints[i].set(newCondensedPoints[i]);
            }
        }
    }

    /**
     * Bundled models are always ready. A user capture also needs a valid front side, a movie file,
     * time details, a non-negative rotation, a straight shot and a color adjustment.
     */
    public boolean readyForAnalysis() {
        if (mIsModel) {
            return true;
        } else if (mFrontSide == null) {
            return false;
        } else if (!mFrontSide.isValid()) {
            return false;
        } else if (mMovieFile == null) {
            return false;
        } else if (mTimeDetails == null) {
            return false;
        } else if (mRotateDegrees < 0) {
            return false;
        } else if (mStraightShot == null) {
            return false;
        } else if (mColorAdjustment == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Bundled models are never written. For user captures it clears the start-over flag, then
     * serializes the whole object; the transient bitmaps and caches are not written.
     */
    public void saveAsMain() {
        if (mIsModel) {
        } else {
            mUserChoseToStartWithNewFile = false;

            File file = GaldermaDir.stagingModelFile("modelDef.dat");
            AutoClose.Pool p = AutoClose.newPool();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                AutoClose.add(fos);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                AutoClose.add(os);
                os.writeObject(this);
            } catch (IOException e) {
                throw new RuntimeException("could not save to " + file, e);
            } finally {
                p.close();
            }
        }
    }
    /**
     * Must run after deserialization so each side's cache applies this instance's color
     * adjustment.
     */
    public void link() {
        mFrontSide.link(this);
        mLeftSide.link(this);
        mRightSide.link(this);
    }

    private static ModelDef mCurrentModel;
    /**
     * Reads the file again on every call and returns a new, linked instance. A missing file or an
     * unreadable class becomes a RuntimeException.
     */
    public static ModelDef currentModel() {
        File file = GaldermaDir.stagingModelFile("modelDef.dat");
        AutoClose.Pool p = AutoClose.newPool();
        ModelDef ret;
        try {
            FileInputStream fis = new FileInputStream(file);
            AutoClose.add(fis);
            ObjectInputStream ois = new ObjectInputStream(fis);
            AutoClose.add(ois);
            ret = (ModelDef)ois.readObject();
            ret.link();
        } catch (IOException e) {
            throw new RuntimeException("could not load file " + file, e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("could not load file " + file, e);
        } finally {
            p.close();
        }
        return ret;
    }

    /**
     * Any exception counts as unavailable. The file is loaded once for the null test and again for
     * the front-side check.
     */
    public static boolean isCurrentModelAvailable() {
        try {
            return currentModel() != null 
                && currentModel().mFrontSide.isValid()
                && !mUserChoseToStartWithNewFile;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Static, so it is not serialized and lasts only for the process.
     */
    private static boolean mUserChoseToStartWithNewFile = false;

    // do not save the file in a random state
    // we dont want all views to have to know about this
    // just set the flag saying we should start an empty run instead
    public static void startOverWithNewFile() {
        mUserChoseToStartWithNewFile = true;
    }

    public ModelSide mFrontSide;
    public ModelSide mLeftSide;
    public ModelSide mRightSide;
    public boolean mIsModel;
    public boolean mIsMaleModel;

    public File mStraightShot;

    public boolean mFlipHorizontally;
    /**
     * readyForAnalysis treats a negative value as unset.
     */
    public int mRotateDegrees;
    public ColorAdjustment mColorAdjustment;

    public File mMovieFile;
    public boolean mIsSavedToGallery = false;
    public TimeDetails mTimeDetails;

    public ModelDef() {
        this(false, false);
    }
    /**
     * The side rotations set here drive the projection in guessFacepointsUsingFront.
     */
    public ModelDef(boolean isModel, boolean isMale) {
        mFrontSide = new ModelSide(this);
        mLeftSide     = new ModelSide(this);
        mRightSide    = new ModelSide(this);
        mFrontSide.rotation = 0.0;
        mLeftSide.rotation = -50.0;
        mRightSide.rotation = 50.0;
        mIsModel = isModel;
        mIsMaleModel = isMale;
    }
}
