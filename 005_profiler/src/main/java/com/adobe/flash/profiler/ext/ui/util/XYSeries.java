/*
 * Holds one line-chart series and turns its points into line segments for drawing. The constructor
 * parses x and y values and stores the y peak. getShape maps the points to screen positions, and
 * the colour is kept with the series.
 */
package com.adobe.flash.profiler.ext.ui.util;

import java.awt.geom.Line2D;

import org.eclipse.swt.graphics.Color;

public class XYSeries {
	private int[] seriesXData = null;
	private long[] seriesYData = null;
	private Color seriesColor = null;
	private float ymax = 0;

	public XYSeries(Object[] data) {
        // Parse xy values
        int dataLength = 0;
        Object objX = null;
        Object objY = null;
        
        int count = 0;
        // The input alternates x, y, x, y; an odd trailing element is dropped by the integer
        // division.
        dataLength = data.length/2;
    	seriesXData = new int[dataLength];
       	seriesYData = new long[dataLength];

        for (int i = 0; i < dataLength; i++) {
            objX = data[count];
            count++;
            objY = data[count];
            // Each value is parsed from its toString form, so a non-numeric entry throws
            // NumberFormatException.
            seriesXData[i] = Integer.parseInt(objX.toString());
            seriesYData[i] = Long.parseLong(objY.toString());
            count++;
        }
        
        // Calc y max
        ymax = GraphHelper.findMaximumSingleY(seriesYData);
	}

	public Line2D.Float[] getShape(float xFactor, float yFactor,
			int topXAxisMargin, int leftYAxisMargin, int bottomXAxisMargin, int height) {
		// Consecutive points are joined, so n points give n - 1 segments.
		int linesCount = seriesXData.length -1;
		Line2D.Float[] seriesLines = new Line2D.Float[linesCount];
		
		for (int i = 0; i < linesCount; i++) {
			// x is shifted so that x = 1 lands on the left margin; e.g. margin 10, xFactor 2 and x
			// 3 give 14. y is flipped, so larger values are drawn higher.
			seriesLines[i] = new Line2D.Float(
					leftYAxisMargin - xFactor + seriesXData[i] * xFactor,  // x1
					topXAxisMargin + height - seriesYData[i] * yFactor,  	//y1
					leftYAxisMargin - xFactor + seriesXData[i + 1] * xFactor,  //x2
					topXAxisMargin + height - seriesYData[i + 1] * yFactor);  //y2
		}
		
		return seriesLines;
	}

	public float getSeriesYMax() {
		return ymax;
	}

	public void setColor(Color color) {
		this.seriesColor = color;
		
	}
	
	public Color getColor() {
		return seriesColor;
	}
}
