package com.atlassian.jirafisheyeplugin.web.charts.jfreechart;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.collection.EasyList;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import junit.framework.TestCase;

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
 * Tests for ChartUtils: mapping period names to time period classes, period lengths to message
 * keys, building area and bar charts, and building or reducing category datasets.
 */
public class TestChartUtils extends TestCase
{
    public void testGetTimePeriodClassUsingDailyPeriodName()
    {
        assertEquals(Day.class, ChartUtils.getTimePeriodClass("daily"));
    }

    public void testGetTimePeriodClassUsingHourlyPeriodName()
    {
        assertEquals(Hour.class, ChartUtils.getTimePeriodClass("hourly"));
    }

    public void testGetTimePeriodClassUsingWeeklyPeriodName()
    {
        assertEquals(Week.class, ChartUtils.getTimePeriodClass("weekly"));
    }

    public void testGetTimePeriodClassUsingMonthlyPeriodName()
    {
        assertEquals(Month.class, ChartUtils.getTimePeriodClass("monthly"));
    }

    public void testGetTimePeriodClassUsingQuarterlyPeriodName()
    {
        assertEquals(Quarter.class, ChartUtils.getTimePeriodClass("quarterly"));
    }

    public void testGetTimePeriodClassUsingYearlyPeriodName()
    {
        assertEquals(Year.class, ChartUtils.getTimePeriodClass("yearly"));
    }

    public void testGetTimePeriodClassUsingUnrecognizablePeriodName()
    {
        // A period name that is not recognised falls back to Day rather than failing or returning
        // null.
        assertEquals(Day.class, ChartUtils.getTimePeriodClass("foobar"));
    }

    public void testGetTimePeriodi18nNameUsingDayMillisTimePeriodLength()
    {
        assertEquals("datacollector.days", ChartUtils.getTimePeriodi18nName(DateUtils.DAY_MILLIS));
    }

    public void testGetTimePeriodi18nNameUsingHourMillisTimePeriodLength()
    {
        assertEquals("datacollector.hours", ChartUtils.getTimePeriodi18nName(DateUtils.HOUR_MILLIS));
    }

    public void testGetTimePeriodi18nNameUsingUnrecognizableMillisTimePeriodLength()
    {
        // A length that is not recognised gives an empty key rather than null or an exception.
        assertEquals("", ChartUtils.getTimePeriodi18nName(-1));
    }

    public void testGenerateAreaChart()
    {
        final CategoryDataset categoryDataset = new DefaultCategoryDataset();
        final String chartTitle = "Test Chart";
        final String xLabel = "Test Chart X Label";
        final String yLabel = "Test Chart Y Label";
        // The labels are passed as literals, so the assertions below only hold while these
        // literals stay equal to the local variables.
        final ChartHelper chartHelper = ChartUtils.generateAreaChart(categoryDataset, "Test Chart", "Test Chart X Label", "Test Chart Y Label");

        assertNotNull(chartHelper);

        final JFreeChart jFreeChart = chartHelper.getChart();

        assertEquals(chartTitle, jFreeChart.getTitle().getText());
        assertEquals(xLabel, jFreeChart.getCategoryPlot().getDomainAxis().getLabel());
        assertEquals(yLabel, jFreeChart.getCategoryPlot().getRangeAxis().getLabel());
        // The range axis must offer only whole-number tick sizes, so count charts never show
        // fractional ticks.
        assertEquals(NumberAxis.createIntegerTickUnits(), jFreeChart.getCategoryPlot().getRangeAxis().getStandardTickUnits());
        assertEquals(categoryDataset, jFreeChart.getCategoryPlot().getDataset());
        assertEquals(PlotOrientation.VERTICAL, jFreeChart.getCategoryPlot().getOrientation());
        // Charts are built without a legend.
        assertNull(jFreeChart.getLegend());
    }

    public void testGenerateBarChart()
    {
        final CategoryDataset categoryDataset = new DefaultCategoryDataset();
        final String chartTitle = "Test Chart";
        final String xLabel = "Test Chart X Label";
        final String yLabel = "Test Chart Y Label";
        final ChartHelper chartHelper = ChartUtils.generateBarChart(categoryDataset, "Test Chart", "Test Chart X Label", "Test Chart Y Label");

        assertNotNull(chartHelper);

        final JFreeChart jFreeChart = chartHelper.getChart();

        assertEquals(chartTitle, jFreeChart.getTitle().getText());
        assertEquals(xLabel, jFreeChart.getCategoryPlot().getDomainAxis().getLabel());
        assertEquals(yLabel, jFreeChart.getCategoryPlot().getRangeAxis().getLabel());
        assertEquals(NumberAxis.createIntegerTickUnits(), jFreeChart.getCategoryPlot().getRangeAxis().getStandardTickUnits());
        assertEquals(categoryDataset, jFreeChart.getCategoryPlot().getDataset());
        assertEquals(PlotOrientation.VERTICAL, jFreeChart.getCategoryPlot().getOrientation());
        assertNull(jFreeChart.getLegend());
    }

