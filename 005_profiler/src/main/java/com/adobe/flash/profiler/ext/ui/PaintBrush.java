/*
 * Paints a two-series line chart onto an SWT canvas: a plot rectangle inside fixed margins, grid
 * lines, axis and legend labels, and the memory series. setData turns the sample lists into two
 * XYSeries (peak, current), builds the legend and scale labels, and raises the y range to fit the
 * peak. setGenerateGraphFlag(true) then lets the next paint draw the series. paintComponent
 * recomputes pixel scale factors from the canvas size on every paint, and the draw helpers depend
 * on those fields plus backgroundColor, which it sets first. Calling paint helpers outside
 * paintComponent would leave those values stale.
 */
package com.adobe.flash.profiler.ext.ui;

import com.adobe.flash.profiler.ext.ui.util.GraphHelper;
import com.adobe.flash.profiler.ext.ui.util.Labels;
import com.adobe.flash.profiler.ext.ui.util.XYSeries;

import java.awt.geom.Line2D;
import java.util.ArrayList;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

public class PaintBrush implements PaintListener {

	private int noOfMinorTicks, noOfMajorTicks, noOfPeriods;

	/**
	 * Plot-area margins in pixels; everything is positioned relative to these and to width and
	 * height.
	 */
	private int
		leftYAxisMargin = 75,
		rightYAxisMargin = 25,
		topXAxisMargin = 30,
		bottomXAxisMargin = 30,
		width,
		height;

	private float
		xFactor,
		yFactor,
		graphXMin,
		graphXMax,
		graphYMin,
		graphYMax,
		yStep;

	private boolean boolGenerateGraph;

	private java.lang.String
		xAxisLabel,
		yAxisLabel;

	private java.util.ArrayList<XYSeries>
		seriesDataVector         = null;

	/**
	 * Static, so every new PaintBrush replaces both entries for all instances; index 0 colors the
	 * peak series and 1 the current series.
	 */
	private static org.eclipse.swt.graphics.Color[]
		graphColors              = new Color[2];

	private Display               display;
	private Canvas                canvas;

	private String
		maxStr         = Labels.get("peak.memory.label"),
		currentStr     = Labels.get("current.memory.label"),
		maxLabel       = ""; //$NON-NLS-1$



	private Color backgroundColor;
	private Color labelForeGroundColor;

