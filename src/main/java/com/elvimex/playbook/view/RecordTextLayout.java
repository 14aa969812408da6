/*
 * A TextView that rewrites any text it receives into short lines before display. setText splits
 * the text with getParagraphs, which keeps up to three paragraphs and shortens each one with
 * getParagraphChar. filterEndWithSpecialChar decides whether the cut point moves back one char.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RecordTextLayout extends TextView {

	private final static char ELLIPSIS = '\u2026';

	public RecordTextLayout(Context context) {
		super(context);
	}

	public RecordTextLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordTextLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * All text, including text set from XML, is cut to at most 3 paragraphs of at most 8 chars
	 * each and joined without a trailing newline. Converting to String drops any spans. Null text
	 * clears the view, as in a TextView.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		List<char[]> chars = getParagraphs(text != null ? text : "");
		StringBuilder builder = new StringBuilder();
		int size = chars.size();
		for (int i = 0; i < size; i++) {
			char[] para = chars.get(i);
			builder.append(para);
			if (i != size - 1) {
				builder.append('\n');
			}
		}
		super.setText(builder.toString(), type);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// keeps at most 3 paragraphs
	private List<char[]> getParagraphs(CharSequence text) {
		StringBuilder builder = new StringBuilder();
		List<char[]> paragraphs = new ArrayList<char[]>();

		// Blank lines become empty paragraphs, so "a\n\nb" gives a, an empty paragraph, then b.
		// After the third newline the rest of the text, including any fourth line, is dropped.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '\n') {
				builder.append(ch);
			} else {
				paragraphs.add(getParagraphChar(builder));
				builder.delete(0, builder.length());
				if (paragraphs.size() >= 3)
					return paragraphs;
			}
		}
		int length = builder.length();
		// A trailing newline leaves the builder empty, so "ab\ncd\n" yields only two paragraphs.
		if (length > 0) {
			paragraphs.add(getParagraphChar(builder));
		}
		return paragraphs;
	}

	// truncates a paragraph longer than 8 chars and ends it with an ellipsis
	private char[] getParagraphChar(StringBuilder builder) {
        char[] paragraph;
        int paragraphTextMax = 8;
        if (builder.length() > paragraphTextMax) {
            int length = paragraphTextMax;
            // A paragraph of exactly 8 chars is kept whole. A longer one normally becomes 7 chars
            // plus the ellipsis, but if the char at index 6 is in the listed punctuation it is
            // dropped as well, leaving 6 chars plus the ellipsis. So "abcdefghij" becomes
            // "abcdefg…" and "abcdef,ghi" becomes "abcdef…".
            if (filterEndWithSpecialChar(builder, length - 2)) {
                length--;
            }
            paragraph = new char[length];
            builder.getChars(0, length - 1, paragraph, 0);
            paragraph[length - 1] = ELLIPSIS;
        } else {
            int length = builder.length();
            paragraph = new char[length];
            builder.getChars(0, length, paragraph, 0);
        }
        return paragraph;
	}

    private boolean filterEndWithSpecialChar(StringBuilder builder, int endIndex) {
        // endIndex must be below the builder's length; the only caller passes 6, and only for
        // builders longer than 8. The search is linear over the listed chars, and the escaped
        // backslash counts as one char.
        char endChar = builder.charAt(endIndex);
        String specialChars = "!,.:;?]}"
                + "¨·ˇˉ"
                + "―‖…∶"
                + "、。〃〉，．：；？］｀｜～"
                + "([{"
                + "·‘“〈《「『【〔〖（．［｛"
                + "！一\\";
        boolean find = false;
        for (int i = 0; i < specialChars.length(); i++) {
            if (endChar == specialChars.charAt(i)) {
                find = true;
                break;
            }
        }
        return find;
    }
}
