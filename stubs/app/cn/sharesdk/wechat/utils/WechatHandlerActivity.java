// Stand-in for ShareSDK's WeChat handler activity, which no package registry serves.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by WeChat. The starting intent says what it asks for: EXTRA_REQUEST "show" hands the
 * message to onShowMessageFromWXReq, anything else to onGetMessageFromWXReq. EXTRA_EXT_INFO, when
 * present, becomes the message's WXAppExtendObject.
 */
public class WechatHandlerActivity extends Activity {
    public static final String EXTRA_REQUEST = "cn.sharesdk.wechat.utils.EXTRA_REQUEST";
    public static final String EXTRA_EXT_INFO = "cn.sharesdk.wechat.utils.EXTRA_EXT_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXMediaMessage msg = new WXMediaMessage();
        String extInfo = getIntent().getStringExtra(EXTRA_EXT_INFO);
        if (extInfo != null) {
            WXAppExtendObject obj = new WXAppExtendObject();
            obj.extInfo = extInfo;
            msg.mediaObject = obj;
        }
        if ("show".equals(getIntent().getStringExtra(EXTRA_REQUEST))) {
            onShowMessageFromWXReq(msg);
        } else {
            onGetMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
