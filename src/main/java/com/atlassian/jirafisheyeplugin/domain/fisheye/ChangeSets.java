package com.atlassian.jirafisheyeplugin.domain.fisheye;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changesets found for an issue or project: those shown in full, those only summarised, and
 * the errors of the repositories that could not be asked.
 */
public class ChangeSets
{
    private final List<Changeset> changesets;
    private final List<Changeset> summarisedChangesets;
    private final List<SourceErrorReport> errors = new ArrayList<SourceErrorReport>();
    private final Map<FishEyeRepository, Integer> summaryIndex = new LinkedHashMap<FishEyeRepository, Integer>();

    public ChangeSets(Collection<Changeset> changesets, Collection<Changeset> summarisedChangesets)
    {
        this.changesets = new ArrayList<Changeset>(changesets);
        this.summarisedChangesets = new ArrayList<Changeset>(summarisedChangesets);
    }

    /** @return the changesets shown in full: the same mutable list on every call */
    public List<Changeset> getChangesets()
    {
        return changesets;
    }

    public List<Changeset> getSummarisedChangesets()
    {
        return summarisedChangesets;
    }

    public void addError(SourceErrorReport error)
    {
        errors.add(error);
    }

    public List<SourceErrorReport> getErrors()
    {
        return errors;
    }

    /** Keeps, for each repository, how many of its changesets are only summarised. */
    public void addSummaryIndex(Map<FishEyeRepository, Integer> index)
    {
        summaryIndex.putAll(index);
    }

    public Map<FishEyeRepository, Integer> getSummaryIndex()
    {
        return summaryIndex;
    }
}
