/*
 * The app's native image library. Each Java class that declares natives calls its own
 * registerNatives() when it loads; that binds the class's methods below. Pixels are read and
 * written through android.graphics.Bitmap's getWidth/getHeight/getPixels/setPixels, as
 * non-premultiplied ARGB ints.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define BITMAP "Landroid/graphics/Bitmap;"

#define CH_A(c) (((unsigned int)(c) >> 24) & 0xff)
#define CH_R(c) (((unsigned int)(c) >> 16) & 0xff)
#define CH_G(c) (((unsigned int)(c) >> 8) & 0xff)
#define CH_B(c) ((unsigned int)(c) & 0xff)

/** Lightness at which a frame is still usable (mean Rec. 601 luma, 0..255). */
#define MIN_MEAN_LUMA 50.0

/** Offsets in a distortion map are stored in quarter pixels around 128. */
#define DISTORTION_UNITS 4.0

#define HALF_PI 1.57079632679489661923

typedef struct {
    jint w, h;
    jint *px;
} Pixels;

/* ------------------------------------------------------------------ */
/* Bitmap access                                                       */
/* ------------------------------------------------------------------ */

static jint pack(int a, int r, int g, int b)
{
    return (jint)(((unsigned int)a << 24) | ((unsigned int)r << 16) | ((unsigned int)g << 8) | (unsigned int)b);
}

static int clamp255(double v)
{
    if (v <= 0) return 0;
    if (v >= 255) return 255;
    return (int)(v + 0.5);
}

static int clampi(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

static double luma(jint c)
{
    return 0.299 * CH_R(c) + 0.587 * CH_G(c) + 0.114 * CH_B(c);
}

static void *alloc(JNIEnv *env, size_t bytes)
{
    void *p = malloc(bytes ? bytes : 1);
    if (p == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL)
            (*env)->ThrowNew(env, oom, "libselverel: out of memory");
    }
    return p;
}

static int pixelsCall(JNIEnv *env, jobject bmp, Pixels *p, int write)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID mid = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    jsize n = p->w * p->h;
    jintArray arr;
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL)
        return -1;
    if (n == 0)
        return 0;
    arr = (*env)->NewIntArray(env, n);
    if (arr == NULL)
        return -1;
    if (write)
        (*env)->SetIntArrayRegion(env, arr, 0, n, p->px);
    (*env)->CallVoidMethod(env, bmp, mid, arr, 0, p->w, 0, 0, p->w, p->h);
    if (!write && !(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, arr, 0, n, p->px);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/** Reads a bitmap's pixels into a new buffer. Returns 0, or -1 with a Java exception pending. */
static int readPixels(JNIEnv *env, jobject bmp, Pixels *p)
{
    jclass cls;
    jmethodID getWidth, getHeight;
    p->px = NULL;
    if (bmp == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL)
            (*env)->ThrowNew(env, npe, "bitmap is null");
        return -1;
    }
    cls = (*env)->GetObjectClass(env, bmp);
    getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (getWidth == NULL || getHeight == NULL)
        return -1;
    p->w = (*env)->CallIntMethod(env, bmp, getWidth);
    if ((*env)->ExceptionCheck(env))
        return -1;
    p->h = (*env)->CallIntMethod(env, bmp, getHeight);
    if ((*env)->ExceptionCheck(env))
        return -1;
    p->px = alloc(env, (size_t)p->w * p->h * sizeof(jint));
    if (p->px == NULL)
        return -1;
    if (pixelsCall(env, bmp, p, 0) != 0) {
        free(p->px);
        p->px = NULL;
        return -1;
    }
    return 0;
}

static int writePixels(JNIEnv *env, jobject bmp, const Pixels *p)
{
    return pixelsCall(env, bmp, (Pixels *)p, 1);
}

/* ------------------------------------------------------------------ */
/* Pixel helpers                                                       */
/* ------------------------------------------------------------------ */

/**
 * Box blur of one plane in place: a (2r+1)-wide window across, then down, with the edge
 * pixels repeated past the border. tmp holds w*h ints.
 */
