/*
 * Builds a random arithmetic expression tree that evaluates to a given integer. Each node holds a
 * target value. generateSubComponents picks an operator from the allowed set and splits the target
 * into two child nodes whose values combine to it under that operator. Callers can split the
 * children again to grow deeper expressions. toString renders a leaf as its number and a split
 * node as first, sign, second, optionally in brackets.
 */
package com.caltavia.matches.algorythm.replacements;

import java.util.ArrayList;
import java.util.Random;

public class ActionComponentsDivider {

    private Random random;
    /**
     * Upper bound for random divisors and for how far a minus split's first operand may exceed the
     * target.
     */
    public final static int MAXIMUM_VALUE = 9;

    /**
     * Child nodes, null until generateSubComponents runs; isDivided requires both to be set.
     */
    ActionComponentsDivider first;
    ActionComponentsDivider second;
    public MathSign operation;

    boolean shouldHaveBrackets;
    /**
     * Target value of this node; after a split, the children's values combine to it under
     * operation.
     */
    int originalValue;

    public ActionComponentsDivider(int originalValue) {
        this.originalValue = originalValue;
        this.shouldHaveBrackets = false;
        this.random = new Random(System.currentTimeMillis());
    }

    public boolean isDivided() { return first != null && second != null; }

    @Override
    public String toString() {
        // Brackets wrap only this node's own sub-expression; for example, a node 6 split as 2*3
        // with brackets prints (2*3).
        return isDivided() ?
                (shouldHaveBrackets ? "(" + first.toString() + operation.toString() + second.toString() + ")" :
                                      first.toString() + operation.toString() + second.toString() )
                           : Integer.toString(originalValue);
    }

    public void generateSubComponents(int complexity, MathSign[] possibleSigns, boolean shouldHaveBrackets) {

        // The operator is drawn uniformly from possibleSigns; the children start at 0 and the
        // chosen split method overwrites their values.
        MathSign generatedOperationSign = possibleSigns[random.nextInt(possibleSigns.length)];
        first = new ActionComponentsDivider(0);
        second = new ActionComponentsDivider(0);

        this.shouldHaveBrackets = shouldHaveBrackets;

        switch (generatedOperationSign) {
            case PLUS: this.operation = generatedOperationSign;
                       generatePlusActionComponents(complexity);
                       break;
            case MINUS: this.operation = generatedOperationSign;
                        generateMinusActionComponents(complexity);
                        break;
            case DIVISION: this.operation = generatedOperationSign;
                           generateDivActionComponents(complexity);
                           break;
            case MULTIPLICATION: this.operation = generatedOperationSign;
                                 generateMultActionComponents(complexity);
                                 break;
        }
    }

    private void generateDivActionComponents(int complexity) {

        // The divisor is 1..9 and never 0, and the dividend is the divisor times the target; for
        // example, target 4 with divisor 3 gives 12/3.
        second.originalValue = random.nextInt(MAXIMUM_VALUE) + 1; //divisor could not be 0
        first.originalValue = second.originalValue * this.originalValue;
    }

    private void generateMultActionComponents(int complexity) {
        int chosenPosition, chosenValue;
        ArrayList<Integer> possibleNumbers = new ArrayList<>();
        // Candidates are 1..target; a random one is dropped if it doesn't divide the target, until
        // a divisor is found (1 always divides). For example, target 6 may give 3*2. A target of 0
        // leaves the list empty, and nextInt(0) throws IllegalArgumentException.
        for (int i = 1; i <= this.originalValue; ++i) { possibleNumbers.add(i); }

        while (true) {
            chosenPosition = random.nextInt(possibleNumbers.size());
            chosenValue = possibleNumbers.get(chosenPosition);
            if (this.originalValue % chosenValue == 0) {
                this.first.originalValue = chosenValue;
                this.second.originalValue = this.originalValue / this.first.originalValue;
                break;
            }
            possibleNumbers.remove(chosenPosition);
        }
    }

    private void generateMinusActionComponents(int complexity) {
        // The minuend is the target plus 0..9 and the subtrahend is the difference, so both stay
        // non-negative; for example, target 3 and a draw of 5 give 8-5.
        first.originalValue = this.originalValue + random.nextInt(MAXIMUM_VALUE + 1);
        second.originalValue = first.originalValue - this.originalValue;
    }

    private void generatePlusActionComponents(int complexity) {
        // The first part is 0..target and the second is the rest; for example, target 7 and a draw
        // of 2 give 2+5.
        first.originalValue = random.nextInt(this.originalValue + 1);
        second.originalValue = this.originalValue - first.originalValue;
    }

    /**
     * Each constant's toString returns the symbol used in rendered expressions.
     */
    public enum MathSign {
        PLUS {
            public String toString() {
                return "+";
            }
        },
        MINUS {
            public String toString() {
                return "-";
            }
        },
        DIVISION {
            public String toString() {
                return "/";
            }
        },
        MULTIPLICATION {
            public String toString() {
                return "*";
            }
        }
    }
}
