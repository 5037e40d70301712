package com.atlassian.jirafisheyeplugin.perforce;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The Perforce settings that ship with the plug-in: which executables may be run as p4.
 */
public interface PerforceProperties
{
    Collection<String> getWhitelist();

    Collection<Pattern> getExecutableNamePatterns();

    boolean isNetworkShareAllowed();
}
