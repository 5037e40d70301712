package com.atlassian.jirafisheyeplugin.web.charts;

import java.io.IOException;
import java.util.Map;

import org.jfree.chart.urls.PieURLGenerator;

/**
 * Draws the charts of a project's Source tab into image files in the temporary folder, where the
 * host serves them from by name.
 */
public interface FishEyeChartManager
{
    /**
     * Draws a pie of the counts, largest first, its smallest sections merged into one.
     *
     * @param urlGenerator links each section
     * @param minItems how many sections are kept however small
     * @return the parameters the views show the chart with: chartName (the image's file name),
     *         chartName + "ImageMap" and chartName + "ImageMapName"
     */
    Map<String, Object> generatePieChart(Map<String, Integer> counts, String chartName, PieURLGenerator urlGenerator, int minItems);

    /**
     * Draws bars of counts by day, one series for each map of counts.
     *
     * @param countsByDay for each series, its counts by day (yyyy-MM-dd)
     * @return the parameters the views show the chart with, as for a pie
     */
    Map<String, Object> generateHistoryChart(Map<String, Integer>[] countsByDay, String[] seriesNames, String chartName) throws IOException;
}
