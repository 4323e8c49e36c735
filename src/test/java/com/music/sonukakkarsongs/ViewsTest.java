/*
 * Builds both custom views under Robolectric from hand-made attribute sets and checks what each
 * derives from them. The panel's duration comes from panelDuration and falls back to 300, while
 * the tint becomes an SRC_IN color filter only when the attribute is given.
 */
package com.music.sonukakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.animation.Animation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The custom views read their layout attributes through R.styleable. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void bothViewsInflateWithTheirAttributes() {
        Context context = RuntimeEnvironment.getApplication();
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "500").build());
        // Private fields are read by name through reflection, so renaming duration or
        // fadeAnimation breaks this test only when it runs.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        // The fade stays at 300 even though panelDuration is 500 here.
        assertEquals(300, fade.getDuration());
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));

        TintableImageView image = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build());
        // #ff00ff00 is opaque green, the same int as Color.GREEN.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        assertNull(new TintableImageView(context, Robolectric.buildAttributeSet().build()).getColorFilter());
    }
}
