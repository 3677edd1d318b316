/*
 * Measures AspectRatioImageView under an exact 200 x 300 spec with a 40 x 20 drawable, a 2:1
 * ratio, to pin how the drivenDimensions attribute picks the size and how an ancestor with the
 * recycler id, scaled by widthRatio and heightRatio, caps the space. The last test reaches Glide's
 * private getDecodeFormat by reflection to check the format the app's module sets.
 */
package com.gallevel.hinawi.androapp2020;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends CleanSandbox
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 40 x 20 image and the given app attributes, measured in a 200 x 300 space. */
    private View measure(String driven, FrameLayout parent, String... ratios)
    {
        // Builds the attributes as they would come from layout XML, values given as strings.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.drivenDimensions, driven);
        if (ratios.length > 0)
        {
            attrs.addAttribute(R.attr.referenceViewId, "@id/recycler").addAttribute(R.attr.widthRatio, ratios[0])
                    .addAttribute(R.attr.heightRatio, ratios[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(40);
        image.setIntrinsicHeight(20);
        view.setImageDrawable(image);
        // Only the reference test passes a parent, giving the view an ancestor to find by id.
        if (parent != null) parent.addView(view);

        // Both specs are EXACTLY, yet the expected sizes differ from 200 x 300, so the view
        // overrides the spec.
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view)
    {
        // Compares one string so that a failure shows both dimensions at once.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void widthDrivenTakesTheWidthAndKeepsTheRatio()
    {
        // Width 200, height 200 * 20 / 40 = 100.
        assertSize(200, 100, measure("width", null));
    }

    @Test
    public void heightDrivenTakesTheHeightAndKeepsTheRatio()
    {
        // Height 300, width 300 * 40 / 20 = 600, even though the space is only 200 wide.
        assertSize(600, 300, measure("height", null));
    }

    @Test
    public void bothDrivenFitsInsideTheSpace()
    {
        // 600 x 300 does not fit inside 200 x 300, so the width limits it to 200 x 100.
        assertSize(200, 100, measure("width|height", null));
    }

    @Test
    public void referenceViewTimesRatioCapsTheSpace()
    {
        // ancestor 100 x 400: half its width, all its height
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(100, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);

        // Space becomes 100 * 0.5 = 50 by min(300, 400 * 1.0) = 300; keeping 2:1 inside that gives
        // 50 x 25.
        assertSize(50, 25, measure("width|height", parent, "0.5", "1.0"));
    }

    @Test
    public void glideLoadsTheModuleFromTheManifest() throws Exception
    {
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the instance; the expected format is the one the app's module sets.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
