/*
 * Slide object that turns an HTML fragment into plain text, lays it out to a fixed width with a
 * font chosen from a loose style string, and clips it to the whole lines that fit the given
 * height. All layout happens once in the constructor. onDraw applies the clip and draws the
 * prepared layout under the base transform, which is replaced by one built from six matrix values.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Locale;
import java.util.regex.Pattern;

public class SlideObjectText extends SlideObject {
    private static Pattern reHead = Pattern.compile("<head[^>]*?>.*?</head>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static Pattern reParagraph = Pattern.compile("<p[^>]*?>(.*?)</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private StaticLayout textLayout;
    private Rect clipRect;

    private SlideObjectText() {
    }

    public SlideObjectText(String id, int x, int y, String html, int fontColor, String fontStyle, int fontSize, float matrixValue0,
            float matrixValue1, float matrixValue2, float matrixValue3, float matrixValue4, float matrixValue5, int width, int height) {
        super(id, new Point(x, y));

        // Erase <head> to prevent style escalation
        html = reHead.matcher(html).replaceAll("");
        // Each paragraph becomes its content plus a break, so "<p>a</p><p>b</p>" becomes
        // "a<br/>b<br/>" and paragraphs stay on separate lines after fromHtml.
        html = reParagraph.matcher(html).replaceAll("$1<br/>");

        html = Html.fromHtml(html).toString();

        // The English locale keeps lowercasing independent of the device language, which matters
        // for letters such as "I".
        fontStyle = fontStyle.toLowerCase(Locale.ENGLISH);

        boolean isBold = fontStyle.contains("bold");
        boolean isItalic = fontStyle.contains("italic");
        boolean isMono = fontStyle.contains("mono");
        boolean isSans = fontStyle.contains("sans");
        // "sans-serif" also contains "serif", so serif counts only when "sans" is absent; mono
        // takes precedence over both.
        boolean isSerif = !isSans && fontStyle.contains("serif");

        Typeface typeface;
        if (isMono) {
            typeface = Typeface.MONOSPACE;
        } else if (isSans) {
            typeface = Typeface.SANS_SERIF;
        } else if (isSerif) {
            typeface = Typeface.SERIF;
        } else {
            typeface = Typeface.DEFAULT;
        }

        if (isBold && isItalic) {
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        } else if (isBold) {
            typeface = Typeface.create(typeface, Typeface.BOLD);
        } else if (isItalic) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(fontColor);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);
        textLayout = new StaticLayout(html, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // This is the line at y = height. The clip is skipped only when it is the last line and
        // ends above height. Otherwise the clip ends at that line's top, so a partly visible line
        // is hidden entirely.
        int bottomLineIndex = textLayout.getLineForVertical(height);
        if (bottomLineIndex != textLayout.getLineCount() - 1 || textLayout.getLineBottom(bottomLineIndex) >= height) {
            clipRect = new Rect(0, 0, width, textLayout.getLineTop(bottomLineIndex));
        }

        transform = Helpers.valuesToMatrix(matrixValue0, matrixValue1, matrixValue2, matrixValue3, matrixValue4, matrixValue5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect clipRect = this.clipRect;
        if (clipRect != null)
            canvas.clipRect(clipRect);
        textLayout.draw(canvas);
    }

}
