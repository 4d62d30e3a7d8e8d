/*
 * Checks SandwichLayout in both orientations on one parent with a 5-pixel gap and unequal
 * empty-border insets, so that a swapped axis or inset shows up as wrong bounds. It also checks
 * that the preferred and minimum sizes add the children along the layout axis, take the largest
 * child across it, and add the gap and insets.
 */
package com.peltalor.migration.jtrader;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.junit.Test;

public class SandwichLayoutTest {

    /**
     * The minimum size is half the preferred size, so 40x10 gives 20x5, which keeps the
     * minimum-size sums apart from the preferred ones.
     */
    private static JPanel slice(int width, int height) {
        JPanel slice = new JPanel();
        slice.setPreferredSize(new Dimension(width, height));
        slice.setMinimumSize(new Dimension(width / 2, height / 2));
        return slice;
    }

    @Test
    public void slicesByPercentageLessGapAndInsetsAndAddsUpSizes() {
        for (int orientation : new int[] { SandwichLayout.HORIZONTAL, SandwichLayout.VERTICAL }) {
            JPanel parent = new JPanel(new SandwichLayout(new int[] { 70, 30 }, orientation, 5));
            parent.setBorder(BorderFactory.createEmptyBorder(1, 2, 3, 4));
            parent.add(slice(40, 10));
            parent.add(slice(20, 30));
            parent.setSize(210, 110);
            parent.doLayout();

            boolean across = orientation == SandwichLayout.HORIZONTAL;
            // 210 - 5 - 2 - 4 = 199 across, 110 - 5 - 1 - 3 = 101 down; fractions are cut off.
            Rectangle first = across ? new Rectangle(2, 1, 139, 106) : new Rectangle(2, 1, 204, 70);
            // Across, the second slice starts at 2 + 139 + 5 = 146. Down, it starts at 1 + 70 + 5
            // = 76, and each slice gets the full inner cross size, 204 wide or 106 high.
            Rectangle second = across ? new Rectangle(146, 1, 59, 106) : new Rectangle(2, 76, 204, 30);
            assertEquals(first, parent.getComponent(0).getBounds());
            assertEquals(second, parent.getComponent(1).getBounds());

            // 6 is the left and right insets, 2 + 4, and 4 is the top and bottom, 1 + 3. The cross
            // size is the larger child, for example height max(10, 30) = 30 when laid out across.
            assertEquals(across ? new Dimension(40 + 5 + 20 + 6, 30 + 4) : new Dimension(40 + 6, 10 + 5 + 30 + 4),
                    parent.getPreferredSize());
            assertEquals(across ? new Dimension(20 + 5 + 10 + 6, 15 + 4) : new Dimension(20 + 6, 5 + 5 + 15 + 4),
                    parent.getMinimumSize());
        }
    }
}
