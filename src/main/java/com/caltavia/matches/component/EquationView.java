/*
 * Shows an arithmetic equation as match-built digits and symbol images, and lets the user move a
 * match from one digit segment to another by dragging. setEquation turns each character into an
 * element; onDraw sizes the elements, stores their sizes and segment rectangles, and draws them,
 * and touch handling later hit-tests against those stored rectangles, so hit tests only find
 * something once a draw has happened. Each pick-up is pushed onto a replacement stack, and undo
 * pops it on a worker thread that animates the match back. The lock held by undo makes
 * onTouchEvent ignore touches while that runs. getCurrentEquation and isEquationCorrect read the
 * digits back from their current segments.
 */
package com.caltavia.matches.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltavia.matches.R;
import com.caltavia.matches.algorythm.replacements.MatchesPositionsDecoder;

import de.congrace.exp4j.PostfixExpression;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class EquationView extends View
{

    public EquationView(Context context)
    {
        super(context);
        initResources();
    }

    public EquationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initResources();
    }

    /**
     * Decoded once per view in initResources; the inner element classes draw with these shared
     * bitmaps.
     */
    private Bitmap horizontalMatch, verticalMatch, bPlus, bMinus, bDiv, bMult, bEq, bOpen, bClose, bDiagonalMatch;

    private void initResources()
    {
        horizontalMatch = BitmapFactory.decodeResource(getResources(), R.drawable.horizontal_match);
        verticalMatch = BitmapFactory.decodeResource(getResources(), R.drawable.match2);
        bPlus = BitmapFactory.decodeResource(getResources(), R.drawable.plus);
        bMinus = BitmapFactory.decodeResource(getResources(), R.drawable.minus);
        bDiv = BitmapFactory.decodeResource(getResources(), R.drawable.division);
        bMult = BitmapFactory.decodeResource(getResources(), R.drawable.multiplication);
        bEq = BitmapFactory.decodeResource(getResources(), R.drawable.equals);
        bOpen = BitmapFactory.decodeResource(getResources(), R.drawable.bracket1);
        bClose = BitmapFactory.decodeResource(getResources(), R.drawable.bracket2);
        bDiagonalMatch = BitmapFactory.decodeResource(getResources(), R.drawable.diagonal_match);
    }

    private ArrayList<EquationElement> elements = new ArrayList<EquationElement>();
    private char[] equation;

    /**
     * Each character becomes exactly one element, digits as segment digits and everything else as
     * a symbol, replacing the previous list; the replacement stack and drag state are left as they
     * are.
     */
    public void setEquation(String eq)
    {
        equation = eq.toCharArray();
        elements.clear();
        for (char c : equation)
        {
            if (Character.isDigit(c))
                elements.add(new DigitElement(c));
            else
                elements.add(new SymbolElement(c));
        }
    }

    /**
     * A digit whose lit segments form no known digit yields null for the whole equation. That
     * happens, for example, while a match is held in mid-drag.
     */
    public String getCurrentEquation()
    {
        char[] result = new char[elements.size()];
        for (int i = 0; i < elements.size(); i++)
        {
            EquationElement element = elements.get(i);
            Character current = element.asCharacter();
            if (current == null) return null;
            result[i] = current;
        }
        return new String(result);
    }

    /**
     * Without an '=' the split gives one part, arr[1] throws, and the catch leaves false. With two
     * '=' signs only the first two parts are used.
     */
    public boolean isEquationCorrect()
    {
        boolean result = false;
        String current = getCurrentEquation();
        if (current != null)
        {
            String[] arr = current.split("=");
            try
            {
                // Only the left side is evaluated as an expression; the right side must be a plain
                // integer, and the value is compared whole, so "7/2=3" fails.
                result = PostfixExpression.fromInfix(arr[0]).calculate() == Integer.parseInt(arr[1]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Takes one width unit against a digit's three, and keeps the base class's no-op drag methods,
     * so matches can be neither taken from nor dropped on a symbol.
     */
    public class SymbolElement extends EquationElement
    {
        private char corresponding;

        public SymbolElement(char c)
        {
            corresponding = c;
        }

        @Override
        public int getRelativeWidth()
        {
            return 1;
        }

        /**
         * Any character not listed, '=' included, is drawn with the equals image.
         */
        @Override
        public void draw(Canvas canvas, int startX, int startY, int width, int height)
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Bitmap element;
            switch (corresponding)
            {
                case '(':
                    element = bOpen;
                    break;
                case ')':
                    element = bClose;
                    break;
                case '*':
                    element = bMult;
                    break;
                case '+':
                    element = bPlus;
                    break;
                case '-':
                    element = bMinus;
                    break;
                case '/':
                    element = bDiv;
                    break;
                default:
                    element = bEq;
                    break;
            }

            // The whole bitmap is stretched into the element's box, ignoring its own aspect ratio.
            Rect destRect = new Rect(startX, startY, startX + width, startY + height);

            canvas.drawBitmap(element, null, destRect, paint);
        }

        @Override
        public Character asCharacter()
        {
            return corresponding; // ignoring here any variations
        }
    }

    /**
     * A digit drawn as seven match segments whose on/off flags change as matches are dragged out
     * of it and dropped into it.
     */
    public class DigitElement extends EquationElement
    {
        private char digit;
        /**
         * One flag per segment, indexed in the order the rectangles are built in draw; cloned so
         * editing this digit does not alter the shared decoder table.
         */
        private boolean[] positions;
        /**
         * Filled on every draw and reused by the hit tests, which stay null until the first draw.
         */
        private Rect[] coordinates = new Rect[7];
        private int value;
        /**
         * Widened rectangle of the empty segment under the dragged match, or null when there is
         * nothing to highlight.
         */
        private Rect highlightPosition = null;

        /**
         * Expects a decimal digit character; the value indexes the decoder's segment table.
         */
        public DigitElement(char c)
        {
            digit = c;
            value = Integer.parseInt(Character.toString(c));
            positions = MatchesPositionsDecoder.positions[value].clone();
        }

        @Override
        public int getRelativeWidth()
        {
            return 3;
        }

        @Override
        public void draw(Canvas canvas, int startX, int startY, int width, int height)
        {
            // Horizontal matches span the full width and keep the bitmap's aspect ratio, and
            // vertical ones span half the height. For example, a 100x20 bitmap in a 300-wide
            // element gives a height of 60.
            int horizontalHeight = width * horizontalMatch.getHeight() / horizontalMatch.getWidth();
            int verticalWidth = (height / 2) * verticalMatch.getWidth() / verticalMatch.getHeight();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // 7 segments

            // bottom-left
            coordinates[0] = new Rect(startX, startY + height / 2, startX + verticalWidth, startY + height);
            // top-left
            coordinates[1] = new Rect(startX, startY, startX + verticalWidth, startY + height / 2);

            // top
            coordinates[2] = new Rect(startX, startY, startX + width, startY + horizontalHeight);

            // top-right
            coordinates[3] = new Rect(startX + width - verticalWidth, startY, startX + width, startY + height / 2);
            // bottom-right
            coordinates[4] = new Rect(startX + width - verticalWidth, startY + height / 2, startX + width, startY + height);

            // bottom
            coordinates[5] = new Rect(startX, startY + height - horizontalHeight, startX + width, startY + height);

            // center
            coordinates[6] = new Rect(startX, startY + height / 2 - horizontalHeight / 2, startX + width, startY + height / 2 + horizontalHeight / 2);

            if (positions[0])
            {
                // bottom-left
                canvas.drawBitmap(verticalMatch, null, coordinates[0], paint);
            }

            if (positions[1])
            {
                // top-left
                canvas.drawBitmap(verticalMatch, null, coordinates[1], paint);
            }

            if (positions[2])
            {
                // top
                canvas.drawBitmap(horizontalMatch, null, coordinates[2], paint);
            }

            if (positions[3])
            {
                // top-right
                canvas.drawBitmap(verticalMatch, null, coordinates[3], paint);
            }

            if (positions[4])
            {
                // bottom-right
                canvas.drawBitmap(verticalMatch, null, coordinates[4], paint);
            }

            if (positions[5])
            {
                // bottom
                canvas.drawBitmap(horizontalMatch, null, coordinates[5], paint);
            }

            if (positions[6])
            {
                // center
                canvas.drawBitmap(horizontalMatch, null, coordinates[6], paint);
            }

            // Drawn after the segments so the half-transparent blue lies over them.
            if (highlightPosition != null)
            {
                paint.setColor(Color.argb(128, 0, 0, 255));
                canvas.drawRect(highlightPosition, paint);
            }

        }

        /**
         * Takes the lit segment under the point and clears it at once, so the digit already shows
         * the gap while the match is held.
         */
        @Override
        public DraggedMatch getObjectToDrag(int x, int y)
        {
            int position = findSuitablePosition(x, y, true);
            if (position == -1)
            {
                return null;
            }
            DraggedMatch result = new DraggedMatch();
            result.fromElement = this;
            result.fromPosition = position;
            positions[position] = false;
            return result;
        }

        /**
         * Accepts the drop only on an empty segment under the point, which lights it and records
         * it as the target.
         */
        @Override
        public boolean tryDropObject(DraggedMatch objectDragged, int x, int y)
        {
            boolean result = false;
            int position = findSuitablePosition(x, y, false);
            if (position != -1)
            {
                // The source segment was cleared on pick-up, so it counts as empty; this check
                // stops dropping a match back where it came from from counting as a move.
                if (objectDragged.fromElement != this || objectDragged.fromPosition != position)
                {
                    objectDragged.toElement = this;
                    objectDragged.toPosition = position;
                    positions[position] = true;
                    result = true;
                }
            }
            return result;
        }

        /**
         * Looks for a segment whose lit state equals shouldBeHere: true for lit segments when
         * picking up, false for empty ones when dropping. It returns -1 when none is hit.
         */
        public int findSuitablePosition(int x, int y, boolean shouldBeHere)
        {
            // Scanning from index 6 down means the center segment wins where widened rectangles
            // overlap.
            for (int i = positions.length - 1; i >= 0; i--)
            {
                if (positions[i] != shouldBeHere) continue;

                // Every rectangle is set in the same draw call, so a null one means the digit was
                // never drawn and nothing can match.
                if (coordinates[i] == null) break;

                Rect checkRect = new Rect(coordinates[i]);
                // Grows the hit area by a twelfth of the element height on each side, for example
                // by 41 px when Height is 500.
                checkRect.inset(-Height / 12, -Height / 12);
                if (checkRect.contains(x, y))
                {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Uses the same target rules as tryDropObject, so the highlight marks exactly where a
         * release would land.
         */
        @Override
        public void highlightItem(DraggedMatch objectDragged, int x, int y)
        {
            int position = findSuitablePosition(x, y, false);
            if (position == -1) highlightPosition = null;
            else if (objectDragged.fromElement == this && objectDragged.fromPosition == position)
                highlightPosition = null;
            else
            {
                highlightPosition = new Rect(coordinates[position]);
                highlightPosition.inset(-Height / 12, -Height / 12);
            }
        }

        @Override
        public void clearHighlight()
        {
            highlightPosition = null;
        }

        /**
         * Maps the current segment pattern back to a digit, giving null when the pattern is none.
         */
        @Override
        public Character asCharacter()
        {
            int result = MatchesPositionsDecoder.getCorrespondingNumber(positions);
            if (result == -1) return null;
            return Character.forDigit(result, 10);
        }
    }

    /**
     * The parts of the equation. Each one reports a width in units, draws into a given box and,
     * where it allows it, takes part in dragging matches.
     */
    public abstract class EquationElement
    {
        /**
         * Pixel size assigned by onDraw just before drawing; DigitElement also reads Height for
         * its hit tolerance.
         */
        public int Width, Height;

        public abstract int getRelativeWidth();

        public abstract void draw(Canvas canvas, int startX, int startY, int width, int height);

        /**
         * Returns the character the element currently shows, or null if it shows none
         */
        public abstract Character asCharacter();

        /**
         * Return object to drag
         */
        public DraggedMatch getObjectToDrag(int x, int y)
        {
            return null;
        }

        /**
         * Tries to drop the dragged object onto this element at the given point
         */
        public boolean tryDropObject(DraggedMatch objectDragged, int x, int y)
        {
            return false;
        }

        public void highlightItem(DraggedMatch objectDragged, int x, int y)
        {

        }

        public void clearHighlight()
        {

        }
    }

    /**
     * The match held by the current gesture, or null.
     */
    private DraggedMatch draggedMatchObject = null;

    /**
     * The move of one match: the source and target segments, the current pointer position and the
     * touch-down point. A null toElement means it was never dropped.
     */
    public static class DraggedMatch
    {
        DigitElement fromElement;
        int fromPosition;
        DigitElement toElement;
        int toPosition;
        int X, Y, startX, startY;
    }

    /**
     * The match being animated back by undo. It is drawn like a held match.
     */
    private DraggedMatch undoAnimationMatchObject = null;

    /**
     * Lays the elements out at a fixed 5-unit height, in one row centered in the view, then draws
     * any held or returning match on top.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int maxWidth = getWidth();
        int maxHeight = getHeight();

        int maxDraggedObjectSize = 0;

        int summaryRelativeWidth = 0;
        final int RELATIVE_HEIGHT = 5;
        for (EquationElement element : elements)
        {
            summaryRelativeWidth += element.getRelativeWidth();
        }

        int summaryElemetsWidth = 0;
        int elementsLeft, elementsTop;
        for (EquationElement element : elements)
        {
            // Fits by width when the row is relatively wider than the view, otherwise by height.
            // For "1+2=3" there are 11 units, a ratio of 2.2. In a 1100x400 view (2.75) the row
            // fits by height: digits are 240x400 and symbols 80x400. In a 1100x600 view it fits by
            // width: digits are 300x500 and symbols 100x500.
            if ((float) summaryRelativeWidth / RELATIVE_HEIGHT > (float) maxWidth / maxHeight)
            {
                element.Width = maxWidth * element.getRelativeWidth() / summaryRelativeWidth;
                element.Height = element.Width * RELATIVE_HEIGHT / element.getRelativeWidth();
            }
            else
            {
                element.Height = maxHeight;
                element.Width = element.Height * element.getRelativeWidth() / RELATIVE_HEIGHT;
            }

            summaryElemetsWidth += element.Width;
            // Ends as the last element's height and sizes the held-match image.
            maxDraggedObjectSize = element.Height;
        }

        // In the 1100x400 example the row is 880 wide, so it starts at 550 - 440 = 110.
        elementsLeft = maxWidth / 2 - summaryElemetsWidth / 2;

        // draw
        for (EquationElement element : elements)
        {
            elementsTop = maxHeight / 2 - element.Height / 2;
            element.draw(canvas, elementsLeft, elementsTop, element.Width, element.Height);
            elementsLeft += element.Width;
        }

        if (draggedMatchObject != null)
        {
            // A square half the element height on a side, centered on the pointer.
            canvas.drawBitmap(bDiagonalMatch, null, new Rect(draggedMatchObject.X - maxDraggedObjectSize / 4, draggedMatchObject.Y - maxDraggedObjectSize / 4, draggedMatchObject.X + maxDraggedObjectSize / 4, draggedMatchObject.Y + maxDraggedObjectSize / 4), null);
        }

        if (undoAnimationMatchObject != null)
        {
            canvas.drawBitmap(bDiagonalMatch, null, new Rect(undoAnimationMatchObject.X - maxDraggedObjectSize / 4, undoAnimationMatchObject.Y - maxDraggedObjectSize / 4, undoAnimationMatchObject.X + maxDraggedObjectSize / 4, undoAnimationMatchObject.Y + maxDraggedObjectSize / 4), null);
        }
    }

    /**
     * Held by the undo thread for the whole animation; onTouchEvent checks it and ignores input
     * while it is held.
     */
    private ReentrantLock animationLock = new ReentrantLock();
    private static final int ANIMATION_STEP_COUNT = 10;

    /**
     * Remove last replaced match
     */
    public void undo()
    {
        // Runs on its own thread so it can sleep between animation frames, and redraws through
        // postInvalidate because it is off the UI thread.
        new Thread()
        {
            @Override
            public void run()
            {
                animationLock.lock();

                try
                {
                    // An empty stack just returns, and the finally block still releases the lock.
                    if (replacements.size() <= 0) return;

                    DraggedMatch undoObject = replacements.lastElement();
                    replacements.remove(replacements.size() - 1);

                    // Only a dropped match has a target segment to clear again.
                    if (undoObject.toElement != null)
                    {
                        undoObject.toElement.positions[undoObject.toPosition] = false;
                    }

                    undoAnimationMatchObject = undoObject;
                    // The match moves back in equal steps from its last pointer position to the
                    // touch-down point. For example, X 300 and startX 100 give a step of 20, so X
                    // runs 280, 260, down to 100 over ten 50 ms frames.
                    float diffX = (undoObject.X - undoObject.startX) / (float) ANIMATION_STEP_COUNT;
                    float diffY = (undoObject.Y - undoObject.startY) / (float) ANIMATION_STEP_COUNT;
                    int step_current = ANIMATION_STEP_COUNT;
                    while (step_current > 0)
                    {
                        // Measured from the start point, so the last step lands on it exactly.
                        undoObject.X = undoObject.startX + Math.round(diffX * (step_current - 1));
                        undoObject.Y = undoObject.startY + Math.round(diffY * (step_current - 1));
                        step_current--;
                        postInvalidate();
                        sleepQuietly(50);
                    }

                    // The source segment is lit again only after the animation ends, so the digit
                    // shows the gap while the match travels.
                    undoObject.fromElement.positions[undoObject.fromPosition] = true;
                    undoAnimationMatchObject = null;

                    postInvalidate();
                    // Called on the worker thread, not the UI thread.
                    if (onChangeListener != null)
                        onChangeListener.onUndoDone(undoObject);
                }
                finally
                {
                    animationLock.unlock();
                }
            }

            public void sleepQuietly(long miliseconds)
            {
                try
                {
                    // An interrupt only cuts the current frame short; the animation goes on.
                    sleep(miliseconds);
                }
                catch (InterruptedException e)
                {
                }
            }

        }.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        // Every touch is rejected while an undo animation holds the lock.
        if (!animationLock.isLocked())
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The limit counts every pick-up still on the stack, including the one being
                    // dragged now.
                    if (getReplacementsCount() < maxReplacements)
                    {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        draggedMatchObject = null;
                        for (EquationElement element : elements)
                        {
                            draggedMatchObject = element.getObjectToDrag(x, y);
                            if (draggedMatchObject != null)
                            {
                                draggedMatchObject.X = x;
                                draggedMatchObject.Y = y;
                                draggedMatchObject.startX = x;
                                draggedMatchObject.startY = y;
                                // Pushed at pick-up, before any drop, so a failed drop can pop it
                                // through undo.
                                replacements.add(draggedMatchObject);
                                if (onChangeListener != null)
                                    onChangeListener.onMatchStartDragging(draggedMatchObject);
                                break;
                            }
                        }
                        break;
                    }
                    // Returning false here declines the gesture, so Android sends no further
                    // events from it to this view.
                    return result;

                case MotionEvent.ACTION_MOVE:
                    if (draggedMatchObject != null)
                    {
                        draggedMatchObject.X = (int) event.getX();
                        draggedMatchObject.Y = (int) event.getY();
                        for (EquationElement element : elements)
                            element.highlightItem(draggedMatchObject, draggedMatchObject.X, draggedMatchObject.Y);
                    }
                    break;

                // Highlights are cleared first, then the first element that accepts the drop takes
                // it.
                case MotionEvent.ACTION_UP:
                    if (draggedMatchObject != null)
                    {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        for (EquationElement element : elements)
                            element.clearHighlight();
                        for (EquationElement element : elements)
                        {
                            if (element.tryDropObject(draggedMatchObject, x, y))
                            {
                                if (onChangeListener != null)
                                    onChangeListener.onMatchReplaced(draggedMatchObject);
                                draggedMatchObject = null;
                                break;
                            }
                        }

                        // A release on no valid segment gives the match back: undo pops the entry
                        // just pushed and animates it to its source.
                        if (draggedMatchObject != null)
                        {
                            if (onChangeListener != null)
                                onChangeListener.onMatchBeside(draggedMatchObject);
                            draggedMatchObject = null;
                            undo();
                        }
                    }
                    break;

                default:
                    return result;
            }
            // Every handled action triggers a redraw so the held match follows the pointer.
            invalidate();
            result = true;
        }
        return result;
    }

    /**
     * Vector, because both the UI thread and the undo thread change it; undo pops its last entry.
     */
    private Vector<DraggedMatch> replacements = new Vector<>();
    /**
     * A single move by default, checked at each pick-up.
     */
    private int maxReplacements = 1;
    /**
     * Callbacks for pick-up, successful drop, release beside any segment, and the end of an undo.
     * onUndoDone arrives on the worker thread.
     */
    public interface OnChangedListener
    {
        void onMatchStartDragging(DraggedMatch object);
        void onMatchReplaced(DraggedMatch match);
        void onMatchBeside(DraggedMatch match);
        void onUndoDone(DraggedMatch match);
    }

    private OnChangedListener onChangeListener = null;

    public void setOnChangeListener(OnChangedListener l)
    {
        onChangeListener = l;
    }

    public int getReplacementsCount()
    {
        return replacements.size();
    }

    public int getMaxReplacements()
    {
        return maxReplacements;
    }

    public void setMaxReplacements(int maxReplacements)
    {
        this.maxReplacements = maxReplacements;
    }
}
