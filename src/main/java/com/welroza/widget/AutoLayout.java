/*
 * Sizes a FrameLayout from fractions of its parent's measured size and an optional width-to-height
 * ratio, then positions it by writing left and top margins into its own FrameLayout layout params.
 * Attributes are read once at construction and each one present sets a bit in flags; onMeasure
 * then picks a size and a position from those bits. Each axis takes the first rule that is set:
 * centering with a bias inside an AutoLayout parent, alignment against an anchor view found by id
 * among the ancestors' children, or a fraction of the parent size. The public position and size
 * fields are what other instances read when this view is their anchor, so an anchor has to be
 * measured before the views that use it.
 */
package com.welroza.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welroza.yooolife.flexwarm.R;

public class AutoLayout extends FrameLayout {
    protected final static String AUTO_LAYOUT_TAG = "AutoLayout";

    /**
     * Bits for flags, tested through hasFlag. Vertical and horizontal rules share one int, so each
     * value here must stay a distinct power of two.
     */
    protected static int ALIGN_LEFT = 0x1;
    protected static int ALIGN_RIGHT = 0x2;
    protected static int ALIGN_TOP = 0x4;
    protected static int ALIGN_BOTTOM = 0x8;

    protected static int WIDTH_PERCENT = 0x10;
    protected static int HEIGHT_PERCENT = 0x20;
    protected static int TOP_PERCENT = 0x40;
    protected static int BOTTOM_PERCENT = 0x80;
    protected static int LEFT_PERCENT = 0x100;
    protected static int RIGHT_PERCENT = 0x200;

    protected static int LEFT_OF = 0x400;
    protected static int RIGHT_OF = 0x800;
    protected static int ABOVE = 0x1000;
    protected static int BELOW = 0x2000;

    protected static int CENTER_HORIZONTAL = 0x4000;
    protected static int CENTER_VERTICAL = 0x8000;

    protected static int ASPECT_RATIO = 0x10000;

    /**
     * Built by readAttributes from the bits above; only readAttributes writes it.
     */
    protected int flags = 0;
    protected int extraFlags = 0;

    //align whole view to screen
    protected float topPercent = 0;
    /**
     * These are fractions of the parent's measured size, not 0 to 100 percentages: 0.25 of an 800
     * px parent gives 200 px.
     */
    protected float bottomPercent = 0;
    protected float leftPercent = 0;
    protected float rightPercent = 0;
    protected float widthPercent = 0;
    protected float heightPercent = 0;
    /**
     * Width divided by height: a ratio of 1.5 with a 300 px height gives a 450 px width.
     */
    protected float aspectRatio = 0;

    protected int gravity = 0;
    //align to an anchor view
    protected int anchorId = 0;
    /**
     * Read as plain integers and added to the pixel position with no conversion; they are only
     * read when layout_alignAnchor is present.
     */
    protected int alignLeftOffset = 0;
    protected int alignRightOffset = 0;
    protected int alignTopOffset = 0;
    protected int alignBottomOffset = 0;
    protected int leftOfOffset = 0;
    protected int rightOfOffset = 0;
    protected int aboveOffset = 0;
    protected int belowOffset = 0;
    /**
     * Bias 0 centers, 1 moves to the left or top edge and -1 to the right or bottom edge; see
     * computeCenterHorizontal.
     */
    protected float centerHorizontalBias = 0;
    protected float centerVerticalBias = 0;

    /**
     * Margins from the last applyLayoutParams, read by other instances that use this view as their
     * anchor.
     */
    public int positionLeft = 0;
    public int positionTop = 0;
    /**
     * applyLayoutParams resets both to 0 each time and passes them as the right and bottom
     * margins.
     */
    public int bottomMargin = 0;
    public int rightMargin = 0;
    /**
     * Own size from the last onMeasure; children centering inside this view read it, and anchored
     * views read it to place themselves against this one.
     */
    public int layoutWidth = 0;
    public int layoutHeight = 0;