	/**
	 * PaintBrush constructor.
	 */
	public PaintBrush(Display display,
			Canvas canvas,
			Color labelForeGroundColor) {
		super();
		this.display = display;
		this.canvas  = canvas;
		this.labelForeGroundColor = labelForeGroundColor;

		graphColors[0]      = new Color(display, 255, 0, 0);
		graphColors[1]      = new Color(display, 0 , 0, 255);

		graphXMin = (float)0;
		graphXMax = (float)10;
		graphYMin = (float)0;
		graphYMax = (float)10;
		// setNoOfPeriods also replaces graphXMin and graphXMax, so the x range becomes 1 to 21
		// here.
		setNoOfPeriods(21);
		setMinorTicks(5);
		setMajorTicks(10);

		// Matches what setData shows for the default 20 MiB scale, 20971520 / 1024 = 20480.
		maxLabel = "20480 "+Labels.get("memory.unit.label"); //$NON-NLS-1$ //$NON-NLS-2$

	}

/**
 * Draw the graph view
 *
 * @param:  Event e
 */
public
void paintControl(PaintEvent e)
{
	paintComponent(e.gc);
}


/**
 * Draw the component.
 *
 * @param:  org.eclipse.swt.graphics.GC graphArea
 */
public
void paintComponent (GC graphArea)
{

	// For a 500x300 canvas the plot is 400 wide (500 - 75 - 25) and 240 high (300 - 30 - 30).
	width = canvas.getBounds().width - (leftYAxisMargin + rightYAxisMargin);
	height = canvas.getBounds().height - (topXAxisMargin + bottomXAxisMargin);

	// With 100 periods the x range is 1 to 100, so a 400-pixel plot gives about 4.04 pixels per
	// period.
	xFactor = width/(graphXMax - graphXMin);
	yFactor = height/(graphYMax - graphYMin);

	// A zero range divides to infinity, for example one period where graphXMin equals graphXMax; a
	// factor of 1 keeps coordinates finite.
	if (xFactor == Float.POSITIVE_INFINITY || xFactor == Float.NEGATIVE_INFINITY)
		xFactor = 1.0f;

	if (yFactor == Float.POSITIVE_INFINITY || yFactor == Float.NEGATIVE_INFINITY)
		yFactor = 1.0f;

	// Recomputed on every paint from the y range, so any value given through setMajorTicks is
	// replaced before the grid is drawn.
	noOfMajorTicks = GraphHelper.getOrderOfScale(graphYMin,graphYMax);

	Rectangle rect = new Rectangle (leftYAxisMargin,topXAxisMargin,width,height);

	// The GC's original background is kept before the plot is filled, so the label helpers can
	// draw text on the surrounding area's color.
	backgroundColor = graphArea.getBackground();
	Color color =  new Color(display, 255, 255, 255);
	graphArea.setBackground(color);
	graphArea.fillRectangle(rect);

	graphArea.drawRectangle(rect);

	Color color2 = new Color(display,70,130,180);
	graphArea.setForeground(color2);

	// A second, thicker border 4 pixels outside the plot rectangle on every side.
	rect = new Rectangle (leftYAxisMargin - 4 ,
			topXAxisMargin - 4,
			width + 8,
			height + 8);

	int lineWidth = graphArea.getLineWidth();
	graphArea.setLineWidth(lineWidth + 2);
	graphArea.drawRectangle(rect);
	graphArea.setLineWidth(lineWidth);
	drawXGridLines(graphArea);
	drawYGridLines(graphArea);
	drawXAxisLabels(graphArea);
	drawYAxisLabels(graphArea);
	drawDataLabels(graphArea);
	// The series are drawn last so they sit over the grid; until setGenerateGraphFlag(true), only
	// the frame and labels appear.
	if (boolGenerateGraph)
		drawSeries(graphArea);
	color.dispose();
	color2.dispose();
}

