// Stand-in for AChartEngine's org.achartengine.chart.PointStyle (no registry serves the library's
// customised fork): the marker drawn at each point of a line series.
package org.achartengine.chart;

public enum PointStyle {
    POINT, CIRCLE, SQUARE, DIAMOND, TRIANGLE
}
