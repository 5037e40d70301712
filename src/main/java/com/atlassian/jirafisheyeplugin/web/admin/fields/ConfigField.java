package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.jirafisheyeplugin.config.fisheye.FishEyeProperties;

/**
 * A setting as an admin form edits it: its key and submitted value, its checks, and where it is
 * stored: in the global settings, or on a FishEye instance's application link.
 */
public interface ConfigField
{
    String getKey();

    String getValue();

    /** @return true for a global setting; false for one of an application link */
    boolean isGlobal();

    void setValue(String value);

    /** Adds an error for the field when its value is not valid. */
    void validate();

    /** Brings the value to its stored form. */
    void normalise();

    /** @return whether the value is one to store */
    boolean shouldStore();

    void store(FishEyeProperties properties, ApplicationLink link);

    /** @return the stored value */
    String retrieve(FishEyeProperties properties, ApplicationLink link);

    void remove(FishEyeProperties properties, ApplicationLink link);
}
