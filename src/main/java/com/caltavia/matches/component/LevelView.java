/*
 * A level button that combines a caption, a lock icon and up to three gold icons, all inflated
 * from one layout. The gold level drives the lock state, and the lock state controls whether the
 * caption shows and whether the button works. Selecting one instance deselects its LevelView
 * siblings under the same parent, so only one stays selected.
 */
package com.caltavia.matches.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caltavia.matches.R;

public class LevelView extends FrameLayout implements View.OnClickListener {
    String caption = "";
    boolean locked = true;
    boolean selected = false;
    int goldLevel = 0;
    ImageView ivLocked;
    ImageView ivFirstGold;
    ImageView ivSecondGold;
    ImageView ivThirdGold;
    Button button;


    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();

        // The caption comes from the LevelLayout styleable; the constructor without attributes
        // keeps the empty caption and whatever text the layout gives the button.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LevelLayout);
        // A missing caption becomes empty text.
        caption = ta.getString(R.styleable.LevelLayout_caption);
        if (caption == null) caption = "";
        button.setText(caption);
    }

    public LevelView(Context context) {
        super(context);
        initUI();
    }

    private void initUI() {
        inflate(getContext(), R.layout.complexity_level_view_layout, this);
        button = findViewById(R.id.btnLevel);
        button.setOnClickListener(this);
        ivLocked = findViewById(R.id.ivLocked);
        ivFirstGold = findViewById(R.id.ivFirstGold);
        ivSecondGold = findViewById(R.id.ivSecondGold);
        ivThirdGold = findViewById(R.id.ivThirdGold);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Locking hides the caption and disables the button, and unlocking puts the stored caption
     * back.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        ivLocked.setVisibility(locked ? VISIBLE : INVISIBLE);
        button.setText(locked ? "" : caption);
        button.setEnabled(!locked);
    }

    public int getGoldLevel() {
        return goldLevel;
    }

    /**
     * A negative level locks the view, and otherwise as many gold icons show as the level, capped
     * at three. For example, 2 shows the first two and hides the third.
     */
    public void setGoldLevel(int goldLevel) {
        this.goldLevel = goldLevel;
        setLocked(goldLevel < 0);
        ivFirstGold.setVisibility(goldLevel > 0 ? VISIBLE : GONE);
        ivSecondGold.setVisibility(goldLevel > 1 ? VISIBLE : GONE);
        ivThirdGold.setVisibility(goldLevel > 2 ? VISIBLE : GONE);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Deselecting only swaps the background back; selecting also clears the siblings, and their
     * setSelected(false) calls reach no one else.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            button.setBackgroundResource(R.drawable.complexity_view_btn_selector_selected);
            if (getParent() instanceof ViewGroup) {
                ViewGroup view = (ViewGroup) getParent();
                for (int i = 0; i < view.getChildCount(); i++) {
                    View child = view.getChildAt(i);
                    if (child instanceof LevelView && child != this) {
                        ((LevelView) child).setSelected(false);
                    }
                }
            }
        } else {
            button.setBackgroundResource(R.drawable.complexity_view_btn_selector);
        }
    }

    /**
     * Only the inner button has this listener, and clicks come only while it is unlocked and
     * enabled.
     */
    @Override
    public void onClick(View v) {
        setSelected(true);
    }
}
