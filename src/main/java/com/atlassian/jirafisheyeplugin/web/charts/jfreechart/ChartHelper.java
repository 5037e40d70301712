package com.atlassian.jirafisheyeplugin.web.charts.jfreechart;

import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;

/**
 * A chart, and once generated, its image file in the temporary folder and the HTML image map of
 * its parts.
 */
public class ChartHelper
{
    private final JFreeChart chart;
    private String location;
    private String imageMapName;
    private String imageMap;

    public ChartHelper(JFreeChart chart)
    {
        this.chart = chart;
    }

    public JFreeChart getChart()
    {
        return chart;
    }

    /**
     * Writes the chart as a PNG image of the given size, and builds its image map.
     */
    public void generate(int width, int height) throws IOException
    {
        final ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
        final File file = File.createTempFile("jfp-chart-", ".png");
        ChartUtilities.saveChartAsPNG(file, chart, width, height, info);
        location = file.getName();
        imageMapName = "chart-" + location.substring(0, location.length() - ".png".length());
        imageMap = ChartUtilities.getImageMap(imageMapName, info);
    }

    /** @return the image's file name in the temporary folder, once generated */
    public String getLocation()
    {
        return location;
    }

    public String getImageMapName()
    {
        return imageMapName;
    }

    public String getImageMap()
    {
        return imageMap;
    }
}
