package com.selverel.galderma.data.csv;

import com.selverel.haircolorstudio.base.data.csv.CSVData;
import com.selverel.math.Vectord2D;

/**
 * Retail store list read as CSV: the header row names the columns with the Columns constants.
 */
public class RetailStoreData extends CSVData {

    /** Header names of the store CSV. */
    public enum Columns {
        Store_Name,
        Store_Address1,
        Store_City,
        Store_Zip_Code,
        Store_Phone,
        Store_Latitude,
        Store_Longitude
    }

    /** One store row. location holds x = latitude, y = longitude. */
    public static class RowItem {
        public String storeName;
        public String storeAddress1;
        public String storeCity;
        public String storeZipCode;
        public String storePhone;
        public Vectord2D location;

        /** Reads a row of data by its header names. */
        public RowItem(RetailStoreData data, String[] row) {
            storeName = row[data.indexForKey(Columns.Store_Name.name())];
            storeAddress1 = row[data.indexForKey(Columns.Store_Address1.name())];
            storeCity = row[data.indexForKey(Columns.Store_City.name())];
            storeZipCode = row[data.indexForKey(Columns.Store_Zip_Code.name())];
            storePhone = row[data.indexForKey(Columns.Store_Phone.name())];
            location = new Vectord2D(
                    Double.parseDouble(row[data.indexForKey(Columns.Store_Latitude.name())]),
                    Double.parseDouble(row[data.indexForKey(Columns.Store_Longitude.name())]));
        }
    }
}
