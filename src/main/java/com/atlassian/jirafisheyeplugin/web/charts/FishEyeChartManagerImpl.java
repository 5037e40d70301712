/*
 * Draws the Source tab charts. The pie takes the counts, sorted largest first with small shares
 * merged into Other; the history chart takes one map of daily counts per series. Both then pass
 * through generate, which writes the image and gathers the three parameters the views need. The
 * pie rethrows a write failure as unchecked, while the history chart lets IOException propagate,
 * as the interface declares.
 */
package com.atlassian.jirafisheyeplugin.web.charts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jirafisheyeplugin.web.charts.jfreechart.ChartHelper;
import com.atlassian.jirafisheyeplugin.web.charts.jfreechart.ChartUtils;
import com.atlassian.jirafisheyeplugin.web.charts.jfreechart.DatasetUtils;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.data.general.DefaultPieDataset;

public class FishEyeChartManagerImpl implements FishEyeChartManager
{
    static final int PIE_WIDTH = 320;
    static final int PIE_HEIGHT = 240;
    static final int HISTORY_WIDTH = 640;
    static final int HISTORY_HEIGHT = 240;
    /** Sections under this share of the whole are merged into "Other". */
    static final double MIN_SHARE = 0.05;
    static final String OTHER = "Other";

    public Map<String, Object> generatePieChart(Map<String, Integer> counts, String chartName, PieURLGenerator urlGenerator, int minItems)
    {
        final DefaultPieDataset dataset = new DefaultPieDataset();
        for (Map.Entry<String, Integer> count : counts.entrySet())
        {
            dataset.setValue(count.getKey(), count.getValue());
        }
        // Example with minItems 1: a=50, b=45, c=3, d=2 (total 100) keeps a as the first section
        // and b at 45%, then merges c and d into Other = 5.
        final JFreeChart chart = ChartFactory.createPieChart(null,
                DatasetUtils.createConsolidatedSortedPieDataset(dataset, OTHER, true, MIN_SHARE, minItems), false, false, false);
        ((PiePlot) chart.getPlot()).setURLGenerator(urlGenerator);
        try
        {
            return generate(new ChartHelper(chart), chartName, PIE_WIDTH, PIE_HEIGHT);
        }
        catch (IOException e)
        {
            // generatePieChart declares no checked exception, so the failure is wrapped with the
            // chart name.
            throw new UncheckedIOException("Cannot write the chart " + chartName, e);
        }
    }

    public Map<String, Object> generateHistoryChart(Map<String, Integer>[] countsByDay, String[] seriesNames, String chartName) throws IOException
    {
        // The arrays must be of equal length, or getCategoryDataset throws
        // IllegalArgumentException; no title or axis labels are set.
        return generate(ChartUtils.generateBarChart(ChartUtils.getCategoryDataset(countsByDay, seriesNames), null, null, null), chartName,
                HISTORY_WIDTH, HISTORY_HEIGHT);
    }

    /**
     * For chartName "commits" the keys are commits (the temporary file's name, not a path),
     * commitsImageMap and commitsImageMapName.
     */
    private static Map<String, Object> generate(ChartHelper chart, String chartName, int width, int height) throws IOException
    {
        // This must run first, because the getters read below return null until the image is
        // written.
        chart.generate(width, height);
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put(chartName, chart.getLocation());
        params.put(chartName + "ImageMap", chart.getImageMap());
        params.put(chartName + "ImageMapName", chart.getImageMapName());
        return params;
    }
}
