package com.selverel.galderma.visualiser.drag;

/**
 * A generic class for handling clamping of values:
 * Provide the high and low values to clamp to then use set(value) to set it and get() to get it
 * @param <T> The type of value to clamp
 */
public class Clamp<T extends Comparable<T>> {

    T mMin,mMax,mValue;

    /**
     * Construct a Clamp class.
     * @param min The minimum value to clamp too
     * @param max The max value to clamp too
     */
    public Clamp( T min, T max )
    {
        mMin= min;
        mMax = max;
        // Starts at the minimum, so a first set() to a value at or below mMin returns false.
        mValue = mMin;
    }

    /**
     * Clamp a value without storing it internally.
     * @param value The value to clamp
     * @return The clamped value
     */
    public T clamp( T value)
    {
        // The low bound is tested first, and a value equal to a bound returns the bound object
        // itself.
        if ( value.compareTo(mMin) <=0) value = mMin;
        else if ( value.compareTo(mMax) >= 0) value = mMax;
        return value;
    }

    /**
     * Store a new value.
     * @param value The new value to clamp and store
     * @return True if the new value is different from the previously stored value
     */
    public boolean set(T value)
    {
        T clamped = clamp(value);
        // Equality is by compareTo, not equals, so an equal value keeps the stored instance.
        if ( clamped.compareTo( mValue) == 0 ) return false;
        mValue = clamped;
        return true;

    }

    /**
     * @return Get the last set clamped value.
     */
    public T get()
    {
        return mValue;
    }
}