static void blurPlane(int *plane, int *tmp, int w, int h, int r)
{
    int x, y, n = 2 * r + 1;
    for (y = 0; y < h; y++) {
        const int *row = plane + (size_t)y * w;
        long sum = 0;
        for (x = -r; x <= r; x++)
            sum += row[clampi(x, 0, w - 1)];
        for (x = 0; x < w; x++) {
            tmp[(size_t)y * w + x] = (int)((sum + n / 2) / n);
            sum += row[clampi(x + r + 1, 0, w - 1)] - row[clampi(x - r, 0, w - 1)];
        }
    }
    for (x = 0; x < w; x++) {
        long sum = 0;
        for (y = -r; y <= r; y++)
            sum += tmp[(size_t)clampi(y, 0, h - 1) * w + x];
        for (y = 0; y < h; y++) {
            plane[(size_t)y * w + x] = (int)((sum + n / 2) / n);
            sum += tmp[(size_t)clampi(y + r + 1, 0, h - 1) * w + x] - tmp[(size_t)clampi(y - r, 0, h - 1) * w + x];
        }
    }
}

/** Box blur of all four channels of src into dst (which may be src). Returns -1 on no memory. */
static int blurArgb(JNIEnv *env, const jint *src, jint *dst, int w, int h, int r)
{
    size_t i, n = (size_t)w * h;
    int c, *planes, *tmp;
    if (r <= 0 || n == 0) {
        memmove(dst, src, n * sizeof(jint));
        return 0;
    }
    planes = alloc(env, 5 * n * sizeof(int));
    if (planes == NULL)
        return -1;
    tmp = planes + 4 * n;
    for (i = 0; i < n; i++) {
        planes[i] = CH_A(src[i]);
        planes[n + i] = CH_R(src[i]);
        planes[2 * n + i] = CH_G(src[i]);
        planes[3 * n + i] = CH_B(src[i]);
    }
    for (c = 0; c < 4; c++)
        blurPlane(planes + c * n, tmp, w, h, r);
    for (i = 0; i < n; i++)
        dst[i] = pack(planes[i], planes[n + i], planes[2 * n + i], planes[3 * n + i]);
    free(planes);
    return 0;
}

/** Bilinear sample at (fx, fy), positions past the border taking the edge pixel. */
static jint sample(const jint *src, int w, int h, double fx, double fy)
{
    int x0, y0, x1, y1;
    double tx, ty;
    jint c00, c10, c01, c11;
    int a, r, g, b;
    if (fx < 0) fx = 0;
    if (fy < 0) fy = 0;
    if (fx > w - 1) fx = w - 1;
    if (fy > h - 1) fy = h - 1;
    x0 = (int)fx;
    y0 = (int)fy;
    x1 = x0 + 1 < w ? x0 + 1 : x0;
    y1 = y0 + 1 < h ? y0 + 1 : y0;
    tx = fx - x0;
    ty = fy - y0;
    c00 = src[(size_t)y0 * w + x0];
    c10 = src[(size_t)y0 * w + x1];
    c01 = src[(size_t)y1 * w + x0];
    c11 = src[(size_t)y1 * w + x1];
#define LERP2(CH) clamp255((CH(c00) * (1 - tx) + CH(c10) * tx) * (1 - ty) + (CH(c01) * (1 - tx) + CH(c11) * tx) * ty)
    a = LERP2(CH_A);
    r = LERP2(CH_R);
    g = LERP2(CH_G);
    b = LERP2(CH_B);
#undef LERP2
    return pack(a, r, g, b);
}

/* ------------------------------------------------------------------ */
/* ColorAdjustFragment                                                 */
/* ------------------------------------------------------------------ */

/**
 * Brightness adds brightness*255, contrast stretches about mid-grey, saturation scales each
 * channel's distance from the pixel's luma. (0, 1, 1) leaves the pixel as it is. Alpha is kept.
 */
static void JNICALL jniApply(JNIEnv *env, jclass cls, jobject input, jobject output,
                             jdouble brightness, jdouble contrast, jdouble saturation)
{
    Pixels p;
    size_t i, n;
    (void)cls;
    if (readPixels(env, input, &p) != 0)
        return;
    n = (size_t)p.w * p.h;
    for (i = 0; i < n; i++) {
        jint c = p.px[i];
        double r = (CH_R(c) + brightness * 255 - 128) * contrast + 128;
        double g = (CH_G(c) + brightness * 255 - 128) * contrast + 128;
        double b = (CH_B(c) + brightness * 255 - 128) * contrast + 128;
        double grey = 0.299 * r + 0.587 * g + 0.114 * b;
        p.px[i] = pack(CH_A(c), clamp255(grey + (r - grey) * saturation),
                       clamp255(grey + (g - grey) * saturation), clamp255(grey + (b - grey) * saturation));
    }
    writePixels(env, output, &p);
    free(p.px);
}

