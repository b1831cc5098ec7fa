/*
 * Color helpers built on android.graphics.Color. A Builder collects stops of position and color,
 * converting each color to HSV, and build() hands both lists to RampInterpolator, which maps a
 * position to an interpolated color. Static helpers scale alpha, blend ARGB channels linearly and
 * convert packed colors to HSV.
 */
package com.opera.max.util;

import android.graphics.Color;

import java.util.ArrayList;

public class ColorUtils {
    public interface Interpolator {
        public int colorAt(float position);
    }

    public static class Builder {
        final ArrayList positions = new ArrayList();
        final ArrayList colorList = new ArrayList();

        public Builder addStop(float position, int color) {
            this.positions.add(Float.valueOf(position));
            this.colorList.add(ColorUtils.toHsv(color));
            return this;
        }

        public Interpolator build() {
            return new RampInterpolator(this.positions, this.colorList);
        }
    }

    private static class RampInterpolator implements Interpolator {
        private final ArrayList colors;
        private final float[] hsvBuffer;
        private final ArrayList stops;

        private RampInterpolator(ArrayList stops, ArrayList colors) {
            // Needs at least two stops, the first exactly 0 and the last exactly 1, and one color
            // per stop. Stops must also ascend for colorAt to find the right segment, which is not
            // checked here.
            if (stops.size() < 2 || ((Float) stops.get(0)).floatValue() != 0.0f || ((Float) stops.get(stops.size() - 1)).floatValue() != 1.0f || stops.size() != colors.size()) {
                throw new IllegalArgumentException();
            }
            this.stops = stops;
            this.colors = colors;
            this.hsvBuffer = new float[3];
        }

        @Override
        public int colorAt(float position) {
            // Finds the first stop at or above position and rescales position to 0..1 inside the
            // segment ending there. For example, stops 0, 0.5, 1 and position 0.75 pick colors 1
            // and 2 with local position 0.5. Above 1 the loop ends with i equal to the stop count,
            // and colors.get(i) throws.
            float rangeStart = 0.0f;
            int i = 1;
            while (i < this.stops.size()) {
                float rangeEnd = ((Float) this.stops.get(i)).floatValue();
                if (position <= rangeEnd) {
                    position = (position - rangeStart) / (rangeEnd - rangeStart);
                    break;
                }
                rangeStart = rangeEnd;
                i++;
            }
            float[] startColor = (float[]) this.colors.get(i - 1);
            float[] endColor = (float[]) this.colors.get(i);
            // Hue is blended linearly like saturation and value, so it passes through the numeric
            // range between the two hues rather than the shorter way round the circle. hsvBuffer
            // is reused by every call.
            for (int j = 0; j < 3; j++) {
                this.hsvBuffer[j] = ColorUtils.lerp(position, startColor[j], endColor[j]);
            }
            return Color.HSVToColor(this.hsvBuffer);
        }
    }

    public static int withAlpha(int color, float alpha) {
        if (alpha < 0.0f) {
            alpha = 0.0f;
        } else if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        // The factor is clamped to 0..1 and multiplies the color's existing alpha; for example,
        // alpha 128 with factor 0.5 becomes 64.
        return Color.argb(Math.round(((float) Color.alpha(color)) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int blendChannel(float t, int start, int stop) {
        // Truncates toward zero; for example, t=0.5 from 0 to 255 gives 127.
        return (int) (start + ((float) (stop - start)) * t);
    }

    public static int blendColors(float t, int startColor, int stopColor) {
        return Color.argb(blendChannel(t, Color.alpha(startColor), Color.alpha(stopColor)), blendChannel(t, Color.red(startColor), Color.red(stopColor)), blendChannel(t, Color.green(startColor), Color.green(stopColor)), blendChannel(t, Color.blue(startColor), Color.blue(stopColor)));
    }

    public static float lerp(float t, float start, float stop) {
        return (start * (1.0f - t)) + (stop * t);
    }

    public static float[] toHsv(int color) {
        float[] hsv = new float[3];
        // Takes red, green and blue out of the packed ARGB int; alpha is ignored.
        Color.RGBToHSV((color >> 16) & 255, (color >> 8) & 255, color & 255, hsv);
        return hsv;
    }
}