    public void testGetCategoryDataset()
    {
        final String[] seriesNames = new String[] { "series1", "series2"};
        final Calendar now = Calendar.getInstance();
        // Both maps and the expected dataset come from the same Calendar, so all of them use the
        // same eleven Day keys even if the date changes while the test runs.
        final Map[] data = new Map[] { generateDataMap(now, 10), generateDataMap(now, 10)};
        final DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();

        populateDataset(categoryDataset, now, "series1", 10);
        populateDataset(categoryDataset, now, "series2", 10);

        // data[i] becomes the series named seriesNames[i], so the order of the two arrays must
        // match.
        final CategoryDataset actualCategoryDataset = ChartUtils.getCategoryDataset(data, seriesNames);

        assertEquals(categoryDataset, actualCategoryDataset);
    }

    public void testGetCategoryDatasetWhenDataLengthIsNotEqualsToSeriesLength()
    {
        final String[] seriesNames = new String[] { "series1" };
        final Calendar now = Calendar.getInstance();
        // Two maps but only one name triggers the length check.
        final Map[] data = new Map[] { generateDataMap(now, 10), generateDataMap(now, 10) };

        try
        {
            ChartUtils.getCategoryDataset(data, seriesNames);
            fail("IllegalArgumentException should be raised if data length is not equals to series length");
        }
        catch (IllegalArgumentException iae)
        {
            // The exact message is asserted, so rewording it in ChartUtils breaks this test.
            assertEquals("Number of datamaps and series names must be the equal.", iae.getMessage());
        }
    }

    public void testReduceDataset()
    {
        final Calendar now = Calendar.getInstance();
        final DefaultCategoryDataset categoryDatasetToBeReduced = new DefaultCategoryDataset();
        final DefaultCategoryDataset expectedCategoryDataset = new DefaultCategoryDataset();

        populateDataset(categoryDatasetToBeReduced, now, "row1", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row2", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row3", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row4", 10);
        populateDataset(expectedCategoryDataset, now, "row1", 10);

        // Only row1 survives, with all eleven of its day columns intact.
        assertEquals(expectedCategoryDataset, ChartUtils.reduceDataset(categoryDatasetToBeReduced, EasyList.<String>build("row1")));
    }

    public void testReduceDatasetWhenRowsToKeepDoNotMatchAnyRowsInTheCategoryDatasetToBeReduced()
    {
        final Calendar now = Calendar.getInstance();
        final DefaultCategoryDataset categoryDatasetToBeReduced = new DefaultCategoryDataset();
        final DefaultCategoryDataset expectedCategoryDataset = new DefaultCategoryDataset();

        populateDataset(categoryDatasetToBeReduced, now, "row1", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row2", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row3", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row4", 10);

        // If no name matches, the result equals a freshly created empty dataset rather than
        // throwing.
        assertEquals(expectedCategoryDataset, ChartUtils.reduceDataset(categoryDatasetToBeReduced, EasyList.<String>build("foobar")));
    }

    public void testReduceDatasetWhenRowsToKeepPartiallyMatchesSomeRowsInTheCategorySetToBeReduced()
    {
        final Calendar now = Calendar.getInstance();
        final DefaultCategoryDataset categoryDatasetToBeReduced = new DefaultCategoryDataset();
        final DefaultCategoryDataset expectedCategoryDataset = new DefaultCategoryDataset();

        populateDataset(categoryDatasetToBeReduced, now, "row1", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row2", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row3", 10);
        populateDataset(categoryDatasetToBeReduced, now, "row4", 10);
        populateDataset(expectedCategoryDataset, now, "row1", 10);

        // Names that are not present, such as foobar, are ignored, and the matching rows are still
        // kept.
        assertEquals(expectedCategoryDataset, ChartUtils.reduceDataset(categoryDatasetToBeReduced, EasyList.<String>build("row1", "foobar")));
    }

    /**
     * Adds daysNext + 1 values of 1.0, one per consecutive Day starting at base's day; for
     * example, daysNext 10 gives 11 columns. This must stay in step with generateDataMap so that
     * expected and actual datasets compare equal.
     */
    protected CategoryDataset populateDataset(final DefaultCategoryDataset dataset, final Calendar base, final String seriesName, final int daysNext)
    {
        // The default time zone is used here and in generateDataMap, so both helpers derive the
        // same Day from base.
        RegularTimePeriod regularTimePeriod = RegularTimePeriod.createInstance(Day.class, base.getTime(), TimeZone.getDefault());

        dataset.addValue(new Double(1), seriesName, regularTimePeriod);

        for (int i = 0; i < daysNext; i++)
        {
            regularTimePeriod = regularTimePeriod.next();
            dataset.addValue(new Double(1), seriesName, regularTimePeriod);
        }

        return dataset;
    }

    /**
     * Builds the same days and values as populateDataset, but as a map for
     * ChartUtils.getCategoryDataset.
     */
    protected Map generateDataMap(final Calendar base, final int daysNext)
    {
        // LinkedHashMap keeps insertion order, so the days come out chronologically, matching the
        // column order populateDataset produces.
        final Map data = new LinkedHashMap();
        RegularTimePeriod regularTimePeriod = RegularTimePeriod.createInstance(Day.class, base.getTime(), TimeZone.getDefault());

        data.put(regularTimePeriod, new Double(1));

        for (int i = 0; i < daysNext; i++)
        {
            regularTimePeriod = regularTimePeriod.next();
            data.put(regularTimePeriod, new Double(1));
        }

        return data;
    }
}