    public AutoLayout(Context context,
                      AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Splits the free width of the AutoLayout parent and shifts it by the bias: a 1000 px parent
     * and a 200 px view leave a half gap of 400, so bias 0 gives 400, 0.5 gives 200 and -1 gives
     * 800. The parent must be an AutoLayout or the cast throws, and its layoutWidth is used, not
     * its measured width.
     */
    private int computeCenterHorizontal() {
        AutoLayout parentContainer = (AutoLayout) getParent();
        int total = parentContainer.layoutWidth;
        int selfWidth = layoutWidth;
        return (total - selfWidth) / 2 - (int) (((total - selfWidth) / 2) * centerHorizontalBias);
    }

    // Walks up the ancestors and looks for the anchor among each one's children
    private int resolveAlignLeft(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            // The root's parent, null or the window's view root, ends the walk.
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout autoLayout = (AutoLayout) child;
                    // Left edges coincide, then the offset shifts: an anchor at 100 with offset 8
                    // gives 108.
                    result = autoLayout.positionLeft + alignLeftOffset;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Takes plain pixel sizes rather than measure specs. A positive child size is exact,
     * MATCH_PARENT fills the given size and WRAP_CONTENT is bounded by it; margins and padding are
     * not subtracted.
     */
    protected void measureChildren(int layoutWidth, int layoutHeight) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childWidthSpec, childHeightSpec;
            if (params.width > 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST);
            } else {
                // Any other value, including 0, gives a zero spec, which is UNSPECIFIED with size
                // 0.
                childWidthSpec = 0;
            }
            if (params.height > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY);
            } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.AT_MOST);
            } else {
                childHeightSpec = 0;
            }
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    private void readAttributes(Context context,
                                AttributeSet attrs) {
        // When an attribute is absent, its hasValue check leaves the field at its default and the
        // bit unset.
        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.AutoLayout);
        if (attr != null) {
            if (attr.hasValue(R.styleable.AutoLayout_android_gravity)) {
                gravity = attr.getInteger(R.styleable.AutoLayout_android_gravity, 0);
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_topPercent)) {
                topPercent = attr.getFloat(R.styleable.AutoLayout_layout_topPercent, 0);
                flags |= TOP_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_bottomPercent)) {
                bottomPercent = attr.getFloat(R.styleable.AutoLayout_layout_bottomPercent, 0);
                flags |= BOTTOM_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_leftPercent)) {
                leftPercent = attr.getFloat(R.styleable.AutoLayout_layout_leftPercent, 0);
                flags |= LEFT_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_rightPercent)) {
                rightPercent = attr.getFloat(R.styleable.AutoLayout_layout_rightPercent, 0);
                flags |= RIGHT_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_widthPercent)) {
                widthPercent = attr.getFloat(R.styleable.AutoLayout_layout_widthPercent, 0);
                flags |= WIDTH_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_heightPercent)) {
                heightPercent = attr.getFloat(R.styleable.AutoLayout_layout_heightPercent, 0);
                flags |= HEIGHT_PERCENT;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_aspectRatio)) {
                aspectRatio = attr.getFloat(R.styleable.AutoLayout_layout_aspectRatio, 0);
                flags |= ASPECT_RATIO;
            }

            // A bias, not a boolean; see centerHorizontalBias.
            if (attr.hasValue(R.styleable.AutoLayout_layout_centerHorizontal)) {
                centerHorizontalBias = attr.getFloat(R.styleable.AutoLayout_layout_centerHorizontal, 0);
                flags |= CENTER_HORIZONTAL;
            }
            if (attr.hasValue(R.styleable.AutoLayout_layout_centerVertical)) {
                centerVerticalBias = attr.getFloat(R.styleable.AutoLayout_layout_centerVertical, 0);
                flags |= CENTER_VERTICAL;
            }

            // Anchor rules are only read inside this block, so alignLeft, rightOf and the rest are
            // ignored without layout_alignAnchor. All of them share the one anchorId.
            if (attr.hasValue(R.styleable.AutoLayout_layout_alignAnchor)) {
                anchorId = attr.getResourceId(R.styleable.AutoLayout_layout_alignAnchor, 0);
                if (attr.hasValue(R.styleable.AutoLayout_layout_alignLeft)) {
                    alignLeftOffset = attr.getInt(R.styleable.AutoLayout_layout_alignLeft, 0);
                    flags |= ALIGN_LEFT;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_alignRight)) {
                    alignRightOffset = attr.getInt(R.styleable.AutoLayout_layout_alignRight, 0);
                    flags |= ALIGN_RIGHT;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_alignTop)) {
                    alignTopOffset = attr.getInt(R.styleable.AutoLayout_layout_alignTop, 0);
                    flags |= ALIGN_TOP;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_alignBottom)) {
                    alignBottomOffset = attr.getInt(R.styleable.AutoLayout_layout_alignBottom, 0);
                    flags |= ALIGN_BOTTOM;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_leftOf)) {
                    leftOfOffset = attr.getInt(R.styleable.AutoLayout_layout_leftOf, 0);
                    flags |= LEFT_OF;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_rightOf)) {
                    rightOfOffset = attr.getInt(R.styleable.AutoLayout_layout_rightOf, 0);
                    flags |= RIGHT_OF;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_above)) {
                    aboveOffset = attr.getInt(R.styleable.AutoLayout_layout_above, 0);
                    flags |= ABOVE;
                }
                if (attr.hasValue(R.styleable.AutoLayout_layout_below)) {
                    belowOffset = attr.getInt(R.styleable.AutoLayout_layout_below, 0);
                    flags |= BELOW;
                }
            }
            // Returns the array to the shared pool; it must not be read after this.
            attr.recycle();
        }
    }

    /**
     * Same split as computeCenterHorizontal, on the AutoLayout parent's layoutHeight: a 600 px
     * parent and a 100 px view leave a half gap of 250, so bias 0.2 gives 250 - 50 = 200.
     */
    private int computeCenterVertical() {
        AutoLayout parentContainer = (AutoLayout) getParent();
        int total = parentContainer.layoutHeight;
        int selfHeight = layoutHeight;

        int result = (total - selfHeight) / 2 - (int) (((total - selfHeight) / 2) * centerVerticalBias);
        return result;
    }

    private int resolveAlignRight(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Right edges coincide: an anchor at 100 with width 300 ends at 400, so a 120
                    // px wide view gets 100 - (120 - 300) = 280 and also ends at 400, before the
                    // offset.
                    result = alignedSibling.positionLeft - (layoutWidth - alignedSibling.layoutWidth) + alignRightOffset;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Recomputes the position from zero and stores it as FrameLayout margins, which the parent's
     * FrameLayout layout then uses to place this view. It runs from onMeasure, so placement is
     * fixed during the measure pass that comes before layout.
     */
    private void applyLayoutParams(int parentWidth,
                                   int parentHeight) {
        bottomMargin = 0;
        rightMargin = 0;
        positionLeft = 0;
        positionTop = 0;

        // Each axis takes only the first rule whose bit is set, in this order; with both
        // TOP_PERCENT and BELOW set, TOP_PERCENT wins.
        if (hasFlag(CENTER_VERTICAL)) {
            positionTop = computeCenterVertical();
        } else if (hasFlag(ALIGN_TOP)) {
            positionTop = resolveAlignTop(anchorId);
        } else if (hasFlag(ABOVE)) {
            positionTop = resolveAbove(anchorId);
        } else if (hasFlag(TOP_PERCENT)) {
            // Rounds to nearest: 0.333 of 800 is 266.4, plus 0.5 is 266.9, truncated to 266.
            positionTop = (int) ((parentHeight * topPercent) + 0.5);
        } else if (hasFlag(ALIGN_BOTTOM)) {
            positionTop = resolveAlignBottom(anchorId);
        } else if (hasFlag(BELOW)) {
            positionTop = resolveBelow(anchorId);
        } else if (hasFlag(BOTTOM_PERCENT)) {
            // Puts the bottom edge bottomPercent above the parent's bottom: parent 800, view 100
            // and 0.1 give 800 - 100 - 80 = 620, so the view ends at 720.
            positionTop = (int) ((parentHeight - layoutHeight - (parentHeight * bottomPercent)) + 0.5);
        }

        if (hasFlag(CENTER_HORIZONTAL)) {
            positionLeft = computeCenterHorizontal();
        } else if (hasFlag(ALIGN_LEFT)) {
            positionLeft = resolveAlignLeft(anchorId);
        } else if (hasFlag(LEFT_OF)) {
            positionLeft = resolveLeftOf(anchorId);
        } else if (hasFlag(LEFT_PERCENT)) {
            // Fraction rules use the parentWidth passed in, the parent's measured size, while
            // centering uses the parent's layoutWidth.
            positionLeft = (int) ((parentWidth * leftPercent) + 0.5);
        } else if (hasFlag(ALIGN_RIGHT)) {
            positionLeft = resolveAlignRight(anchorId);
        } else if (hasFlag(RIGHT_OF)) {
            positionLeft = resolveRightOf(anchorId);
        } else if (hasFlag(RIGHT_PERCENT)) {
            positionLeft = (int) ((parentWidth - layoutWidth - (parentWidth * rightPercent)) + 0.5);
        }

        // Copies width and height from the current params, then replaces the margins. Setting the
        // params asks for a new layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutParams());
        params.setMargins(positionLeft, positionTop, rightMargin, bottomMargin);
        setLayoutParams(params);
    }

    private int resolveAlignTop(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Top edges coincide, plus the offset.
                    result = alignedSibling.positionTop + alignTopOffset;
                    return result;
                }
            }
        }
        return result;
    }

    private int resolveAlignBottom(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Bottom edges coincide: an anchor at top 50 with height 200 ends at 250, so
                    // an 80 px tall view gets 50 - (80 - 200) = 170 and also ends at 250.
                    result = alignedSibling.positionTop - (layoutHeight - alignedSibling.layoutHeight) + alignBottomOffset;
                    return result;
                }
            }
        }
        return result;
    }

    private int resolveLeftOf(int anchorId) {
        int result = 0;
        ViewGroup parent = ((ViewGroup) this);
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Ends where the anchor starts: an anchor at 400 and a 150 px wide view give
                    // 250, then the offset.
                    result = alignedSibling.positionLeft - layoutWidth + leftOfOffset;
                    return result;
                }
            }
        }
        return result;
    }

    private int resolveRightOf(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Starts where the anchor ends: an anchor at 100 with width 300 gives 400,
                    // plus the offset.
                    result = alignedSibling.positionLeft + alignedSibling.layoutWidth + rightOfOffset;
                    return result;
                }
            }
        }
        return result;
    }

    private int resolveAbove(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Ends at the anchor's top edge, plus the offset.
                    result = alignedSibling.positionTop - layoutHeight + aboveOffset;
                    return result;
                }
            }
        }
        return result;
    }

    private int resolveBelow(int anchorId) {
        int result = 0;
        ViewGroup parent = this;
        while (true) {
            parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
            if (parent == null) {
                break;
            }
            int c = parent.getChildCount();
            for (int i = 0; i < c; i++) {
                View child = parent.getChildAt(i);
                int id = child.getId();
                if (id == anchorId) {
                    AutoLayout alignedSibling = (AutoLayout) child;
                    // Starts at the anchor's bottom edge, plus the offset.
                    result = alignedSibling.positionTop + alignedSibling.layoutHeight + belowOffset;
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * True when any bit of the mask is set, so a combined mask such as WIDTH_PERCENT |
     * HEIGHT_PERCENT matches either.
     */
    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    protected void onLayout(boolean changed,
                            int l, int t, int r, int b) {
        // FrameLayout places each child by the margins that the child's own applyLayoutParams
        // stored during measure.
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // The parent's size from this pass is needed; a parent that has not set it yet reports 0,
        // and the view then measures like a plain FrameLayout and keeps its old margins.
        ViewGroup parent = (ViewGroup) getParent();
        int parentWidth = parent.getMeasuredWidth();
        int parentHeight = parent.getMeasuredHeight();

        if (parentWidth != 0 && parentHeight != 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // The spec sizes are the starting point: final for EXACTLY, an upper bound for
            // AT_MOST.
            layoutWidth = widthSpecSize;
            layoutHeight = heightSpecSize;

            // Custom sizing needs a size bit and nonzero spec sizes; a zero size, as with an
            // UNSPECIFIED 0 spec, falls back to FrameLayout.
            if (hasFlag(WIDTH_PERCENT | HEIGHT_PERCENT | ASPECT_RATIO) &&
                    layoutWidth != 0 && layoutHeight != 0) {
                if (hasFlag(ASPECT_RATIO)) {
                    if (hasFlag(HEIGHT_PERCENT | WIDTH_PERCENT)) {
                        // With a ratio, the height fraction takes precedence over the width
                        // fraction and the spec is ignored: parent height 600, heightPercent 0.5
                        // and ratio 1.5 give 300 high and 450 wide.
                        if (hasFlag(HEIGHT_PERCENT)) {
                            layoutHeight = (int) ((parentHeight * heightPercent) + 0.5);
                            layoutWidth = (int) ((layoutHeight * aspectRatio) + 0.5);
                        } else if (hasFlag(WIDTH_PERCENT)) {
                            layoutWidth = (int) ((parentWidth * widthPercent) + 0.5);
                            layoutHeight = (int) ((layoutWidth / aspectRatio) + 0.5);
                        }
                    } else {
                        // Without a fraction, an AT_MOST width follows the height: a height of 300
                        // with ratio 2 wants 600, which is capped to a 500 bound, so the result is
                        // 500 x 300 and the ratio no longer holds.
                        if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode != MeasureSpec.AT_MOST) {
                            layoutHeight = heightSpecSize;
                            layoutWidth = (int) ((layoutHeight * aspectRatio) + 0.5);
                            if (layoutWidth > widthSpecSize) {
                                layoutWidth = widthSpecSize;
                            }
                        } else if (widthSpecMode != MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
                            layoutWidth = widthSpecSize;
                            layoutHeight = (int) ((layoutWidth / aspectRatio) + 0.5);
                            if (layoutHeight > heightSpecSize) {
                                layoutHeight = heightSpecSize;
                            }
                        } else if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.AT_MOST) {
                            layoutWidth = widthSpecSize;
                            layoutHeight = heightSpecSize;
                            if ((layoutWidth * 1f / layoutHeight) > aspectRatio) {
                                layoutWidth = (int) ((layoutHeight * aspectRatio) + 0.5);
                            } else if ((layoutWidth * 1f / layoutHeight) < aspectRatio) {
                                layoutHeight = (int) ((layoutWidth / aspectRatio) + 0.5);
                            }
                        } else {
                            layoutWidth = widthSpecSize;
                            layoutHeight = heightSpecSize;
                        }
                    }
                } else {
                    // Without a ratio the two fractions are independent; an axis without one keeps
                    // its spec size.
                    if (hasFlag(WIDTH_PERCENT)) {
                        layoutWidth = (int) ((parentWidth * widthPercent) + 0.5);
                    }
                    if (hasFlag(HEIGHT_PERCENT)) {
                        layoutHeight = (int) ((parentHeight * heightPercent) + 0.5);
                    }
                }
                // super.onMeasure is skipped on this path, so children are measured only by
                // measureChildren against the new size.
                setMeasuredDimension(layoutWidth, layoutHeight);
                measureChildren(layoutWidth, layoutHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // A wrap-content view is placed by its measured size, not the spec's bound.
                layoutWidth = getMeasuredWidth();
                layoutHeight = getMeasuredHeight();
            }
            // Runs after the size is final, because the bottom, right and anchor rules subtract
            // this view's own size.
            applyLayoutParams(parentWidth, parentHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Moves a vertically centered view by changing its bias and recomputing margins from the
     * parent's current measured size, without measuring again; both axes are recomputed, and views
     * without CENTER_VERTICAL ignore the call. Bias 0.5 with a 600 px parent and a 100 px view
     * gives 250 - 125 = 125.
     */
    public void setCenterValueY(float value) {
        if ((flags & CENTER_VERTICAL) == CENTER_VERTICAL) {
            centerVerticalBias = value;
            ViewGroup parent = (ViewGroup) getParent();
            applyLayoutParams(parent.getMeasuredWidth(), parent.getMeasuredHeight());
        }
    }

}
