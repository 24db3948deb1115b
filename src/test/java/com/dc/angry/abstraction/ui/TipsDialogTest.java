/*
 * Robolectric tests of TipsDialog's builder and of the LTR views, run against a freshly set-up
 * plain Activity. They check the title and content texts, which button views are shown or hidden,
 * the which-codes passed to click listeners, and the width each dialog model picks. They also
 * check back-press handling and horizontal mirroring under a right-to-left locale.
 */
package com.dc.angry.abstraction.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.dc.angry.abstraction.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TipsDialogTest {
    /**
     * Built once per test instance; JUnit creates a new instance for each test method, so each
     * test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void builderShowsTextsAndReportsEachButton() {
        List<Integer> clicks = new ArrayList<>();
        int[] dismissed = {0};
        TipsDialog dialog = new TipsDialog.Builder(activity)
                .setTitleRes(R.string.app_name)
                .setContentRes(R.string.dc_dialog_common_tips_ok)
                .setPositiveButton(R.string.dc_dialog_common_tips_ok, (d, which) -> clicks.add(which))
                .setNegativeButton(R.string.dc_dialog_common_tips_cancel, (d, which) -> clicks.add(which))
                .setDismissListener(() -> dismissed[0]++)
                .create();
        dialog.show();

        assertEquals("GoK", text(dialog, R.id.dc_dialog_common_tips_title));
        assertEquals("OK", text(dialog, R.id.dc_dialog_common_tips_content));
        assertEquals(View.GONE, dialog.findViewById(R.id.dc_dialog_common_tips_single).getVisibility());
        dialog.findViewById(R.id.dc_dialog_common_tips_left).performClick();
        dialog.findViewById(R.id.dc_dialog_common_tips_right).performClick();
        dialog.dismiss();
        // The left button reports which 1 and the right button 2, in click order, and dismissing
        // calls the dismiss listener exactly once.
        assertEquals(List.of(1, 2), clicks);
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void singleButtonAndModelsPickTheirLayout() {
        List<Integer> clicks = new ArrayList<>();
        // Indexed by model number 1 to 3, so slot 0 stays unused.
        int[] widths = new int[4];
        for (int model : new int[]{1, 2, 3}) {
            TipsDialog dialog = new TipsDialog.Builder(activity).setDialogModel(model).showSingleButton(true)
                    .setSingleButton(R.string.dc_dialog_common_tips_cancel, (d, which) -> clicks.add(which))
                    .create();
            dialog.show();
            View single = dialog.findViewById(R.id.dc_dialog_common_tips_single);
            assertEquals(View.VISIBLE, single.getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.dc_dialog_common_tips_left).getVisibility());
            assertEquals("Cancel", ((TextView) single).getText().toString());
            single.performClick();
            // The width of the single button's parent layout is what varies by model.
            widths[model] = ((View) single.getParent()).getLayoutParams().width;
            dialog.dismiss();
        }
        // The single button reports which 3 under every model.
        assertEquals(List.of(3, 3, 3), clicks);
        // Higher model numbers give narrower button containers: model 3 is the narrowest and model
        // 1 the widest.
        assertTrue(widths[3] < widths[2] && widths[2] < widths[1]);
    }

    @Test
    public void backPressIsKeptOnlyWhenIntercepted() {
        // The default builder intercepts back presses, so this dialog stays showing.
        TipsDialog kept = new TipsDialog.Builder(activity).create();
        kept.show();
        kept.onBackPressed();
        assertTrue(kept.isShowing());

        TipsDialog closed = new TipsDialog.Builder(activity).interceptBackPressed(false).create();
        closed.show();
        closed.onBackPressed();
        assertFalse(closed.isShowing());
    }

    @Test
    public void ltrViewsFlipOnlyUnderRightToLeftLocale() {
        // Arabic is a right-to-left locale, English a left-to-right one.
        Context rtl = withLocale(new Locale("ar"));
        Context ltr = withLocale(Locale.ENGLISH);
        // A scaleX of -1 means the view is mirrored horizontally.
        assertEquals(-1f, new LTRView(rtl).getScaleX(), 0f);
        assertEquals(-1f, new LTRImageView(rtl).getScaleX(), 0f);
        assertEquals(1f, new LTRView(ltr).getScaleX(), 0f);
        assertEquals(1f, new LTRImageView(ltr).getScaleX(), 0f);
    }

    private Context withLocale(Locale locale) {
        // Copies the activity's configuration and changes only the locale, so the two contexts
        // differ only in layout direction.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(locale);
        return activity.createConfigurationContext(configuration);
    }

    private static String text(TipsDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
