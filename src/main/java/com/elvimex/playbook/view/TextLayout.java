/*
 * Draws text as a fixed character grid instead of using TextView's own layout. On the first
 * measure the text is split on '\n' into cached paragraphs. Each paragraph is cut to a maximum
 * length ending in an ellipsis and wrapped at a fixed count of characters per line, and only a
 * limited number of paragraphs is kept. In fix-width mode, measureWidth derives the text size,
 * line gap and paragraph gap from the available width; it must run before measureHeight, which
 * reads the font ascent that onDraw later uses for baselines.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.elvimex.playbook.R;

import java.util.ArrayList;
import java.util.List;

public class TextLayout extends TextView {
    /**
     * Replaces the last kept character of a truncated paragraph.
     */
    private static final char ELLIPSIS = '…';

    /**
     * Negative font ascent, captured in measureHeight and used by onDraw to place the first
     * baseline; it is 0 until the first measure.
     */
    private int mAscent;

    private int mLineSpace;

    private int mParagraphSpace;

    private int mTextSpace;

    /**
     * These defaults apply only without attributes; when attributes are given, an unset
     * paragraphsMax falls back to 3 rather than 5.
     */
    private int mLineTextMax = 8;

    private int mParagraphTextMax = 8;

    private int mMaxParagraphs = 5;

    private boolean isFixWidth = true;

    /**
     * Built once, on the first onMeasure, and never rebuilt afterwards; onDraw depends on it being
     * non-null.
     */
    private List<char[]> mParagraphs;

    private TextPaint mPaint;

    public TextLayout(Context context) {
        this(context, null);
    }

    public TextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextLayout);
            mLineTextMax = array.getInt(R.styleable.TextLayout_lineTextMax, 8);
            mParagraphTextMax = array.getInt(R.styleable.TextLayout_paragraphTextMax, 8);
            mMaxParagraphs = array.getInt(R.styleable.TextLayout_paragraphsMax, 3);
            array.recycle();
        }

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The colour is copied once from the default text colour; later colour changes do not
        // reach this paint.
        mPaint.setColor(getTextColors().getDefaultColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mParagraphs == null) {
            mParagraphs = getParagraphs();
        }
        int widthResult = measureWidth(widthMeasureSpec);
        int heightResult = measureHeight(heightMeasureSpec);
        setMeasuredDimension(widthResult, heightResult);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // Fix-width mode takes the spec size whatever the mode, and sizes the text so that exactly
        // mLineTextMax characters plus their gaps fill the padded width. Example: size 330,
        // padding 10 on each side, text space 2, 8 per line: (310+2)/8 - 2 = 37, and 8x37 + 7x2 =
        // 310. The line space becomes (int)(37x0.3) = 11 and the paragraph space 37, overwriting
        // any values set through the setters.
        if (mode == MeasureSpec.EXACTLY || isFixWidth() ) {
            result = size;
            int availableWidth = result - getPaddingRight() - getPaddingLeft();
            float textSize = (availableWidth + mTextSpace) * 1.0f / mLineTextMax;
            textSize -= mTextSpace;
            mLineSpace = (int) (textSize * 0.3f);
            mParagraphSpace = (int) textSize;
            mPaint.setTextSize(textSize);
        } else {
            // Otherwise the width is the whole text measured as a single run at TextView's size
            // plus padding, capped under AT_MOST.
            mPaint.setTextSize(getTextSize());
            result = (int) mPaint.measureText(getText(), 0,
                                              getText().length()) + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // Read after measureWidth has set the text size, so the ascent matches the size onDraw
        // uses.
        mAscent = (int) mPaint.ascent();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            // text height
            float textHeight = mPaint.descent() - mAscent;

            int lineTextMax = getLineTextMax();
            int maxParagraphs = Math.min(getMaxParagraphs(), mParagraphs.size());
            int lineSpace = getLineSpace();

            int lineCount;
            for (int i = 0; i < maxParagraphs; i++) {
                char[] paragraph = mParagraphs.get(i);
                // This is ceiling division: 10 chars at 8 per line gives 2 lines. A blank paragraph
                // takes one line, as onDraw advances a full line for it.
                lineCount = Math.max(1, paragraph.length / lineTextMax + (paragraph.length % lineTextMax > 0 ? 1 : 0));  // line count
                // paragraph height
                float paragraphHeight = lineCount * textHeight + (lineCount - 1) * lineSpace;
                // Each paragraph height is truncated to an int as it is added. Example: paragraphs
                // of 10 and 3 characters with text height 44 and line space 11 give 99 + 44, plus
                // one paragraph gap of 37, which is 180 before padding.
                result = (int) (result + paragraphHeight);
            }

            // No paragraphs, no space between them.
            result += getParagraphSpace() * Math.max(0, maxParagraphs - 1);
            result += getPaddingTop() + getPaddingBottom();

            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outside fix-width mode nothing is drawn, since super.onDraw is never called.
        if (isFixWidth()) {
            // draw from mParagraphs
            float textHeight = mPaint.descent() - mAscent;
            float textWidth = mPaint.getTextSize();

            int lineTextMax = getLineTextMax();
            int maxParagraphs = Math.min(getMaxParagraphs(), mParagraphs.size());
            int lineSpace = getLineSpace();
            int paraSpace = getParagraphSpace();
            int textSpace = getTextSpace();

            // first line baseline y
            int startY = getPaddingTop() - mAscent;
            float startX = getPaddingLeft();

            for (int i = 0; i < maxParagraphs; i++) {
                char[] paragraph = mParagraphs.get(i);
                // drawLines returns the baseline of the paragraph's last line; the next paragraph
                // starts one line height plus the paragraph gap below it. An empty paragraph
                // leaves the baseline unchanged, so it still uses one line of height, as
                // measureHeight counts.
                startY = (int) (drawLines(paragraph, canvas, textHeight, textWidth, lineTextMax, lineSpace,
                                          textSpace, startY, startX) + (paraSpace + textHeight));
            }
        }
    }

    private int drawLines(char[] paragraph, Canvas canvas, float textHeight, float textWidth, int lineTextMax, int lineSpace, int textSpace, int startY, float startX) {
        // Ceiling division; an empty paragraph gives 0 lines and draws nothing.
        int lineCount = paragraph.length / lineTextMax + (paragraph.length % lineTextMax > 0 ? 1 : 0);
        for (int i = 0; i < lineCount; i++) {
            // Only the last line can be short: 10 characters at 8 per line draw 8, then 2.
            int textCount = Math.min(paragraph.length - i * lineTextMax, lineTextMax);
            // The first line uses the incoming baseline; each later line moves down by one line
            // gap plus the text height.
            float addHeight = i > 0 ? lineSpace + textHeight : 0;
            startY = (int) (addHeight + startY);

            drawTexts(canvas, textWidth, lineTextMax, textSpace, startY, startX, paragraph, i, textCount);
        }
        return startY;
    }

    private void drawTexts(Canvas canvas, float textWidth, int lineTextMax, int textSpace, int startY, float startX, char[] paragraph, int beginLine, int textCount) {
        // With spacing, each character is drawn alone in a slot of text size plus spacing, so the
        // text size serves as every character's advance. Without spacing the line is drawn as one
        // run using the font's own advances.
        if (textSpace > 0) {
            float left = startX;
            for (int j = 0; j < textCount; j++) {
                left += j > 0 ? textSpace + textWidth : 0;
                canvas.drawText(paragraph, (beginLine * lineTextMax) + j, 1, left, startY, mPaint);
            }
        } else {
            canvas.drawText(paragraph, beginLine * lineTextMax, textCount, startX, startY, mPaint);
        }
    }

    private List<char[]> getParagraphs() {
        StringBuilder sb = new StringBuilder();
        List<char[]> result = new ArrayList<>();
        CharSequence text = getText();

        // Consecutive newlines produce empty paragraphs, but a trailing newline adds no empty
        // paragraph at the end. Splitting stops as soon as the paragraph cap is reached.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isParagraphEnd(c)) {
                sb.append(c);
            } else {
                result.add(getParagraphChar(sb));
                sb.delete(0, sb.length());
                if (result.size() >= getMaxParagraphs()) {
                    return result;
                }
            }
        }

        int length = sb.length();
        if (length > 0) {
            result.add(getParagraphChar(sb));
        }

        return result;
    }

    private char[] getParagraphChar(StringBuilder sb) {
        char[] paragraph;
        int max = getParagraphTextMax();
        // Example: max 8 and 12 characters: 7 characters are copied plus the ellipsis. If the
        // character at index 6 is in the special set, len becomes 7, so only 6 characters are
        // copied and the ellipsis does not follow that mark. Index max-2 is read here, so
        // truncation needs a max of at least 2.
        if (sb.length() > max) {
            int len = max;
            if (filterEndWithSpecialChar(sb, len - 2)) {
                len = max - 1;
            }

            paragraph = new char[len];
            sb.getChars(0, len - 1, paragraph, 0);
            paragraph[len - 1] = ELLIPSIS;
        } else {
            int len = sb.length();
            paragraph = new char[len];
            sb.getChars(0, len, paragraph, 0);
        }
        return paragraph;
    }

    /**
     * True when the character at the index appears anywhere in the special string.
     */
    private boolean filterEndWithSpecialChar(StringBuilder sb, int index) {
        char c = sb.charAt(index);
        String special = "!,.:;?]}¨·ˇˉ―‖…∶、。〃〉，．：；？］｀｜～([{·‘“〈《「『【〔〖（．［｛！一\\";
        for (int i = 0; i < special.length(); i++) {
            if (c == special.charAt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only '\n' splits paragraphs; a '\r' stays inside the paragraph text.
     */
    private boolean isParagraphEnd(char c) {
        return c == '\n';
    }

    public boolean isFixWidth() {
        return isFixWidth;
    }

    /**
     * None of these setters requests a layout or a redraw; their values take effect at the next
     * measure or draw.
     */
    public void setIsFixWidth(boolean isFixWidth) {
        this.isFixWidth = isFixWidth;
    }

    public int getLineSpace() {
        return mLineSpace;
    }

    public void setLineSpace(int lineSpace) {
        mLineSpace = lineSpace;
    }

    public int getParagraphSpace() {
        return mParagraphSpace;
    }

    public void setParagraphSpace(int paragraphSpace) {
        mParagraphSpace = paragraphSpace;
    }

    public int getTextSpace() {
        return mTextSpace;
    }

    public void setTextSpace(int textSpace) {
        this.mTextSpace = textSpace;
    }

    public int getLineTextMax() {
        return mLineTextMax;
    }

    /**
     * Must be positive, because it is the integer divisor in the line counts.
     */
    public void setLineTextMax(int lineTextMax) {
        this.mLineTextMax = lineTextMax;
    }

    public int getParagraphTextMax() {
        return mParagraphTextMax;
    }

    public void setParagraphTextMax(int paragraphTextMax) {
        this.mParagraphTextMax = paragraphTextMax;
    }

    public int getMaxParagraphs() {
        return mMaxParagraphs;
    }

    /**
     * This also caps getParagraphs, which runs only once, so raising it afterwards cannot restore
     * paragraphs already dropped.
     */
    public void setMaxParagraphs(int maxParagraphs) {
        this.mMaxParagraphs = maxParagraphs;
    }
}
