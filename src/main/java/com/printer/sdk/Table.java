/*
 * Turns one separator-delimited row into a fixed-width line: each cell is padded with spaces up to
 * its width in printer columns, counted as GBK bytes so a Chinese character takes two, and a
 * newline ends the row.
 */
package com.printer.sdk;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * 表格的一行：第 i 格用空格补足 widths[i] 列（中文占两列），超出 widths 的格子原样接在后面
 */
public class Table {
    private final String text;
    private final String separator;
    private final int[] widths;

    public Table(String text, String separator, int[] widths) {
        this.text = text;
        this.separator = separator;
        this.widths = widths;
    }

    public String getTableText() {
        // Pattern.quote makes the separator match literally, and limit -1 keeps empty trailing
        // cells, so "a;;" gives three cells.
        String[] cells = text.split(Pattern.quote(separator), -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            sb.append(cells[i]);
            if (i < widths.length) {
                // A cell already at or past its width gets no padding and is not cut, so it pushes
                // the later columns to the right.
                for (int n = columns(cells[i]); n < widths[i]; n++) sb.append(' ');
            }
        }
        return sb.append('\n').toString();
    }

    static int columns(String s) {
        try {
            return s.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            // If GBK is unavailable, each char counts as one column.
            return s.length();
        }
    }
}
