/*
 * Handles messages delivered from WeChat through the ShareSDK handler activity: a get-message
 * request starts this app's launch activity, and a shown app-extend message appears as a short
 * toast of its extInfo.
 */
package com.welroza.yooolife.flexwarm.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
	
	@Override
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
		Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
	    startActivity(iLaunchMyself);
	}
	
	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	    // Any other or missing media object is ignored.
	    if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
	        WXAppExtendObject obj = (WXAppExtendObject)msg.mediaObject;
	        Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
	    }
	}

}
