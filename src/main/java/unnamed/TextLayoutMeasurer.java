/*
 * Measures text for layout and caches three results: BoringLayout metrics, a copy of the text
 * stripped of spans that do not affect metrics, and the desired width. Each getter computes its
 * value on first use and returns the stored value afterwards. getDesiredWidth builds on the other
 * two: it uses the boring metrics width when there is one, and otherwise measures the stripped
 * text with Layout.getDesiredWidth. It then adds 0.5 when letter spacing is present.
 */
package unnamed;

import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;

public final class TextLayoutMeasurer {
    /**
     * null is a valid cached result, so metricsComputed, not a null check, records whether
     * getMetrics has already run.
     */
    public BoringLayout.Metrics metrics;
    public boolean metricsComputed;
    public CharSequence textWithoutSpans;
    public final CharSequence text;
    public final TextPaint paint;
    public final int textDirection;
    /**
     * NaN marks the desired width as not yet computed; any other value is returned directly by
     * getDesiredWidth.
     */
    public float width;
    public float intrinsicWidth;

    public TextLayoutMeasurer(CharSequence text, TextPaint paint, int textDirection) {
        this.text = text;
        this.paint = paint;
        this.textDirection = textDirection;
        width = Float.NaN;
        intrinsicWidth = Float.NaN;
    }

    public final BoringLayout.Metrics getMetrics() {
        if (!metricsComputed) {
            TextDirectionHeuristic heuristic = TextDirections.getTextDirectionHeuristic(textDirection);
            int sdk = Build.VERSION.SDK_INT;
            CharSequence text = this.text;
            TextPaint paint = this.paint;
            // On SDK 33 and above BoringLayoutFactory33.isBoring decides. Below that, right-to-left
            // text gets null metrics without calling isBoring, and isBoring itself returns null for
            // text that is not boring.
            metrics = sdk >= 33 ? BoringLayoutFactory33.isBoring(text, paint, heuristic)
                    : !heuristic.isRtl(text, 0, text.length()) ? BoringLayout.isBoring(text, paint, null) : null;
            metricsComputed = true;
        }
        return metrics;
    }

    /**
     * Returns the text with all spans removed that do not affect metrics.
     */
    public final CharSequence getDisplayText() {
        // The result is cached in textWithoutSpans, and the original text is never modified; plain
        // text, or text without CharacterStyle spans, is cached as is.
        CharSequence cached = this.textWithoutSpans;
        if (cached == null) {
            CharSequence text = this.text;
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                if (SpannedExtensions.hasSpan(spanned, CharacterStyle.class)) {
                    int length = text.length();
                    int i = 0;
                    CharacterStyle[] spans = spanned.getSpans(0, length, CharacterStyle.class);
                    if (spans != null && spans.length != 0) {
                        int spanCount = spans.length;
                        SpannableString stripped = null;
                        for (; i < spanCount; i++) {
                            CharacterStyle style = spans[i];
                            if (!(style instanceof MetricAffectingSpan)) {
                                // The copy is made only when the first span without metric effect
                                // is found, so text whose spans all affect metrics keeps the
                                // original object.
                                if (stripped == null) {
                                    stripped = new SpannableString(text);
                                }
                                stripped.removeSpan(style);
                            }
                        }
                        if (stripped != null) {
                            text = stripped;
                        }
                    }
                }
            }
            this.textWithoutSpans = text;
            return text;
        }
        return cached;
    }

    public final float getDesiredWidth() {
        if (!Float.isNaN(width)) {
            return width;
        }
        BoringLayout.Metrics metrics = getMetrics();
        // Boring text reuses its metrics width, while null metrics become -1 so the next check
        // falls back to full measurement; for example, a measured width of 12.3 is rounded up to
        // 13.
        float desired = metrics != null ? metrics.width : -1;
        TextPaint paint = this.paint;
        if (desired < 0.0F) {
            int length = getDisplayText().length();
            desired = (float) Math.ceil(Layout.getDesiredWidth(getDisplayText(), 0, length, paint));
        }
        // A zero width, such as for empty text, gets no letter-spacing padding and is cached as 0.
        if (desired != 0.0F) {
            CharSequence text = this.text;
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                if (SpannedExtensions.hasSpan(spanned, LetterSpacingSpanPx.class)
                        || SpannedExtensions.hasSpan(spanned, LetterSpacingSpanEm.class)) {
                    // Either span adds 0.5 and skips the letter-spacing check, so the padding
                    // is applied at most once; for example 13 becomes 13.5.
                    desired += 0.5F;
                    width = desired;
                    return desired;
                }
            }
            // Without letter-spacing spans, a nonzero letter spacing on the paint adds the same
            // 0.5.
            if (paint.getLetterSpacing() != 0.0F) {
                desired += 0.5F;
            }
        }
        width = desired;
        return desired;
    }
}
