package unnamed;

import android.view.View;

public final class DrawerDragger {
    public final int edge;
    public gi1 drawerLayoutHelper;
    public final zs drawerLayout;
    public final DragCallback dragCallback;

    /**
     * Clamps the drawer's left edge. When the check with 3 holds it stays in [-width, 0],
     * otherwise in [parentWidth - width, parentWidth].
     */
    public final int clampViewPositionHorizontal(View view, int i) {
        int min;
        int max;
        int max2;
        if (this.drawerLayout.a(view, 3)) {
            min = Math.min(i, 0);
            max2 = -view.getWidth();
        } else {
            int width = this.drawerLayout.getWidth();
            min = Math.min(i, width);
            max2 = width - view.getWidth();
        }
        max = Math.max(max2, min);
        return max;
    }

    public final void updateViewOffset(View view, int i) {
        int width = view.getWidth();
        float width2;
        if (this.drawerLayout.a(view, 3)) {
            width2 = width + i;
        } else {
            width2 = this.drawerLayout.getWidth() - i;
        }
        // Open fraction: width 300 at left -75 gives (300 - 75) / 300 = 0.75. At fraction 0 the
        // view becomes INVISIBLE.
        float f = width2 / ((float) width);
        this.drawerLayout.m(view, f);
        int i2 = f == 0.0f ? 4 : 0;
        view.setVisibility(i2);
        this.drawerLayout.invalidate();
    }

    public DrawerDragger(final zs drawerLayout, final int n) {
        this.drawerLayout = drawerLayout;
        this.dragCallback = new DragCallback(5, this);
        this.edge = n;
    }
}
