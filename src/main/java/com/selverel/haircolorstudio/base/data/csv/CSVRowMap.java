/*
 * Presents two columns of a CSVData as a read-only map from the key column to the value column.
 * Each lookup scans the rows in order rather than keeping a copy, so changes to the indices or the
 * rows show in the next call. Only containsKey, containsValue, get, size and isEmpty are answered.
 * The mutators and the entrySet, keySet and values views throw UnsupportedOperationException.
 */
package com.selverel.haircolorstudio.base.data.csv;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CSVRowMap implements Map<String, String>
{
  CSVData mData;
  int mKeyIndex;
  int mValueIndex;
  
  public CSVRowMap(CSVData data, int keyIndex, int valueIndex)
  {
    mData = data;
    mKeyIndex = keyIndex;
    mValueIndex = valueIndex;
  }
    
  public int getKeyIndex()
  {
    return mKeyIndex;
  }

  public void setKeyIndex(int keyIndex)
  {
    mKeyIndex = keyIndex;
  }

  public int getValueIndex()
  {
    return mValueIndex;
  }

  public void setValueIndex(int valueIndex)
  {
    mValueIndex = valueIndex;
  }

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(Object key)
  {
    for (String[] row : mData)
    {
      // The cell is the receiver of equals, so a null key returns false.
      if (row[mKeyIndex].equals(key)) return true;
    }
    return false;
  }

  @Override
  public boolean containsValue(Object value)
  {
    for (String[] row : mData)
    {
      if (row[mValueIndex].equals(value)) return true;
    }
    return false;
  }

  @Override
  public Set<java.util.Map.Entry<String, String>> entrySet()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String get(Object key)
  {
    for (String[] row : mData)
    {
      // With repeated keys the first row wins; for rows (a,1) and (a,2), get("a") returns "1".
      if (row[mKeyIndex].equals(key)) return row[mValueIndex];
    }
    return null;
  }

  @Override
  public boolean isEmpty()
  {
    return size() == 0;
  }

  @Override
  public Set<String> keySet()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String put(String key, String value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> map)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String remove(Object key)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size()
  {
    // Counts rows, not distinct keys, so repeated keys each add one.
    return mData.size();
  }

  @Override
  public Collection<String> values()
  {
    throw new UnsupportedOperationException();
  }

}
