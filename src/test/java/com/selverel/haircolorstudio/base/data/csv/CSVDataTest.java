/*
 * Checks that a CSVData filled with addRow and no header can be copied with duplicate and filtered
 * with a row predicate.
 */
package com.selverel.haircolorstudio.base.data.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CSVDataTest {

    @Test
    public void rowsAddedWithoutHeaderAreCopiedAndFiltered() {
        CSVData data = new CSVData();
        data.addRow(new String[] {"a", "1"});
        data.addRow(new String[] {"b", "2"});

        assertEquals(2, data.duplicate().size());
        // Keeps only rows whose first cell is "b", so one of the two rows remains.
        CSVData filtered = data.filter(row -> row[0].equals("b"));
        assertEquals(1, filtered.size());
        assertArrayEquals(new String[] {"b", "2"}, filtered.get(0));
    }
}
