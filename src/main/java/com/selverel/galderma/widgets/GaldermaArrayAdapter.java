/*
 * Plain string adapter that passes its context, item layout resource and list unchanged to
 * ArrayAdapter.
 */
package com.selverel.galderma.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GaldermaArrayAdapter extends ArrayAdapter<String> {
 
  public GaldermaArrayAdapter(Context context, int spinner_layout_item, List<String> strings) {
    super(context, spinner_layout_item, strings);
  }
 
}
