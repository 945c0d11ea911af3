/*
 * Maps a product and a 1-based level to a float scale for one treatment area, with one static
 * method per area. Each method checks the product in turn and then switches on the level. Every
 * defined entry is above zero and each product's top level gives 1.0, so 0.0f serves as the miss
 * value. A null product returns it at once without logging; an unmatched product or level returns
 * it after an error is logged under TAG.
 */
package com.selverel.galderma.visualiser.enhancer;

import android.util.Log;

import com.selverel.galderma.widgets.ProductPageView;

/**
 * Products scale values per treatment area and level.
 */
public class ProductScales
{
    private static final String TAG = ProductScales.class.getName();

    /**
     * Two products run levels 1 to 3 and one runs 1 to 4, so a level can give different scales by
     * product. For example, level 2 gives 0.7 or 0.5, and level 4 gives 1.0 only for the
     * four-level product.
     */
    public static float getScaleValueSmileLines(ProductPageView.Product product, int pos)
    {
        float scale = 0.0f;
        if (product == null)
        {
            // Returning here skips the check at the end, so a null product yields 0.0f with
            // nothing logged.
            return scale;
        }
        if (product == ProductPageView.Product.RESTYLANE)
        {
            switch (pos)
            {
                case 1:
                    scale = 0.3f;
                    break;
                case 2:
                    scale = 0.7f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        } else if (product == ProductPageView.Product.SCULPTRA)
        {
            switch (pos)
            {
                case 1:
                    scale = 0.4f;
                    break;
                case 2:
                    scale = 0.5f;
                    break;
                case 3:
                    scale = 0.8f;
                    break;
                case 4:
                    scale = 1.0f;
                    break;
            }
        } else if ( product == ProductPageView.Product.PERLANE )
        {
            switch ( pos )
            {
                case 1:
                    scale = 0.3f;
                    break;
                case 2:
                    scale = 0.7f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        }
        // Also catches a level outside the product's cases, such as 0, or 4 for a three-level
        // product, since scale keeps its 0.0f start.
        if (scale == 0.0f)
        {
            Log.e(TAG, "Invalid level/area");
        }
        return scale;
    }

    public static float getScaleValueLips( ProductPageView.Product product, int pos)
    {
        float scale = 0.0f;
        if (product == null)
        {
            return scale;
        }

        // Only one product has lip levels; any other non-null product returns 0.0f and logs.
        if ( product == ProductPageView.Product.SILK)
        {
            switch (pos)
            {
                case 1:
                    scale = 0.2f;
                    break;
                case 2:
                    scale = 0.6f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        }
        if (scale == 0.0f)
        {
            Log.e(TAG, "Invalid level/area");
        }
        return scale;
    }

    /**
     * Three products, each with levels 1 to 3. The last branch gives 0.5, 0.8, 1.0, a flatter
     * curve than the 0.3, 0.7, 1.0 that getScaleValueSmileLines gives for the same constant.
     */
    public static float getScaleValuePhiltrum( ProductPageView.Product product, int pos)
    {
        float scale = 0.0f;
        if (product == null)
        {
            return scale;
        }
        if ( product == ProductPageView.Product.SILK)
        {
            switch (pos)
            {
                case 1:
                    scale = 0.2f;
                    break;
                case 2:
                    scale = 0.6f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        }
        else if (product == ProductPageView.Product.RESTYLANE)
        {
            switch (pos)
            {
                case 1:
                    scale = 0.3f;
                    break;
                case 2:
                    scale = 0.7f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        }
        else if ( product == ProductPageView.Product.PERLANE )
        {
            switch ( pos )
            {
                case 1:
                    scale = 0.5f;
                    break;
                case 2:
                    scale = 0.8f;
                    break;
                case 3:
                    scale = 1.0f;
                    break;
            }
        }
        if (scale == 0.0f)
        {
            Log.e(TAG, "Invalid level/area");
        }
        return scale;
    }

    /**
     * Frown lines have a single level: only position 1 of one product returns 1.0. Any other
     * product or position gives 0.0f, and a logged error unless the product is null.
     */
    public static float getScaleValueFrownLines( ProductPageView.Product product, int pos)
    {
        float scale = 0.0f;
        if (product == null)
        {
            return scale;
        }

        if ( product == ProductPageView.Product.DYSPORT)
        {
            switch ( pos )
            {
                case 1:
                    scale = 1.0f;
                    break;
            }
        }
        if (scale == 0.0f)
        {
            Log.e(TAG, "Invalid level/area");
        }
        return scale;
    }
}
