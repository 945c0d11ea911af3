/*
 * Loads CSV text into memory, treating the first record as the header and every later record as a
 * row of string cells. It also maps each header name to its column index. Rows can then be
 * filtered into a new instance, searched, visited, sorted in place or read by index. The row list
 * starts out null, so parse or addRow must run before iterating, get, size or sort. Copies made by
 * duplicate and filter get a new row list but share the header array and the row arrays with the
 * source.
 */
package com.selverel.haircolorstudio.base.data.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.selverel.libs.thread.AutoClose;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class CSVData implements Iterable<String[]>
{
  String[] mHeader;
  ArrayList<String[]> mRows;
  HashMap<String, Integer> mHeaderMap = new HashMap<String, Integer>();

  /**
   * Counts cells that are neither null nor empty; for example {"a", "", null} gives 1.
   */
  public static int fillCount(final String[] strs)
  {
    int n = 0;
    for (String s : strs)
    {
      if (s != null && s.length() > 0) n++;
    }
    return n;
  }

  /**
   * Also true for a zero-length array, since its count is 0.
   */
  public static boolean isEmpty(final String[] strs)
  {
    if (fillCount(strs) == 0) return true;
    else return false;
  }

  public void parse(InputStream in) throws IOException
  {
    // The pool is closed in the finally block, so the objects registered through AutoClose below
    // are handed off whether reading succeeds or throws.
    AutoClose.Pool pool = AutoClose.newPool();
    try
    {
      InputStreamReader inReader = new InputStreamReader(in);
      CSVReader reader = new CSVReader(inReader);
      AutoClose.add(inReader);
      AutoClose.add(reader);
      AutoClose.add(in);

      // The first record becomes the header; empty input leaves it null, and the row list then
      // stays empty.
      mHeader = reader.readNext();
      mRows = new ArrayList<String[]>();

      for (String[] row = reader.readNext(); row != null; row = reader.readNext())
      {
        mRows.add(row);
      }

      if (mHeader != null) genHeaderMap();
    }
    finally
    {
      pool.close();
    }
  }

  public void parse(InputStream in, Filter filter) throws IOException
  {
    AutoClose.Pool pool = AutoClose.newPool();
    try
    {
      InputStreamReader inReader = new InputStreamReader(in);
      CSVReader reader = new CSVReader(inReader);
      AutoClose.add(inReader);
      AutoClose.add(reader);
      AutoClose.add(in);

      mHeader = reader.readNext();
      if (mHeader != null) genHeaderMap();

      mRows = new ArrayList<String[]>();
      for (String[] row = reader.readNext(); row != null; row = reader.readNext())
      {
        // Only data rows are tested; the header record never reaches the filter.
        if (filter.filter(row)) mRows.add(row);
      }
    }
    finally
    {
      pool.close();
    }
  }
  
  void genHeaderMap()
  {
    mHeaderMap.clear();
    for (int i = 0; i < mHeader.length; i++)
    {
      // If a header name repeats, the later column wins; header {"id","name","id"} maps "id" to 2.
      mHeaderMap.put(mHeader[i], i);
    }
  }

  public void addRow(String[] row)
  {
    if (mRows == null) mRows = new ArrayList<String[]>();
    mRows.add(row);
  }

  public CSVData duplicate()
  {
    CSVData out = new CSVData();
    out.mHeader = mHeader;
    if (mHeader != null) out.genHeaderMap();
    
    for (String[] row : this)
    {
      out.addRow(row);
    }

    return out;
  }

  public CSVData filter(Filter filter)
  {
    CSVData out = new CSVData();
    out.mHeader = mHeader;
    if (mHeader != null) out.genHeaderMap();

    for (String[] row : this)
    {
      if (filter.filter(row)) out.addRow(row);
    }

    return out;
  }
  
  public String[] find(Filter filter)
  {
    for (String[] row : this)
    {
      if (filter.filter(row)) return row;
    }
    return null;
  }

  /**
   * Stops at the first row for which the visitor returns false.
   */
  public void visit(Visiter visit)
  {
    for (String[] row : this)
    {
      if (!visit.visit(row)) break;
    }
  }
  
  @Override
  public Iterator<String[]> iterator()
  {
    return mRows.iterator();
  }
  
  public String[] get(int index)
  {
    return mRows.get(index);
  }

  /**
   * The key must be one of the header names.
   */
  public int indexForKey(String key)
  {
    return mHeaderMap.get(key);
  }

  public int size()
  {
    return mRows.size();
  }
  
  public static interface Filter
  {
    public boolean filter(String[] row);
  }
  
  public static interface Visiter
  {
    public boolean visit(String[] row);
  }

  /**
   * Sorts in place, so later get calls and iterations see the new order.
   */
  public void sort(Comparator<String[]> comp)
  {
    Collections.sort(mRows, comp);
  }
}
