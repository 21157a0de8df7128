/*
 * Measures AspectRatioImageView directly against given MeasureSpecs, checks that
 * DetachingRecyclerView has no adapter once it leaves the window, and reads Glide's decode format.
 * Each image view gets a 200 by 100 drawable, so its aspect ratio is 2:1.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * A bare Activity, used only as a Context and a window for the views.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView imageView(String sizing, String heightRatio, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectSizing, sizing);
		// The ratios and parentView are set only together; with null ratios, only aspectSizing is
		// given.
		if (heightRatio != null) {
			attrs.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.parentView, "@id/audio_cache_notification");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		return view;
	}

	@Test
	public void aWidthDrivenImageTakesItsHeightFromTheDrawablesAspectRatio() {
		AspectRatioImageView view = imageView("width", null, null);
		// With adjustViewBounds off, ImageView does not fit its bounds to the drawable itself, so
		// the expected height has to come from the aspect sizing.
		view.setAdjustViewBounds(false);

		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

		assertEquals(300, view.getMeasuredWidth());
		// A width of 300 at 2:1 gives 300 × 100 / 200 = 150, within the 1000 AT_MOST limit.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void anImageDrivenByBothFitsTheRatiosOfTheNamedAncestor() {
		AspectRatioImageView view = imageView("width|height", "0.2", "0.5");
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.audio_cache_notification);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);

		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));

		// 160 by 80 keeps 2:1 and fits a box 0.5 × 400 = 200 wide by 0.2 × 400 = 80 high, with the
		// height as the tighter limit; both values stay under the 300 limits.
		assertEquals(160, view.getMeasuredWidth());
		assertEquals(80, view.getMeasuredHeight());

		// Without that ancestor in the window, the walk ends at the root and the specs alone size it
		ancestor.removeView(view);
		activity.setContentView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		// 300 is the whole AT_MOST width.
		assertEquals(300, view.getMeasuredWidth());
	}

	@Test
	public void theRecyclerViewDropsItsAdapterWhenDetached() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		activity.setContentView(list);
		assertNotNull(list.getAdapter());

		// Replacing the content view detaches the list from the window.
		activity.setContentView(new View(activity));

		assertNull(list.getAdapter());
	}

	@Test
	public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
		// Glide.get builds the singleton on its first call, so this also checks that Glide can be
		// built in the test.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);

		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
	}
}
