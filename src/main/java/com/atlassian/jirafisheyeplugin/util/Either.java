package com.atlassian.jirafisheyeplugin.util;

/**
 * The outcome of a call that either fails with an error or gives a value.
 */
public final class Either<L, R>
{
    private final L error;
    private final R value;
    private final boolean hasError;

    private Either(L error, R value, boolean hasError)
    {
        this.error = error;
        this.value = value;
        this.hasError = hasError;
    }

    public static <L, R> Either<L, R> error(L error)
    {
        return new Either<L, R>(error, null, true);
    }

    public static <L, R> Either<L, R> value(R value)
    {
        return new Either<L, R>(null, value, false);
    }

    public boolean hasError()
    {
        return hasError;
    }

    public boolean hasValue()
    {
        return !hasError;
    }

    /** @return the error, or null if there is a value */
    public L getError()
    {
        return error;
    }

    /** @return the value, or null if there is an error */
    public R getValue()
    {
        return value;
    }
}
