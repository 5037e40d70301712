package com.atlassian.jirafisheyeplugin.web.charts.jfreechart;

import junit.framework.TestCase;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

/**
 * Tests for DatasetUtils: merging small pie sections into a single named section and sorting pie
 * sections by value.
 */
public class TestDatasetUtils extends TestCase
{
    public void testCreateConsolidatedUnsortedPieDatasetWithMoreSectionsThanMinItems()
    {
        final DefaultPieDataset pieDatasetToBeConsolidated = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeConsolidated.setValue("1", 0.5);
        pieDatasetToBeConsolidated.setValue("2", 0.4);
        pieDatasetToBeConsolidated.setValue("3", 0.05);
        pieDatasetToBeConsolidated.setValue("4", 0.05);

        expectedPieDataset.setValue("1", 0.5);
        expectedPieDataset.setValue("2", 0.4);
        expectedPieDataset.setValue("others", 0.1);

        // With the sort flag off, a 0.1 minimum and 2 minimum items, sections 3 and 4 (0.05 each)
        // are merged into "others" = 0.05 + 0.05 = 0.1.
        final PieDataset actualPieDataset = DatasetUtils.createConsolidatedSortedPieDataset(pieDatasetToBeConsolidated, "others", false, 0.1, 2);

        // If the test fails, the message lists both datasets in key order, so an ordering mismatch
        // is visible.
        assertEquals("expected: " + pieDataSetToString(expectedPieDataset) + ", actual:" + pieDataSetToString(actualPieDataset), expectedPieDataset, actualPieDataset);
    }

    public void testCreateConsolidatedUnsortedPieDatasetWithFewerSectionsThanMinItems()
    {
        final DefaultPieDataset pieDatasetToBeConsolidated = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeConsolidated.setValue("1", 0.5);
        pieDatasetToBeConsolidated.setValue("2", 0.4);
        pieDatasetToBeConsolidated.setValue("3", 0.05);
        pieDatasetToBeConsolidated.setValue("4", 0.05);

        expectedPieDataset.setValue("1", 0.5);
        expectedPieDataset.setValue("2", 0.4);
        expectedPieDataset.setValue("3", 0.05);
        expectedPieDataset.setValue("4", 0.05);

        // A minimum of 4 items with only 4 sections keeps every section, even those below 0.1, and
        // adds no "others" key.
        final PieDataset actualPieDataset = DatasetUtils.createConsolidatedSortedPieDataset(pieDatasetToBeConsolidated, "others", false, 0.1, 4);

        assertEquals("expected: " + pieDataSetToString(expectedPieDataset) + ", actual:" + pieDataSetToString(actualPieDataset), expectedPieDataset, actualPieDataset);
    }

    public void testCreateConsolidatedSortedPieDataset()
    {
        final DefaultPieDataset pieDatasetToBeConsolidated = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeConsolidated.setValue("4", 0.05);
        pieDatasetToBeConsolidated.setValue("3", 0.05);
        pieDatasetToBeConsolidated.setValue("2", 0.4);
        pieDatasetToBeConsolidated.setValue("1", 0.5);

        expectedPieDataset.setValue("1", 0.5);
        expectedPieDataset.setValue("2", 0.4);
        expectedPieDataset.setValue("others", 0.1);

        // The input is inserted smallest first; with sorting on, the result runs 1 (0.5), 2 (0.4),
        // then "others" (0.1).
        final PieDataset actualPieDataset = DatasetUtils.createConsolidatedSortedPieDataset(pieDatasetToBeConsolidated, "others", true, 0.1, 2);

        assertEquals("expected: " + pieDataSetToString(expectedPieDataset) + ", actual:" + pieDataSetToString(actualPieDataset), expectedPieDataset, actualPieDataset);
    }

    public void testCreateConsolidatedUnsortedPieDatasetWithMinimumPercentageLargerThanTheWorld()
    {
        final DefaultPieDataset pieDatasetToBeConsolidated = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeConsolidated.setValue("1", 0.25);
        pieDatasetToBeConsolidated.setValue("2", 0.25);
        pieDatasetToBeConsolidated.setValue("3", 0.25);
        pieDatasetToBeConsolidated.setValue("4", 0.25);


        expectedPieDataset.setValue("1", 0.25);
        expectedPieDataset.setValue("2", 0.25);
        expectedPieDataset.setValue("3", 0.25);
        expectedPieDataset.setValue("4", 0.25);

        // Every section is 0.25, above the 0.2 minimum, so nothing is merged.
        final PieDataset actualPieDataset = DatasetUtils.createConsolidatedSortedPieDataset(pieDatasetToBeConsolidated, "others", false, 0.2, 2);

        assertEquals("expected: " + pieDataSetToString(expectedPieDataset) + ", actual:" + pieDataSetToString(actualPieDataset), expectedPieDataset, actualPieDataset);
    }

    public void testCreateSortedPieDataset()
    {
        final DefaultPieDataset pieDatasetToBeSorted = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeSorted.setValue("3", 1);
        pieDatasetToBeSorted.setValue("2", 2);
        pieDatasetToBeSorted.setValue("1", 3);

        expectedPieDataset.setValue("1", 3);
        expectedPieDataset.setValue("2", 2);
        expectedPieDataset.setValue("3", 1);

        // The expected dataset is built in descending value order, so the comparison also covers
        // the sort.
        assertEquals(expectedPieDataset, DatasetUtils.createSortedPieDataset(pieDatasetToBeSorted));
    }

    public void testConsolidatedPieWithZeroSizedOtherSegment()
    {
        final DefaultPieDataset pieDatasetToBeConsolidated = new DefaultPieDataset();
        final DefaultPieDataset expectedPieDataset = new DefaultPieDataset();

        pieDatasetToBeConsolidated.setValue("1", 0.25);
        pieDatasetToBeConsolidated.setValue("2", 0.3);
        pieDatasetToBeConsolidated.setValue("3", 0.2);
        pieDatasetToBeConsolidated.setValue("4", 0.0);

        expectedPieDataset.setValue("2", 0.3);
        expectedPieDataset.setValue("1", 0.25);
        expectedPieDataset.setValue("3", 0.2);

        // Sorted order is 2 (0.3), 1 (0.25), 3 (0.2). Section 4 holds 0.0, so the merged segment
        // would also be 0.0, and the expected result has no "others" key at all.
        final PieDataset actualPieDataset = DatasetUtils.createConsolidatedSortedPieDataset(pieDatasetToBeConsolidated, "others", true, 0.20, 3);

        assertEquals("expected: " + pieDataSetToString(expectedPieDataset) + ", actual:" + pieDataSetToString(actualPieDataset), expectedPieDataset, actualPieDataset);
    }

    /**
     * Renders a dataset as [key=value, ...] in iteration order; keys are cast to String, so
     * non-String keys would throw ClassCastException.
     */
    private String pieDataSetToString(PieDataset d)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String sep = "";
        for (Object o : d.getKeys())
        {
            String k = (String)o;
            sb.append(sep).append(k).append("=").append(d.getValue(k));
            sep = ", ";
        }
        sb.append("]");

        return sb.toString();
    }
}
