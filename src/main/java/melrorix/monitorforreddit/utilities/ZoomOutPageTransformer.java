package melrorix.monitorforreddit.utilities;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages beside the centre one shrink and fade as they move off it.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // position is -1 for the page just left of the centre, 0 at the centre, 1 just right.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
            return;
        }
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Shrinking leaves a gap towards the centre page; shifting the page closes it.
        float gap = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? gap : -gap);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
