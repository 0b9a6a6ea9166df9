package com.zenrivio.floatingwindow;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis from one angle to another during a part of the
 * animation's time (start and end as fractions of it). While the view shows its back (beyond 90
 * degrees) it is transparent, so two views flipping in turn look like one card.
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float startFraction;
    private final float endFraction;
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public FlipAnimation(float fromDegrees, float toDegrees, float startFraction, float endFraction) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.startFraction = startFraction;
        this.endFraction = endFraction;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float part = (interpolatedTime - startFraction) / (endFraction - startFraction);
        part = Math.max(0f, Math.min(1f, part));
        float degrees = fromDegrees + (toDegrees - fromDegrees) * part;
        t.setAlpha(Math.abs(degrees) > 90f ? 0f : 1f);
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
