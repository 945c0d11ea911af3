/*
 * Keeps the gallery entries in a static in-memory list backed by a CSV file named gallery.csv in
 * the app's files directory. readDatabase must run first: it replaces the list with one entry per
 * CSV row and advances the shared key counter once per row. addEntry throws while the list is
 * still null; otherwise it appends the entry and rewrites the whole file from the list. The
 * counter is shared state: getNextKey reads it without advancing, and incrementKey advances it.
 * The two image-file helpers build per-key file names inside the galleryImages directory.
 */
package com.selverel.galderma.widgets.gallery;

import android.util.Log;

import com.selverel.galderma.data.GaldermaDir;
import com.selverel.utils.FilePaths;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryDB
{
    private static final String TAG = GalleryDB.class.getSimpleName();
    /**
     * Starts at 0 and only ever grows; after reading three rows it is 3, so getNextKey then
     * returns 3 for the next entry.
     */
    private static int DATABASE_KEY_COUNT = 0;

    /**
     * Null until readDatabase runs; addEntry depends on it being set.
     */
    public static List<GalleryData> galleryList;

    public static void incrementKey(){DATABASE_KEY_COUNT++;}

    /**
     * Only reads the counter; it advances when addEntry adds a non-null entry or readDatabase
     * reads a row.
     */
    public static int getNextKey(){return DATABASE_KEY_COUNT;}
    /**
     * Adds the entry (if not null) and rewrites the whole gallery CSV file.
     * @param newGalleryEntry entry to add, or null to only rewrite the file
     */
    public static void addEntry(GalleryData newGalleryEntry)
    {
        // Enforces the call order: readDatabase must have created the list before any entry can be
        // added or saved.
        if (galleryList == null)
        {
            throw new RuntimeException("init database first");

        }
        if(newGalleryEntry != null)
        {
            galleryList.add(newGalleryEntry);
            // Only a real addition advances the key, so a null call (rewrite only) leaves keys
            // unchanged.
            incrementKey();
        }

        CSVWriter writer = null;
        try{
            // Append is false, so the file is truncated and always mirrors the whole list;
            // flagged-deleted entries remain as rows with IS_DELETED set.
            writer = new CSVWriter(new FileWriter(new File(FilePaths.getContext().getFilesDir(), "/gallery.csv"), false));
            for(GalleryData gd : galleryList)
            {
                // One slot per enum constant, each value placed at its constant's ordinal, so
                // readDatabase finds the columns at the same positions.
                String[] entries = new String[GalleryData.GalleryDataFields.values().length];

                entries[ GalleryData.GalleryDataFields.KEY.ordinal() ] = String.valueOf(gd.getPrimaryKey());
                // String.valueOf writes a null field as the text "null".
                entries[ GalleryData.GalleryDataFields.DATE.ordinal() ] = String.valueOf(gd.dateInMS);
                entries[ GalleryData.GalleryDataFields.PRODUCT.ordinal()] = String.valueOf(gd.product);
                entries[ GalleryData.GalleryDataFields.BEFORE_PATH.ordinal()] = String.valueOf(gd.beforePath);
                entries[ GalleryData.GalleryDataFields.AFTER_PATH.ordinal()] = String.valueOf(gd.afterPath);
                entries[ GalleryData.GalleryDataFields.EFFECT_NAME.ordinal()] = String.valueOf(gd.effectName);
                entries[ GalleryData.GalleryDataFields.IS_DELETED.ordinal()] = String.valueOf(gd.getIsDeleted());

                writer.writeNext( entries );
            }
            writer.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            // On success the writer was already closed above; this also closes it when writing
            // failed.
            IOUtils.closeQuietly(writer);
        }
    }

    public static void readDatabase()
    {
        galleryList = new ArrayList<GalleryData>();

        CSVReader reader = null;
        try
        {
            // When the file does not exist yet, the FileNotFoundException is caught and the list
            // stays empty.
            reader = new CSVReader(new FileReader(new File(FilePaths.getContext().getFilesDir(), "/gallery.csv")));
            String[] nextLine;
            while((nextLine = reader.readNext()) != null)
            {
                // The stored KEY column is not read; each row gets the current counter value, so
                // keys follow read order.
                GalleryData gd = new GalleryData( DATABASE_KEY_COUNT,
                                                  nextLine[GalleryData.GalleryDataFields.DATE.ordinal()],
                                                  nextLine[GalleryData.GalleryDataFields.PRODUCT.ordinal()],
                                                  nextLine[GalleryData.GalleryDataFields.BEFORE_PATH.ordinal()],
                                                  nextLine[GalleryData.GalleryDataFields.AFTER_PATH.ordinal()],
                                                  nextLine[GalleryData.GalleryDataFields.EFFECT_NAME.ordinal()],
                                                  nextLine[GalleryData.GalleryDataFields.IS_DELETED.ordinal()]);
                Log.d(TAG,"Read from database: " + gd.toString());
                galleryList.add(gd);
                incrementKey();
            }
            reader.close();
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch ( IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(reader);
        }
    }

    public static File getBeforeImageFile(int key){
        // The key picks the file, e.g. key 5 gives before_5.dat; getAfterImageFile uses the after_
        // prefix the same way.
        return new File(GaldermaDir.mainDir("galleryImages"), "before_" + key + ".dat");
    }

    public static File getAfterImageFile(int key){
        return new File(GaldermaDir.mainDir("galleryImages"), "after_" + key + ".dat");
    }
}
