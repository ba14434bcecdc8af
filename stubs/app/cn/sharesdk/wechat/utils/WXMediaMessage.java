// Stand-in for ShareSDK's WeChat message, which no package registry serves.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public Object mediaObject;
}
