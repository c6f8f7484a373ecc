// Stand-in for the circular progress widget: the progress, 0 to 1, as one solid arc.
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.graphics.*;
import android.view.View;

public class HoloCircularProgressBar extends View {
    private final Paint paint = new Paint();
    private float progress;

    public HoloCircularProgressBar(Context context) {
        super(context);
        paint.setColor(0xFF33B5E5);
    }

    public float getProgress() { return progress; }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    protected void onDraw(Canvas canvas) { canvas.drawArc(0, 0, getWidth(), getHeight(), -90, 360 * progress, true, paint); }
}
