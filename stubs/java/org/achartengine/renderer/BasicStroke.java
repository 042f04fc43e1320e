// Stand-in for AChartEngine's org.achartengine.renderer.BasicStroke (no registry serves the
// library's customised fork): cap, join, miter and dash pattern of a series line.
package org.achartengine.renderer;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class BasicStroke {
    public static final BasicStroke SOLID = new BasicStroke(Paint.Cap.BUTT, Paint.Join.MITER, 4, null, 0);
    public static final BasicStroke DASHED = new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 10, new float[] {10, 10}, 1);
    public static final BasicStroke DOTTED = new BasicStroke(Paint.Cap.ROUND, Paint.Join.BEVEL, 5, new float[] {2, 10}, 1);

    private final Paint.Cap cap;
    private final Paint.Join join;
    private final float miter;
    private final float[] intervals;
    private final float phase;

    public BasicStroke(Paint.Cap cap, Paint.Join join, float miter, float[] intervals, float phase) {
        this.cap = cap;
        this.join = join;
        this.miter = miter;
        this.intervals = intervals;
        this.phase = phase;
    }

    /** Used by the stand-in's own drawing: puts this stroke on a paint. */
    public void applyTo(Paint paint) {
        paint.setStrokeCap(cap);
        paint.setStrokeJoin(join);
        paint.setStrokeMiter(miter);
        paint.setPathEffect(intervals == null ? null : new DashPathEffect(intervals, phase));
    }
}
