/*
 * Stand-in for Toro 3's ToroUtil (im.ene.toro, not served): the share of a player's view that is
 * visible inside its parent.
 */
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /** 0 when the player's view is not on screen, 1 when all of it shows within the parent. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        float area = (float) view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area <= 0 || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        if (parent instanceof View) {
            Rect parentRect = new Rect();
            if (!((View) parent).getGlobalVisibleRect(parentRect) || !visible.intersect(parentRect)) {
                return 0;
            }
        }
        return visible.width() * (float) visible.height() / area;
    }
}
