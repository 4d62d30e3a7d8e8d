/*
 * Lays out a container's children in one column or one row, giving each child a fixed percentage
 * of the space left after insets and gaps. layoutContainer places the children in order, each one
 * gap past the previous, and stretches each across the other axis. The preferred and minimum sizes
 * add up the children's sizes along the axis and take the largest size across it. If orientation
 * is neither VERTICAL nor HORIZONTAL, no child is placed and both size queries return the parent's
 * current size.
 */
package com.peltalor.migration.jtrader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class SandwichLayout implements LayoutManager {
    public static final int VERTICAL = 7;
    public static final int HORIZONTAL = 5;
    /**
     * Indexed by child order and stored as passed, so later changes to the caller's array change
     * the next layout. Shares that sum to less than 100 leave empty space after the last child.
     */
    private int[] percentages;
    private int orientation;
    private int gap;

    /**
     * Constructs a SandwichLayout given the percentage of space (in HORIZONTAL or VERTICAL) for each of the components.
     */
    public SandwichLayout(int[] percentages, int orientation, int gap) {
        this.percentages = percentages;
        this.orientation = orientation;
        this.gap = gap;
    }

    /**
     * The cast truncates toward zero. For example, 301 px at 33% is 99.33, which gives 99, so
     * leftover pixels collect after the last child.
     */
    private int getSize(int availableSpace, int percentage) {
        double quotient = percentage / 100.0;

        return (int)(availableSpace * (quotient));
    }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Component[] comps = parent.getComponents();

            // This check runs before any placement, so a container with too many children has none
            // of them moved.
            if (comps.length > percentages.length) {
                throw new RuntimeException("Number of components for a SandwichLayout should not exceed the size of the int[] of percentages passed to the constructor");
            }

            // An empty container gives minus one gap here, but the loops below then do nothing.
            int totalGap = (comps.length-1) * gap;

            Insets insets = parent.getInsets();

            if (orientation == VERTICAL) {
                int position = insets.top;
                // For example, height 300, top and bottom insets of 10, three children and a gap
                // of 5 leave 270. Shares of 50, 30 and 20 give heights 135, 81 and 54 at y = 10,
                // 150 and 236, so the last child ends at 290.
                int availableSpace = parent.getSize().height-totalGap-insets.top-insets.bottom;

                for (int i=0; i < comps.length; i++) {
                    int size = getSize(availableSpace, percentages[i]);
                    comps[i].setBounds(insets.left, position, parent.getSize().width-insets.left-insets.right, size);
                    position+=size;
                    position+=gap;
                }
            }else if (orientation == HORIZONTAL) {
                int position = insets.left;
                // Works the same way as the vertical branch, but positions advance along x and
                // each child spans the full inner height.
                int availableSpace = parent.getSize().width-totalGap-insets.left-insets.right;

                for (int i=0; i < comps.length; i++) {
                    int size = getSize(availableSpace, percentages[i]);
                    comps[i].setBounds(position, insets.top, size, parent.getSize().height-insets.top-insets.bottom);
                    position+=size;
                    position+=gap;
                }
            }
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Ignores the percentages and totals each child's own preferred size. The Math.max keeps the
     * gap total at zero for an empty container.
     */
    public Dimension preferredLayoutSize(Container parent) {
        Component[] comps = parent.getComponents();
        Insets insets = parent.getInsets();
        int totalGap = gap * Math.max(0, comps.length-1);

        if (orientation == HORIZONTAL) {
            int componentTotalWidth=0;
            int maxHeight = 0;

            for (int i=0; i < comps.length; i++) {
                componentTotalWidth += comps[i].getPreferredSize().width;
                maxHeight = maxHeight > comps[i].getPreferredSize().height ? maxHeight:comps[i].getPreferredSize().height;
            }

            int width = componentTotalWidth+totalGap+insets.left+insets.right;
            int height = maxHeight+insets.top+insets.bottom;
            return new Dimension(width, height);
        }else if (orientation == VERTICAL) {
            int componentTotalHeight=0;
            int maxWidth = 0;

            for (int i=0; i < comps.length; i++) {
                componentTotalHeight+=comps[i].getPreferredSize().height;
                maxWidth = maxWidth > comps[i].getPreferredSize().width ? maxWidth : comps[i].getPreferredSize().width;
            }

            int width = maxWidth+insets.left+insets.right;
            int height  = componentTotalHeight+totalGap+insets.top+insets.bottom;

            return new Dimension(width, height);
        } else {
            return parent.getSize();
        }

    }

    /**
     * Mirrors preferredLayoutSize but uses each child's minimum size.
     */
    public Dimension minimumLayoutSize(Container parent) {
        Component[] comps = parent.getComponents();
        Insets insets = parent.getInsets();
        int totalGap = gap * Math.max(0, comps.length-1);

        if (orientation == HORIZONTAL) {
            int componentTotalWidth=0;
            int maxHeight = 0;

            for (int i=0; i < comps.length; i++) {
                componentTotalWidth += comps[i].getMinimumSize().width;
                maxHeight = maxHeight > comps[i].getMinimumSize().height ? maxHeight:comps[i].getMinimumSize().height;
            }

            int width = componentTotalWidth+totalGap+insets.left+insets.right;
            int height = maxHeight+insets.top+insets.bottom;
            return new Dimension(width, height);
        }else if (orientation == VERTICAL) {
            int componentTotalHeight=0;
            int maxWidth = 0;

            for (int i=0; i < comps.length; i++) {
                componentTotalHeight+=comps[i].getMinimumSize().height;
                maxWidth = maxWidth > comps[i].getMinimumSize().width ? maxWidth : comps[i].getMinimumSize().width;
            }

            int width = maxWidth+insets.left+insets.right;
            int height  = componentTotalHeight+totalGap+insets.top+insets.bottom;

            return new Dimension(width, height);
        } else {
            return parent.getSize();
        }

    }
}
