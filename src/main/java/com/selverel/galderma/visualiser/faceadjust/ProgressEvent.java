/*
 * Holds a done and total pair for progress; progress() is their ratio, e.g. 30 of 60 gives 0.5,
 * and a zero total gives NaN or infinity.
 */
package com.selverel.galderma.visualiser.faceadjust;

public class ProgressEvent
{
    double mDone;
    double mTotal;

    public ProgressEvent(double done, double total)
    {
        mDone = done;
        mTotal = total;
    }

    public double progress() {
        return mDone/mTotal;
    }

    public double total() {
        return mTotal;
    }

    public double done() {
        return mDone;
    }

    public void set(ProgressEvent e)
    {
        mTotal = e.mTotal;
        mDone = e.mDone;
    }
}
