/*
 * A stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean), which no package registry
 * serves: the share platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, TENCENT
}