/* ------------------------------------------------------------------ */
/* TreatmentProcessor                                                  */
/* ------------------------------------------------------------------ */

/** Box blur over a square window of 2*(width/2)+1 pixels; a width of 1 or less copies. */
static void JNICALL jniBoxBlur(JNIEnv *env, jclass cls, jobject input, jobject output, jint width)
{
    Pixels p;
    (void)cls;
    if (readPixels(env, input, &p) != 0)
        return;
    if (blurArgb(env, p.px, p.px, p.w, p.h, width / 2) == 0)
        writePixels(env, output, &p);
    free(p.px);
}

/** Multiplies red, green and blue by factor in place; alpha is kept. */
static void JNICALL jniScaleBitmapColors(JNIEnv *env, jclass cls, jobject bitmap, jfloat factor)
{
    Pixels p;
    size_t i, n;
    (void)cls;
    if (readPixels(env, bitmap, &p) != 0)
        return;
    n = (size_t)p.w * p.h;
    for (i = 0; i < n; i++) {
        jint c = p.px[i];
        p.px[i] = pack(CH_A(c), clamp255(CH_R(c) * (double)factor), clamp255(CH_G(c) * (double)factor),
                       clamp255(CH_B(c) * (double)factor));
    }
    writePixels(env, bitmap, &p);
    free(p.px);
}

/**
 * With the mask's top-left at (x, y) of output: output = output*(1-m) + back*m, where m is the
 * mask pixel's luma / 255. Mask pixels outside output are skipped. back and output have one size.
 */
static void JNICALL jniMaskBlend(JNIEnv *env, jclass cls, jobject front, jobject back, jobject output,
                                 jint x, jint y)
{
    Pixels mask, src, dst;
    int mx, my;
    (void)cls;
    if (readPixels(env, front, &mask) != 0)
        return;
    if (readPixels(env, back, &src) != 0) {
        free(mask.px);
        return;
    }
    if (readPixels(env, output, &dst) != 0) {
        free(mask.px);
        free(src.px);
        return;
    }
    for (my = 0; my < mask.h; my++) {
        int py = y + my;
        if (py < 0 || py >= dst.h || py >= src.h)
            continue;
        for (mx = 0; mx < mask.w; mx++) {
            int px = x + mx;
            double m;
            jint s, d;
            if (px < 0 || px >= dst.w || px >= src.w)
                continue;
            m = luma(mask.px[(size_t)my * mask.w + mx]) / 255.0;
            s = src.px[(size_t)py * src.w + px];
            d = dst.px[(size_t)py * dst.w + px];
            dst.px[(size_t)py * dst.w + px] = pack(
                clamp255(CH_A(d) + ((double)CH_A(s) - CH_A(d)) * m),
                clamp255(CH_R(d) + ((double)CH_R(s) - CH_R(d)) * m),
                clamp255(CH_G(d) + ((double)CH_G(s) - CH_G(d)) * m),
                clamp255(CH_B(d) + ((double)CH_B(s) - CH_B(d)) * m));
        }
    }
    writePixels(env, output, &dst);
    free(mask.px);
    free(src.px);
    free(dst.px);
}

/**
 * In place: a pixel at distance d < radius from the centre takes the colour found at
 * d * sin(pi/2 * d/radius)^strength, nearer the centre, so the content inside the circle swells
 * outwards. Strength 0 and the circle's edge stay unchanged.
 */
