/*
 * Launches WXEntryActivity with a request kind and extra info in its intent. A show request must
 * toast the extra info and finish; a get request must start MainActivity.
 */
package com.welroza.yooolife.flexwarm.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welroza.yooolife.flexwarm.MainActivity;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private WXEntryActivity open(String request, String extInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtra(WechatHandlerActivity.EXTRA_REQUEST, request);
        intent.putExtra(WechatHandlerActivity.EXTRA_EXT_INFO, extInfo);
        // Only create() runs, so the checks see what the activity does in onCreate.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    @Test
    public void aShowRequestShowsItsExtInfo() {
        WXEntryActivity activity = open("show", "hello from WeChat");
        assertEquals("hello from WeChat", ShadowToast.getTextOfLatestToast());
        // isFinishing confirms the activity called finish after showing the toast.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGetRequestStartsTheApp() {
        WXEntryActivity activity = open("get", null);
        // The next started activity is the one the get request launched; Robolectric records it
        // without running it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
