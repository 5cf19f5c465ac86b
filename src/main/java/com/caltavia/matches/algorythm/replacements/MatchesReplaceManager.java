/*
 * Turns a correct equation string into a puzzle by moving single matches between digits. Each step
 * picks two digit positions, which may be the same, and takes one lit segment from the first
 * digit's pattern. It lights a free segment of the second, using MatchesPositionsDecoder's
 * positions table and getCorrespondingNumber. A move is accepted only if both patterns still form
 * digits. Accepted moves are recorded so that later steps skip a move that reverses one of them,
 * and the working char array is replaced after each step.
 */
package com.caltavia.matches.algorythm.replacements;

import java.util.ArrayList;
import java.util.Random;

public class MatchesReplaceManager {

    private Random random;
    private char[] chars;
    /**
     * Accepted moves; chooseNextMatchReplace rejects any candidate that equals one of these under
     * OneMatchReplace.equals.
     */
    private ArrayList<OneMatchReplace> alreadyUsedMatches;

    public MatchesReplaceManager(String chars) {
        this.chars = chars.toCharArray();
        this.alreadyUsedMatches = new ArrayList<>();
        this.random = new Random(System.currentTimeMillis());
    }

    /**
     * Applies complexity moves in sequence, each on the previous result; returns null as soon as
     * one step finds no valid move, and returns the input unchanged for complexity 0.
     */
    public String generateReplacements(int complexity) {
        System.out.println("Start with equal: " + new String(this.chars));
        int i = 0;
        char[] result;

        while(i < complexity) {
            result = generateOneReplacement();
            if (result == null) { return null; }
            else this.chars = result;
            ++i;
        }
        return new String(chars);
    }

    public char[] generateOneReplacement() {
        // Up to 31 candidates are tried (the counter is pre-incremented from -1 through 30); the
        // loop stops early when no candidate can be chosen, and result then stays null.
        int unsuccessfulCounter = -1;  // we should do that till we succeed or we have unsuccessfulCounter > 30
        OneMatchReplace replace;
        boolean successReplacement;
        int firstGeneratedNumber, secondGeneratedNumber;
        char[] result = null;

        while (++unsuccessfulCounter <= 30) {
            replace = chooseNextMatchReplace();
            if (replace == null) { break; }

            // The patterns are clones, so editing them leaves the shared positions table intact.
            // When both places are the same digit, both fields refer to one array, and the match
            // moves within that single digit.
            replace.firstMatches[replace.firstMatchPlace] = false;
            replace.secondMatches[replace.secondMatchPlace] = true; //hand move over

            firstGeneratedNumber = MatchesPositionsDecoder.getCorrespondingNumber(replace.firstMatches);
            secondGeneratedNumber = MatchesPositionsDecoder.getCorrespondingNumber(replace.secondMatches);
            // getCorrespondingNumber yields -1 for a pattern that is no digit; both patterns must
            // be digits for the move to count.
            successReplacement = ((firstGeneratedNumber != -1) && (secondGeneratedNumber != -1));
            if (successReplacement) { this.alreadyUsedMatches.add(replace); }

            if (successReplacement) {
                // Changes go to a copy; only generateReplacements replaces this.chars.
                result = this.chars.clone();
                result[replace.firstPlace] = Character.forDigit(firstGeneratedNumber, 10);
                result[replace.secondPlace] = Character.forDigit(secondGeneratedNumber, 10);
                break;
            }
        }
        return result;
    }

    private OneMatchReplace chooseNextMatchReplace() {
        OneMatchReplace result = new OneMatchReplace();
        int unsuccessfulCounter = -1;

        while (++unsuccessfulCounter < 20) {
            result.firstPlace = chooseRandomCharPosition();
            result.secondPlace = chooseRandomCharPosition();
            // Both positions come from chooseRandomCharPosition, so they hold digits that parse to
            // 0..9 and serve as indexes into positions.
            result.firstDigit = Integer.parseInt(Character.toString(chars[result.firstPlace]));
            result.secondDigit = Integer.parseInt(Character.toString(chars[result.secondPlace]));
            result.firstMatches = MatchesPositionsDecoder.positions[result.firstDigit].clone();

            if (result.firstPlace == result.secondPlace) {
                result.secondMatches = result.firstMatches;
            } else {
                result.secondMatches = MatchesPositionsDecoder.positions[result.secondDigit].clone();
            }

            // The source is a lit segment of the first digit and the target an unlit segment of
            // the second; a target of -1 means no free segment, and the pair is drawn again.
            result.firstMatchPlace = chooseRandomMatchPlace(result.firstMatches, true);
            result.secondMatchPlace = chooseRandomMatchPlace(result.secondMatches, false);

            if (result.secondMatchPlace != -1 && !alreadyUsedMatches.contains(result)) {
                return result;
            }
        }
        return null;
    }

    public int chooseRandomMatchPlace(boolean[] matches, boolean findExistantPlace) {
        // Scans circularly from a random start for the first entry equal to findExistantPlace; for
        // example, with length 7 and start 5 it checks 5, 6, 0, …, 4, and returns -1 after a full
        // lap without a hit.
        int pos = random.nextInt(matches.length);
        int initialPos = pos;

        do {
            if (pos >= matches.length) {pos = 0; if (pos == initialPos) break; } // return nothing if all cycle ended

            if (matches[pos] == findExistantPlace) { return pos; }
            pos++;
        } while (pos != initialPos);
        return -1;
    }

    private int chooseRandomCharPosition() {
        // Walks forward with wraparound from a random index to the next digit character; the loop
        // has no exit if chars holds no digit.
        int pos = random.nextInt(chars.length);

        while (true) {
            if (pos >= chars.length) { pos = 0; }
            if (Character.isDigit(chars[pos])) { return pos; }
            pos++;
        }
    }

    /**
     * One candidate move: the two char positions and their digits, the copied segment patterns,
     * and the segment indexes taken from and added to.
     */
    public class OneMatchReplace {
        int firstPlace, secondPlace, firstDigit, secondDigit, firstMatchPlace, secondMatchPlace;
        boolean[] firstMatches;
        boolean[] secondMatches;

        /**
         * Two moves count as equal when one's target position and segment are the other's source,
         * in either direction; ArrayList.contains relies on this.
         */
        @Override
        public boolean equals(Object obj) {
            OneMatchReplace omr = (OneMatchReplace) obj;
            return ((omr.firstPlace == this.secondPlace) && (omr.firstMatchPlace == this.secondMatchPlace))
                    ||
                   (omr.secondPlace == this.firstPlace && (omr.secondMatchPlace == this.firstMatchPlace));
        }
    }
}
