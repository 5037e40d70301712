/*
 * Immutable value for one legacy repository, holding the instance it belongs to, its name and the
 * keys of the Jira projects mapped to it.
 */
package com.atlassian.jirafisheyeplugin.upgrade.legacy.domain.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FishEyeRepositoryImpl implements FishEyeRepository
{
    private final FishEyeInstance instance;
    private final String name;
    private final List<String> mappedProjectKeys;

    public FishEyeRepositoryImpl(FishEyeInstance instance, String name, Collection<String> mappedProjectKeys)
    {
        this.instance = instance;
        this.name = name;
        // The copy keeps later changes to the caller's collection out of this object; a null
        // collection makes the constructor throw a NullPointerException.
        this.mappedProjectKeys = new ArrayList<String>(mappedProjectKeys);
    }

    public FishEyeInstance getInstance()
    {
        return instance;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getMappedProjectKeys()
    {
        return mappedProjectKeys;
    }
}