static void JNICALL jniUnpinch(JNIEnv *env, jclass cls, jobject bmp, jfloat centerX, jfloat centerY,
                               jfloat radius, jfloat strength)
{
    Pixels p;
    jint *src;
    int x, y, x0, x1, y0, y1;
    (void)cls;
    if (radius <= 0)
        return;
    if (readPixels(env, bmp, &p) != 0)
        return;
    src = alloc(env, (size_t)p.w * p.h * sizeof(jint));
    if (src == NULL) {
        free(p.px);
        return;
    }
    memcpy(src, p.px, (size_t)p.w * p.h * sizeof(jint));
    x0 = clampi((int)floor(centerX - radius), 0, p.w);
    x1 = clampi((int)ceil(centerX + radius) + 1, 0, p.w);
    y0 = clampi((int)floor(centerY - radius), 0, p.h);
    y1 = clampi((int)ceil(centerY + radius) + 1, 0, p.h);
    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            double dx = x - centerX, dy = y - centerY;
            double d = sqrt(dx * dx + dy * dy), f;
            if (d >= radius || d == 0)
                continue;
            f = pow(sin(HALF_PI * d / radius), strength);
            p.px[(size_t)y * p.w + x] = sample(src, p.w, p.h, centerX + dx * f, centerY + dy * f);
        }
    }
    writePixels(env, bmp, &p);
    free(src);
    free(p.px);
}

/** True when the frame's mean luma is below MIN_MEAN_LUMA (an empty frame counts as dark). */
static jboolean JNICALL jniShouldRejectBasedOnLighting(JNIEnv *env, jclass cls, jobject frame)
{
    Pixels p;
    size_t i, n;
    double sum = 0;
    (void)cls;
    if (readPixels(env, frame, &p) != 0)
        return JNI_FALSE;
    n = (size_t)p.w * p.h;
    for (i = 0; i < n; i++)
        sum += luma(p.px[i]);
    free(p.px);
    return (n == 0 || sum / n < MIN_MEAN_LUMA) ? JNI_TRUE : JNI_FALSE;
}

/* ------------------------------------------------------------------ */
/* AgingVisualiser                                                     */
/* ------------------------------------------------------------------ */

/**
 * In place: the texture's luma is taken as a height map and box-blurred over blur pixels. Each
 * pixel then stores the map's slope as an offset, red across and green down, in quarter pixels
 * around 128 (blue keeps the blurred height). A full black-to-white step gives an offset of about
 * blur/2 pixels.
 */
static void JNICALL jniGenerateDistortions(JNIEnv *env, jclass cls, jobject inBitmap, jint blur)
{
    Pixels p;
    int *height, *tmp, x, y;
    size_t i, n;
    (void)cls;
    if (readPixels(env, inBitmap, &p) != 0)
        return;
    n = (size_t)p.w * p.h;
    height = alloc(env, 2 * n * sizeof(int));
    if (height == NULL) {
        free(p.px);
        return;
    }
    tmp = height + n;
    for (i = 0; i < n; i++)
        height[i] = (int)(luma(p.px[i]) * 16 + 0.5); /* 1/16 grey steps */
    if (blur / 2 > 0)
        blurPlane(height, tmp, p.w, p.h, blur / 2);
    for (y = 0; y < p.h; y++) {
        for (x = 0; x < p.w; x++) {
            int xl = clampi(x - 1, 0, p.w - 1), xr = clampi(x + 1, 0, p.w - 1);
            int yu = clampi(y - 1, 0, p.h - 1), yd = clampi(y + 1, 0, p.h - 1);
            double scale = (double)blur * blur / 2 / (2 * 255.0 * 16);
            double ox = (height[(size_t)y * p.w + xr] - height[(size_t)y * p.w + xl]) * scale;
            double oy = (height[(size_t)yd * p.w + x] - height[(size_t)yu * p.w + x]) * scale;
            p.px[(size_t)y * p.w + x] = pack(255, clamp255(128 + ox * DISTORTION_UNITS),
                                             clamp255(128 + oy * DISTORTION_UNITS),
                                             clamp255(height[(size_t)y * p.w + x] / 16.0));
        }
    }
    free(height);
    writePixels(env, inBitmap, &p);
    free(p.px);
}

/**
 * In place on a: with the map's top-left at (pad_x, pad_y), each covered pixel of a takes the
 * colour at its own position plus the map's offset (see jniGenerateDistortions). A map value of
 * 128 leaves the pixel as it is.
 */
