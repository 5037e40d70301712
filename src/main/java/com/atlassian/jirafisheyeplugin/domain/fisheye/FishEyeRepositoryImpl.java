/*
 * Holds a repository's instance, name and mapped project ids. Two repositories are equal when
 * their instance and name match, whatever projects each is mapped to.
 */
package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class FishEyeRepositoryImpl implements FishEyeRepository
{
    private final FishEyeInstance instance;
    private final String name;
    private final Collection<Long> mappedProjectIds;

    public FishEyeRepositoryImpl(FishEyeInstance instance, String name, Collection<Long> mappedProjectIds)
    {
        this.instance = instance;
        this.name = name;
        // The ids are copied into a new list, so later changes to the caller's collection do not
        // reach this repository. A null collection throws NullPointerException here.
        this.mappedProjectIds = new ArrayList<Long>(mappedProjectIds);
    }

    public FishEyeInstance getInstance()
    {
        return instance;
    }

    public String getName()
    {
        return name;
    }

    public Collection<Long> getMappedProjectIds()
    {
        return mappedProjectIds;
    }

    @Override
    public boolean equals(Object o)
    {
        // Mapped project ids are left out of equality, so one repository read with different
        // mappings counts once in a set. hashCode uses the same two fields to keep the equals and
        // hashCode contract.
        return o instanceof FishEyeRepositoryImpl && Objects.equals(instance, ((FishEyeRepositoryImpl) o).instance)
                && Objects.equals(name, ((FishEyeRepositoryImpl) o).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(instance, name);
    }

    @Override
    public String toString()
    {
        return "FishEyeRepository[" + name + "]";
    }
}
