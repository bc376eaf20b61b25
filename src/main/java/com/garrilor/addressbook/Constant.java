/*
 * Holds static string constants: an app id, two ad-slot ids, an app-market link and a share
 * message; the last two are not final.
 */
package com.garrilor.addressbook;

public class Constant {
    //应用宝的APPID
    public static final String APPID = "YOUR_APP_ID";
    //应用宝 开屏广告位ID
    public static final String SplashPosID = "YOUR_SPLASH_POS_ID";
    //应用宝 插屏广告位ID
    public static final String InterstitialPosID = "YOUR_INTERSTITIAL_POS_ID";
    //分享
    //应用市场链接
    public static String APP_URL = "https://sj.qq.com/myapp/detail.htm?apkName=com.example.guwenguanzhi";
    //分享内容
    public static String SHARE_CONTENT = "哇喔！我发现了好棒的应用，好东西要第一时间和您分享呢~https://appgallery.cloud.huawei.com/marketshare/app/YOUR_APP_ID?locale=zh_CN";
}