static void JNICALL jniApplyGreyDistortions(JNIEnv *env, jclass cls, jobject distortionBitmap, jobject a,
                                            jint pad_x, jint pad_y)
{
    Pixels map, p;
    jint *src;
    int mx, my;
    (void)cls;
    if (readPixels(env, distortionBitmap, &map) != 0)
        return;
    if (readPixels(env, a, &p) != 0) {
        free(map.px);
        return;
    }
    src = alloc(env, (size_t)p.w * p.h * sizeof(jint));
    if (src == NULL) {
        free(map.px);
        free(p.px);
        return;
    }
    memcpy(src, p.px, (size_t)p.w * p.h * sizeof(jint));
    for (my = 0; my < map.h; my++) {
        int y = pad_y + my;
        if (y < 0 || y >= p.h)
            continue;
        for (mx = 0; mx < map.w; mx++) {
            int x = pad_x + mx;
            jint m;
            if (x < 0 || x >= p.w)
                continue;
            m = map.px[(size_t)my * map.w + mx];
            p.px[(size_t)y * p.w + x] = sample(src, p.w, p.h, x + ((int)CH_R(m) - 128) / DISTORTION_UNITS,
                                               y + ((int)CH_G(m) - 128) / DISTORTION_UNITS);
        }
    }
    writePixels(env, a, &p);
    free(src);
    free(map.px);
    free(p.px);
}

/** In place: bmp + (bmp - box blur of radius), per colour channel; alpha is kept. */
static void JNICALL jniUnsharpenMask(JNIEnv *env, jclass cls, jobject bmp, jint radius)
{
    Pixels p;
    jint *blurred;
    size_t i, n;
    (void)cls;
    if (readPixels(env, bmp, &p) != 0)
        return;
    n = (size_t)p.w * p.h;
    blurred = alloc(env, n * sizeof(jint));
    if (blurred == NULL || blurArgb(env, p.px, blurred, p.w, p.h, radius) != 0) {
        free(blurred);
        free(p.px);
        return;
    }
    for (i = 0; i < n; i++) {
        jint c = p.px[i], b = blurred[i];
        p.px[i] = pack(CH_A(c), clamp255(2.0 * CH_R(c) - CH_R(b)), clamp255(2.0 * CH_G(c) - CH_G(b)),
                       clamp255(2.0 * CH_B(c) - CH_B(b)));
    }
    free(blurred);
    writePixels(env, bmp, &p);
    free(p.px);
}

/* ------------------------------------------------------------------ */
/* Registration                                                        */
/* ------------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_com_selverel_galderma_visualiser_faceadjust_ColorAdjustFragment_registerNatives(JNIEnv *env, jclass cls)
{
    static const JNINativeMethod methods[] = {
        {"jniApply", "(" BITMAP BITMAP "DDD)V", (void *)jniApply},
    };
    (*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0]));
}

JNIEXPORT void JNICALL
Java_com_selverel_galderma_visualiser_enhancer_processor_TreatmentProcessor_registerNatives(JNIEnv *env, jclass cls)
{
    static const JNINativeMethod methods[] = {
        {"jniBoxBlur", "(" BITMAP BITMAP "I)V", (void *)jniBoxBlur},
        {"jniScaleBitmapColors", "(" BITMAP "F)V", (void *)jniScaleBitmapColors},
        {"jniMaskBlend", "(" BITMAP BITMAP BITMAP "II)V", (void *)jniMaskBlend},
        {"jniUnpinch", "(" BITMAP "FFFF)V", (void *)jniUnpinch},
        {"jniShouldRejectBasedOnLighting", "(" BITMAP ")Z", (void *)jniShouldRejectBasedOnLighting},
    };
    (*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0]));
}

JNIEXPORT void JNICALL
Java_com_selverel_galderma_visualiser_aging_AgingVisualiser_registerNatives(JNIEnv *env, jclass cls)
{
    static const JNINativeMethod methods[] = {
        {"jniGenerateDistortions", "(" BITMAP "I)V", (void *)jniGenerateDistortions},
        {"jniApplyGreyDistortions", "(" BITMAP BITMAP "II)V", (void *)jniApplyGreyDistortions},
        {"jniUnsharpenMask", "(" BITMAP "I)V", (void *)jniUnsharpenMask},
    };
    (*env)->RegisterNatives(env, cls, methods, sizeof(methods) / sizeof(methods[0]));
}
