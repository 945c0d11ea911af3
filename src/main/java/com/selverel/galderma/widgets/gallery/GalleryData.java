/*
 * Holds one gallery entry: a date in milliseconds, product and effect names, before and after
 * image paths, and a deleted flag. It can be built empty from a key, copied field by field, or
 * parsed from the string columns of a CSV row. The nested enum fixes the column order that
 * GalleryDB uses for both reading and writing.
 */
package com.selverel.galderma.widgets.gallery;

public class GalleryData
{
    private int primaryKey;
    public long dateInMS;
    public String product;
    public String beforePath;
    public String afterPath;
    public String effectName;
    private boolean isDeleted;

    public GalleryData(int key)
    {
        this.primaryKey = key;
        this.isDeleted = false;
    }

    public GalleryData(GalleryData gd)
    {
        this.primaryKey = gd.primaryKey;
        this.dateInMS = gd.dateInMS;
        this.product = gd.product;
        this.isDeleted = gd.isDeleted;
        this.afterPath = gd.afterPath;
        this.beforePath = gd.beforePath;
        this.effectName = gd.effectName;
    }

    public GalleryData(int key, String date, String product, String beforePath, String afterPath, String effectName, String isDeleted)
    {
        this.primaryKey = key;
        // Strips one leading and one trailing double quote before parsing, so "\"123\"" becomes
        // 123; non-numeric text throws NumberFormatException.
        this.dateInMS = Long.parseLong(date.replaceAll("^\"|\"$", ""));
        this.product = product;
        // Boolean.parseBoolean returns true only for "true" in any case; any other text, or null,
        // gives false.
        this.isDeleted = Boolean.parseBoolean(isDeleted);
        this.beforePath = beforePath;
        this.afterPath = afterPath;
        this.effectName = effectName;
    }

    /**
     * Each ordinal is a CSV column index, so reordering or inserting constants changes the file
     * layout.
     */
    public enum GalleryDataFields
    {
        KEY,
        DATE,
        PRODUCT,
        BEFORE_PATH,
        AFTER_PATH,
        EFFECT_NAME,
        IS_DELETED;
    }

    @Override
    public String toString()
    {
        return "date: " + dateInMS + " product: " + product + " afterPath: " + afterPath + " beforePath: " + beforePath + " effectName: " + effectName;
    }

    public void setIsDeleted(boolean b){isDeleted = b;}
    public boolean getIsDeleted(){return isDeleted;}

    public int getPrimaryKey(){ return primaryKey; }
    public void setPrimaryKey(int k){primaryKey = k;}
}
