package com.atlassian.jirafisheyeplugin.web.admin.fields;

import com.atlassian.applinks.api.ApplicationLink;

import java.util.List;

/**
 * Stores the fields of an admin form.
 */
public interface ConfigFieldStore
{
    /** @param link the application link of the fields that are not global */
    void store(ConfigField field, ApplicationLink link);

    void storeAll(List<ConfigField> fields, ApplicationLink link);
}
