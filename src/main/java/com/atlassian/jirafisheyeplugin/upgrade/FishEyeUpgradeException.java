package com.atlassian.jirafisheyeplugin.upgrade;

/**
 * An upgrade task could not bring the stored data up to date.
 */
public class FishEyeUpgradeException extends Exception
{
    public FishEyeUpgradeException(String message)
    {
        super(message);
    }

    public FishEyeUpgradeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
