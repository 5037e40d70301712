package com.atlassian.jirafisheyeplugin.web.charts.jfreechart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Sorts pie datasets and merges their small sections.
 */
public class DatasetUtils
{
    /**
     * @return a new dataset of the same sections, largest first
     */
    public static PieDataset createSortedPieDataset(PieDataset source)
    {
        final List<Comparable> keys = new ArrayList<Comparable>(source.getKeys());
        Collections.sort(keys, new Comparator<Comparable>()
        {
            public int compare(Comparable a, Comparable b)
            {
                return Double.compare(value(source, b), value(source, a));
            }
        });
        final DefaultPieDataset sorted = new DefaultPieDataset();
        for (final Comparable key : keys)
        {
            sorted.setValue(key, source.getValue(key));
        }
        return sorted;
    }

    /**
     * Keeps the first minItems sections and those that make up at least minPercent of the whole,
     * and merges the rest into one section, last, named othersKey (left out when it holds 0).
     *
     * @param sort whether to sort the sections, largest first, before
     * @param minPercent a share of the whole, e.g. 0.1 for 10%
     */
    public static PieDataset createConsolidatedSortedPieDataset(PieDataset source, Comparable othersKey, boolean sort,
            double minPercent, int minItems)
    {
        final PieDataset ordered = sort ? createSortedPieDataset(source) : source;
        double total = 0;
        for (final Object key : ordered.getKeys())
        {
            total += value(ordered, (Comparable) key);
        }
        final DefaultPieDataset consolidated = new DefaultPieDataset();
        double others = 0;
        int index = 0;
        for (final Object o : ordered.getKeys())
        {
            final Comparable key = (Comparable) o;
            final double value = value(ordered, key);
            if (index < minItems || value / total >= minPercent)
            {
                consolidated.setValue(key, ordered.getValue(key));
            }
            else
            {
                others += value;
            }
            index++;
        }
        if (others > 0)
        {
            consolidated.setValue(othersKey, others);
        }
        return consolidated;
    }

    private static double value(PieDataset dataset, Comparable key)
    {
        final Number value = dataset.getValue(key);
        return value == null ? 0 : value.doubleValue();
    }
}
