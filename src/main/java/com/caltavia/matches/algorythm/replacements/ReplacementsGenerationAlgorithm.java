/*
 * Generates a matchstick puzzle from a random true equation whose right side is 1..9. generate
 * builds an ActionComponentsDivider tree for that result and splits one or both operands into plus
 * or minus parts according to complexity. It renders the tree with "=" and the result, then asks
 * MatchesReplaceManager for steps moves. If that fails it starts over with a new equation, and
 * finally returns the moved equation together with the original.
 */
package com.caltavia.matches.algorythm.replacements;

import java.util.Random;

public class ReplacementsGenerationAlgorithm {

    private Random random;

    public ReplacementsGenerationAlgorithm() {
       this.random = new Random(System.currentTimeMillis());
    }

    public static void main(String[] args) {

        ReplacementsGenerationAlgorithm algorithm = new ReplacementsGenerationAlgorithm();
        // Runs one generation with complexity 2 and 2 moves and discards the result.
        algorithm.generate(2, 2);                   //complexity, steps

    }

    /*
     * Complexity 1 - to value divided only once
     *            2 - first sub action divided only
     *            3 - second sub action also divided
    */

    public Result generate(int complexity, int steps) {
        int equationResult;
        String original;
        String task;

        do {
            // Target 1..9; the root may split with any of the four signs.
            equationResult = random.nextInt(ActionComponentsDivider.MAXIMUM_VALUE) + 1;
            ActionComponentsDivider components = new ActionComponentsDivider(equationResult);
            components.generateSubComponents(complexity, ActionComponentsDivider.MathSign.values(), false);

            // A '*' or '/' root binds tighter than the '+' or '-' children, so split children need
            // brackets.
            boolean bracketsNeeded = (components.operation == ActionComponentsDivider.MathSign.MULTIPLICATION) ||
                    (components.operation == ActionComponentsDivider.MathSign.DIVISION);

            // Complexity 2 splits the first operand, and 3 also splits the second, which a '-'
            // parent needs in brackets too: "18-(5+10)=3", not "18-5+10=3".
            if(complexity > 1) { components.first.generateSubComponents(complexity,
                    new ActionComponentsDivider.MathSign[] {ActionComponentsDivider.MathSign.MINUS,
                            ActionComponentsDivider.MathSign.PLUS}, bracketsNeeded); }
            if (complexity > 2) { components.second.generateSubComponents(complexity,
                    new ActionComponentsDivider.MathSign[] {ActionComponentsDivider.MathSign.MINUS,
                            ActionComponentsDivider.MathSign.PLUS},
                    bracketsNeeded || components.operation == ActionComponentsDivider.MathSign.MINUS); }

            // Moves are generated on this rendered string, so multi-digit operands such as 18 are
            // changed one digit at a time.
            original = components.toString() + "=" + equationResult;
            // A null task means no valid move sequence was found, and the loop draws a fresh
            // equation.
            task = new MatchesReplaceManager(original).generateReplacements(steps);

        } while (task == null);

        return new Result(task, original);
    }

    /**
     * task is the equation after the moves; correctAnswer is the equation before them.
     */
    public static class Result {
        public String task;
        public String correctAnswer;

        public Result(String task, String correctAnswer) {
            this.task = task;
            this.correctAnswer = correctAnswer;
        }
    }
}
