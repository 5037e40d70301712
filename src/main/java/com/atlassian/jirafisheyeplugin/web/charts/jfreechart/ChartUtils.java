package com.atlassian.jirafisheyeplugin.web.charts.jfreechart;

import com.atlassian.core.util.DateUtils;

import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Builds the plug-in's category charts and their datasets.
 */
public class ChartUtils
{
    /**
     * @param periodName hourly, daily, weekly, monthly, quarterly or yearly
     * @return the time period of that name; days for any other name
     */
    public static Class<? extends RegularTimePeriod> getTimePeriodClass(String periodName)
    {
        if ("hourly".equals(periodName))
        {
            return Hour.class;
        }
        if ("weekly".equals(periodName))
        {
            return Week.class;
        }
        if ("monthly".equals(periodName))
        {
            return Month.class;
        }
        if ("quarterly".equals(periodName))
        {
            return Quarter.class;
        }
        if ("yearly".equals(periodName))
        {
            return Year.class;
        }
        return Day.class;
    }

    /**
     * @return the i18n key that names a period of the given length; empty for other lengths
     */
    public static String getTimePeriodi18nName(long periodMillis)
    {
        if (periodMillis == DateUtils.DAY_MILLIS)
        {
            return "datacollector.days";
        }
        if (periodMillis == DateUtils.HOUR_MILLIS)
        {
            return "datacollector.hours";
        }
        return "";
    }

    public static ChartHelper generateAreaChart(CategoryDataset dataset, String title, String xLabel, String yLabel)
    {
        return countChart(ChartFactory.createAreaChart(title, xLabel, yLabel, dataset, PlotOrientation.VERTICAL, false, false, false));
    }

    public static ChartHelper generateBarChart(CategoryDataset dataset, String title, String xLabel, String yLabel)
    {
        return countChart(ChartFactory.createBarChart(title, xLabel, yLabel, dataset, PlotOrientation.VERTICAL, false, false, false));
    }

    /** Counts are whole numbers: the range axis ticks only at whole numbers. */
    private static ChartHelper countChart(JFreeChart chart)
    {
        chart.getCategoryPlot().getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        return new ChartHelper(chart);
    }

    /**
     * @param data for each series, its values (Numbers) by column key
     * @param seriesNames the series' names, in the order of the data
     */
    public static CategoryDataset getCategoryDataset(Map[] data, String[] seriesNames)
    {
        if (data.length != seriesNames.length)
        {
            throw new IllegalArgumentException("Number of datamaps and series names must be the equal.");
        }
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int i = 0; i < data.length; i++)
        {
            for (final Object o : data[i].entrySet())
            {
                final Map.Entry entry = (Map.Entry) o;
                dataset.addValue((Number) entry.getValue(), seriesNames[i], (Comparable) entry.getKey());
            }
        }
        return dataset;
    }

    /**
     * @return a new dataset of the named rows only (names it lacks are left out), columns in order
     */
    public static CategoryDataset reduceDataset(CategoryDataset dataset, List<String> rowsToKeep)
    {
        final DefaultCategoryDataset reduced = new DefaultCategoryDataset();
        for (final Object row : dataset.getRowKeys())
        {
            if (rowsToKeep.contains(row))
            {
                for (final Object column : dataset.getColumnKeys())
                {
                    reduced.addValue(dataset.getValue((Comparable) row, (Comparable) column), (Comparable) row, (Comparable) column);
                }
            }
        }
        return reduced;
    }
}
