/*
 * Provides two numeric helpers for graph drawing: one picks a power-of-ten axis step from a value
 * range, and one finds the largest y value while skipping a marker value. XYSeries uses the
 * maximum to record its series peak.
 */
package com.adobe.flash.profiler.ext.ui.util;

public class GraphHelper {
	private static float MISSING_VALUE = -99999;

	/**
     * Helper method to find the order of the numeric range 
     */
    public static final int getOrderOfScale(float min, float max) {
        // Counts how many decades the range spans, then maps that count to a step size; e.g. min 0
        // and max 250 gives delta 25, then 2.5, so order 2 and a result of 100.
        int order=0;
        float delta = (max - min);

        // A reversed range skips the scaling loops and falls back to step 10.
        if (max < min) {
            return 10;
        }
        if (delta != 0) {
            while (delta >= 10) {
                order++;
                delta = (delta / 10);
            }
            // A delta of exactly 1 steps down once to order -1, so ranges of 1 or less end up with
            // step 1.
            while (delta <= 1) {
                order--;
                delta = (delta * 10);
            }
        } 
        if (order < 0) {
            order = 1;
        } else if (order == 0 || order == 1) {
            order = 10;
        } else if (order == 2) {
            order = 100;
        } else if (order == 3) {
            order = 1000;
        } else if (order == 4) {
            order = 10000;
        } else if (order == 5) {
            order = 100000;
        } else if (order == 6) {
            order = 1000000;
        } else if (order == 7) {
            order = 10000000;
        } else if (order >= 8) {
            order = 100000000;
        }

        return order;
    }
    
    /**
     * Find maximum from the graph y points vector
     */
    public static long findMaximumSingleY(long[] seriesYData) {
    	long max = 0;
    	int length = seriesYData.length;
    	long tmp = 0;
    	// An empty array or a marker-valued first element starts the search at 0, so the result is
    	// 0 when there is no usable data.
    	max = length > 0 ? seriesYData[0] : 0;
    	if (max == MISSING_VALUE)
    		max = 0;
    	
    	for (int i = 0; i < length; i++) {
    		tmp = seriesYData[i];
    		if (tmp != MISSING_VALUE) {
	    		if (max < tmp)
		    		max = tmp;
    		}
	    }
    	return max;
	}
}