 /**
 * Draws the maximum mem, current mem,legend and unit labels
 *
 * @param: org.eclipse.swt.graphics.GC graphArea
 */
private final
 void drawDataLabels(GC graphArea){

	graphArea.setBackground(backgroundColor);
	int lineWidth = graphArea.getLineWidth();
	Point maxPt = graphArea.textExtent(maxStr);
	Point curPt = graphArea.textExtent(currentStr);

	graphArea.setForeground(labelForeGroundColor);
	// The peak text ends at width/2, and the current text starts one text-width past width/2; both
	// use y = topXAxisMargin/3 = 10.
	graphArea.drawString(maxStr,-maxPt.x+width/2,topXAxisMargin/3);

	// Top-of-scale value, placed at x 15 and y 24 in the left margin, above the y axis.
	graphArea.drawString(this.maxLabel,leftYAxisMargin/5,topXAxisMargin*4/5);

	graphArea.setForeground(graphColors[0]);
	graphArea.setLineWidth(lineWidth + 4);
	// Legend swatch from 30 to 5 pixels left of the peak text, vertically centred on the peak text
	// height.
	graphArea.drawLine(-maxPt.x-30+width/2,topXAxisMargin/3+maxPt.y/2,
					-maxPt.x-5+width/2,topXAxisMargin/3+maxPt.y/2);

	graphArea.setForeground(labelForeGroundColor);
	graphArea.drawString(currentStr,curPt.x+width/2,topXAxisMargin/3);

	graphArea.setForeground(graphColors[1]);
	// Line widths +4 for peak and +2 for current match the widths drawSeries uses for the two
	// series.
	graphArea.setLineWidth(lineWidth + 2);
	graphArea.drawLine(curPt.x-30+width/2,topXAxisMargin/3+maxPt.y/2,
					curPt.x-5+width/2,topXAxisMargin/3+maxPt.y/2);
	graphArea.setLineWidth(lineWidth);

	return;
}

/**
 *  Draws the grid lines for x axis
 *
 *  @param: org.eclipse.swt.graphics.GC graphArea
 */
private
void drawXGridLines (GC graphArea){

	Line2D.Float xLine;
	// period runs from graphXMin, so with graphXMin 1 the lines fall at periods 5, 10 and so on up
	// to 95 for 100 periods.
	int period = (int)graphXMin;
	xLine = null;
	Color color = new Color(display,176,196,222);
	graphArea.setForeground(color);
	for (int i = 1 ; i < noOfPeriods; i++){
		if ((i % 5 == 0)){
			xLine = new Line2D.Float (
					period * xFactor + leftYAxisMargin,
					topXAxisMargin,
					period * xFactor + leftYAxisMargin,
					height + topXAxisMargin);

					graphArea.drawLine(
							(int)xLine.getP1().getX(),
							(int)xLine.getP1().getY(),
							(int)xLine.getP2().getX(),
							(int)xLine.getP2().getY());
		}
		period++;
	}
	color.dispose();
	return;
}

/**
 * Draws the grid lines for Y axis
 *
 * @param: org.eclipse.swt.graphics.GC graphArea
 */
private
 void drawYGridLines(GC graphArea){

	Line2D.Float yLine;
	float tmp = graphYMin;

	// For example, a range of 10 with 10 major and 5 minor ticks gives totalTicks 5 and yStep 2,
	// so lines sit at values 0 and 10.
	int totalTicks = (int) ((graphYMax - graphYMin) / noOfMajorTicks * noOfMinorTicks);
	yStep = (float) noOfMajorTicks / (float) noOfMinorTicks;
	yLine = null;
	int lineWidth = graphArea.getLineWidth();

	for (int i  = 0; i <= totalTicks; i++) {
		yLine = new Line2D.Float (
				leftYAxisMargin,
				tmp * yFactor + topXAxisMargin,
				width + leftYAxisMargin,
				tmp * yFactor + topXAxisMargin);
		Color color;
		if (i % noOfMinorTicks == 0){
			graphArea.setLineWidth(lineWidth + 2);
			color = new Color(display,70,130,180);
			graphArea.setForeground(color);
		}
		else{
			color = new Color(display,176,196,222);
			graphArea.setForeground(color);
		}

		// Only i 0 and multiples of noOfMinorTicks draw a line; the other steps just advance tmp.
		// The first line reaches 10 pixels into the left margin.
		if (i==0)
			graphArea.drawLine((int)yLine.getP1().getX()-10,
					(int)yLine.getP1().getY(),
					(int)yLine.getP2().getX(),
					(int)yLine.getP2().getY());
		else if(i % noOfMinorTicks == 0)
			graphArea.drawLine(
					(int)yLine.getP1().getX(),
					(int)yLine.getP1().getY(),
					(int)yLine.getP2().getX(),
					(int)yLine.getP2().getY());
		// y pixels grow from the top margin as the value grows.
		tmp += yStep;
		color.dispose();
	}
	graphArea.setLineWidth(lineWidth);
}

/**
 * @param: org.eclipse.swt.graphics.GC graphArea
 */
private
void drawSeries(GC graphArea) {

	int linesCount = 0;
	XYSeries xyseries = null;
	Line2D.Float[] seriesLines = (Line2D.Float[]) null;
	int lineWidth = graphArea.getLineWidth();

	for (int iSeries = 0; iSeries < seriesDataVector.size(); iSeries++){

		// Get the data for this series and find the total
		// number of lines between data points.

		xyseries = seriesDataVector.get(iSeries);
		// getShape maps data points to pixel line segments using the current scale factors and the
		// plot's top edge and height.
		seriesLines = xyseries.getShape (xFactor,yFactor,
				topXAxisMargin,leftYAxisMargin,
				topXAxisMargin,height);
		linesCount = seriesLines.length;

		// Set the properties of this series.
		if (iSeries == 1) {
			// Series 1 (current) is drawn thinner than series 0 (peak), so the peak line stays
			// visible when both overlap.
			graphArea.setLineWidth(lineWidth + 2);
		}
		else {
			graphArea.setLineWidth(lineWidth + 4);
		}

		graphArea.setForeground(xyseries.getColor());

		// Draw the series line by line.
		for (int j = 0; j < linesCount; j++){

			// Null segments are skipped, leaving a gap in the line.
			if (seriesLines[j] == null) continue;

			graphArea.drawLine(
					(int)seriesLines[j].getP1().getX(),
					(int)seriesLines[j].getP1().getY(),
					(int)seriesLines[j].getP2().getX(),
					(int)seriesLines[j].getP2().getY());
		}
		graphArea.setLineWidth(lineWidth);
	}
	return;
}

private int offset = 0;
private Image ylabelImage;
private Image stringImage;
/**
 * Initializes the graph
 *
 * @param: ArrayList<Long> mxMemoryList
 * @param: ArrayList<Long> curMemoryList
 * @param: long maxMemory
 * @param: long currentMemory
 * @param: int offset
 */
public void setData(ArrayList<Long> mxMemoryList,
		            ArrayList<Long> curMemoryList,
		            long maxMemory,
		            long currentMemory,
		            int offset)
{
	XYSeries xyseries = null;
	int seriesDataCount = 0;
	int count = 0;
	Object[] xyData =(Object[]) null;
	this.offset = offset;

	// Bytes become kilobytes by integer division before the Float wrap, so 5,000,000 bytes shows
	// as 4882.
	maxStr     = Labels.get("peak.memory.label")+(new Float (maxMemory/1024)).longValue()+" "+Labels.get("memory.unit.label"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	currentStr = Labels.get("current.memory.label")+(new Float (currentMemory/1024)).longValue()+" "+Labels.get("memory.unit.label"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	seriesDataVector = new ArrayList<XYSeries>();
	seriesDataCount = mxMemoryList.size();

	// With no samples the series list stays empty, so drawSeries draws nothing but the labels
	// still update.
	if (seriesDataCount == 0) return;

	count = 0;
	xyData = new Object[2 * seriesDataCount];
	for (int k = 0 ; k < seriesDataCount ; k++) {
		// Data is passed as alternating x, y pairs, where x is the 1-based sample position as
		// text: "1", value, "2", value, and so on.
		xyData[count] = Integer.toString(k+1);
		count++;
		xyData[count] = mxMemoryList.get(k);
		count++;
	}

	xyseries = new XYSeries(xyData);
	xyseries.setColor(PaintBrush.getGraphColor(0));

	// The y scale never drops below 20 MiB (20971520 bytes) and grows only to the peak series
	// maximum. The current series is not checked because the controller keeps each peak at or
	// above current.
	graphYMax = 1024.00f * 1024.00f * 20.00f;
	if (xyseries.getSeriesYMax() > graphYMax) {
		graphYMax = xyseries.getSeriesYMax();
	}

	// At the 20 MiB floor this label reads 20480 in kilobytes.
	long maxForDisplay = (new Float (graphYMax/1024.00f)).longValue(); // in KB
	maxLabel   = maxForDisplay+" "+Labels.get("memory.unit.label"); //$NON-NLS-1$ //$NON-NLS-2$

	seriesDataVector.add (xyseries);

	seriesDataCount = curMemoryList.size();

	count = 0;
	xyData = new Object[2 * seriesDataCount];
	for (int k = 0 ; k < seriesDataCount ; k++) {
		xyData[count] = Integer.toString(k+1);
		count++;
		// Current values are passed as strings, whereas the peak series above passes Long objects.
		xyData[count] = curMemoryList.get(k).toString() ;
		count++;
	}

	xyseries = new XYSeries(xyData);
	xyseries.setColor(PaintBrush.getGraphColor(1));
	seriesDataVector.add (xyseries);
}

/**
 * Tell the graph to include the series data.
 *
 * @param: boolean boolGenerateGraph
 */
public
void setGenerateGraphFlag (boolean boolGenerateGraph) {

	this.boolGenerateGraph = boolGenerateGraph;
	return;
}

/**
 * Set the graph labels.
 *
 * @param: String xAxisLabel
 * @param: String yAxisLabel
 */
public
void setLabels (String xAxisLabel,
		String yAxisLabel) {

	this.xAxisLabel = xAxisLabel;
	this.yAxisLabel = yAxisLabel;

	return;
}

/**
 * Set the no. of minor ticks.
 *
 * @param: int noOfTicks
 */
public
 void setMinorTicks (int noOfTicks) {

	this.noOfMinorTicks = noOfTicks;
	return;
}

/**
 * Set the no. of major ticks
 *
 * @param: int noOfTicks
 */
public
void setMajorTicks (int noOfTicks) {

	this.noOfMajorTicks = noOfTicks;
	return;
}

/**
 * Sets the no of periods(x-axis points) present in the graph.
 *
 * @param: int periods
 */
public
 void setNoOfPeriods (int periods) {

	this.noOfPeriods = periods;
	// x runs from 1 to the period count, so periods 100 give a range of 99 for the x scale factor.
	graphXMin = (float) (1);
	graphXMax = (float) periods;

	return;
}

/**
 *  Clear the graph
 */
public final
void clearGraph() {

	// Set the default labels.
	graphXMin = (float)0;
	graphXMax = (float)10;
	graphYMin = (float)0;
	graphYMax = (float)10;
	// This replaces graphXMin 0 and graphXMax 10 with 1 and 20 straight after they were set.
	setNoOfPeriods(20);
	setMinorTicks (5);
	setMajorTicks (10);
	// The next paint shows an empty frame until the flag is set again.
	boolGenerateGraph = false;
}

/**
 * Returns the color for the graph using the index.
 *
 * @param: int index
 */
public
static Color getGraphColor(int index) {

	// Index must be 0 or 1, the only entries the constructor fills.
	return PaintBrush.graphColors[index];
}

/**
 * Draws labels for x axis
 *
 * @param: org.eclipse.swt.graphics.GC graphArea
 */
private final
 void drawXAxisLabels(GC graphArea){

	graphArea.setBackground(backgroundColor);
	graphArea.setForeground(labelForeGroundColor);
	graphArea.drawString(xAxisLabel,width/2,height+topXAxisMargin+bottomXAxisMargin/3);
	// first and last period numbers, shifted by the scroll offset
	graphArea.drawString(offset+"",leftYAxisMargin-6,height+topXAxisMargin+bottomXAxisMargin/3); //$NON-NLS-1$
	// With offset 3 and 100 periods, the axis ends read 3 and 103.
	graphArea.drawString((noOfPeriods+offset)+"",leftYAxisMargin+width-6,height+topXAxisMargin+bottomXAxisMargin/3); //$NON-NLS-1$

	return;
}

/**
 * Draws the labels for the y axis
 *
 * @param: org.eclipse.swt.graphics.GC graphArea
 */
private final
 void drawYAxisLabels(GC graphArea){

	//Configure a temp label
	Point pt = graphArea.textExtent(yAxisLabel);

	// Sized by the text extent on the first call only, so a later, longer label would be clipped
	// to that size.
	if (stringImage == null)
		stringImage = new Image(display,pt.x,pt.y);

	GC imageArea = new GC (stringImage);

	imageArea.setBackground(backgroundColor);
	imageArea.setForeground(labelForeGroundColor);

	imageArea.drawText(yAxisLabel,0,0);
	final ImageData stringData = stringImage.getImageData ();
	// Height and width are swapped so the text can be turned upright along the y axis.
	final ImageData imageData = new ImageData (stringData.height, stringData.width, stringData.depth, stringData.palette);

	// rotate the label image by 90 degrees counter-clockwise
	for (int ix = 0; ix < stringData.width; ix++) {
		for (int iy = 0; iy < stringData.height; iy++) {
			// For a 50x12 text image, pixel (0,0) moves to (0,49), the bottom-left of the 12x50
			// result.
			int dx = iy;
			int dy = stringData.width - ix - 1;
			imageData.setPixel(dx,dy,stringData.getPixel(ix,iy));
		}
	}
	//the rotated label image is created only once
	if (ylabelImage == null)
		ylabelImage = new Image (display, imageData);
	// The rotation is recomputed on every paint, but only the first result was turned into
	// ylabelImage, which is drawn at x 20, halfway down the plot.
	graphArea.drawImage(ylabelImage,20,height/2);
	imageArea.dispose();
}


}
