// Stand-in for ShareSDK's WeChat app-extend object, which no package registry serves.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public String extInfo;
}
