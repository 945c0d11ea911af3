package com.selverel.galderma.visualiser.data;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/** some data you can compute. soft ref so you can keep it around. not synchronized so you have to be very careful */
public class CachedComputable<T> {
    public interface Computable<T> {
        T compute();
    }
    enum RefType {
        hard,
        soft,
        weak
    }
    public CachedComputable(Computable<T> compute) {
        mCompute = compute;
    }
    public CachedComputable(Computable<T> compute, RefType refType) {
        mCompute = compute;
        mRefType = refType;
    }
    /**
     * The current value is moved under the new reference kind. If it was already gone, the next
     * get recomputes it.
     */
    public void setRefType(RefType newRefType) {
        T old = getFromRef();
        clear();
        mRefType = newRefType;
        set(old);
    }
    private RefType mRefType = RefType.soft;
    private T mHard;
    private SoftReference<T> mSoft;
    private WeakReference<T> mWeak;
    private Computable<T> mCompute;

    private T getFromRef() {
        T ret = null;
        switch (mRefType) {
            case hard:
                ret = mHard;
                break;
            case soft:
                if (mSoft != null)
                    ret = mSoft.get();
                break;
            case weak:
                if (mWeak != null)
                    ret = mWeak.get();
                break;
            default:
                throw new IllegalStateException();
        }
        return ret;
    }
    public void clear() {
        mHard = null;
        mSoft = null;
        mWeak = null;
    }
    private void set(T val) {
        clear(); // make sure that only one type of ref is stored
        switch (mRefType) {
            case hard:
                mHard = val;
                break;
            case soft:
                mSoft = new SoftReference<T>(val);
                break;
            case weak:
                mWeak = new WeakReference<T>(val);
                break;
            default:
                throw new IllegalStateException();
        }
    }
    /**
     * Never returns null: a null from compute throws. The strong local keeps the value alive
     * between set and return, even for weak or soft refs.
     */
    public T get() {
        T ret = getFromRef();
        // if there is no cached data, we need to compute it
        if (ret == null) {
            ret = mCompute.compute();
            if (ret == null)
                throw new NullPointerException("computale returned null");
            set(ret);
        }

        return ret;
    }
}
