/*
 * Creates PaymentActivity and checks three things: it has a support action bar, the first child of
 * its content root is a plain FrameLayout, and its first log line under the tag Message reports
 * success.
 */
package com.daltedor.apper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Test
    public void showsThePaymentLayoutAndLogsSuccess() {
        PaymentActivity activity = Robolectric.setupActivity(PaymentActivity.class);
        assertNotNull(activity.getSupportActionBar());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This compares exact classes, so a subclass of FrameLayout would fail the check.
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
        assertEquals("PaymentActivity_Success.", ShadowLog.getLogsForTag("Message").get(0).msg);
    }
}
