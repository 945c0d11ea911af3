/*
 * Lets a fragment report whether it consumed a back press, so doBackPressed stops offering it.
 */
package com.selverel.galderma.fragments.base;

public interface OnBackPressed {
    public boolean onBackPressed();
}
