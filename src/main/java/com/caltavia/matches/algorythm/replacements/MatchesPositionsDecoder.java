/*
 * Converts between digits and match layouts: getCorrespondingNumber maps an edited layout back to
 * a digit by finding an identical row of the table.
 */
package com.caltavia.matches.algorythm.replacements;

import java.util.Arrays;

/**
 * The seven-segment match layout of each digit. Segments are in the order bottom-left, top-left,
 * top, top-right, bottom-right, bottom, center.
 */
public class MatchesPositionsDecoder {

    /**
     * The row index is the digit. Rows are shared writable arrays, so code that edits a layout
     * clones its row first, as BrainTeaserTest does.
     */
    public static final boolean[][] positions = {
            {true, true, true, true, true, true, false},      // 0
            {false, false, false, true, true, false, false},  // 1
            {true, false, true, true, false, true, true},     // 2
            {false, false, true, true, true, true, true},     // 3
            {false, true, false, true, true, false, true},    // 4
            {false, true, true, false, true, true, true},     // 5
            {true, true, true, false, true, true, true},      // 6
            {false, false, true, true, true, false, false},   // 7
            {true, true, true, true, true, true, true},       // 8
            {false, true, true, true, true, true, true}       // 9
    };

    /**
     * Returns the digit whose layout this is, or -1 when it is no digit.
     */
    public static int getCorrespondingNumber(boolean[] matches) {
        for (int digit = 0; digit < positions.length; digit++) {
            // Arrays.equals needs the same length and every entry equal, so a layout that does not
            // have seven entries, or null, gives -1.
            if (Arrays.equals(positions[digit], matches)) return digit;
        }
        return -1;
    }
}
