package com.opera.android.pushsdk;

import org.android.agoo.mezu.MeizuPushReceiver;

//Umeng SDK Wrapper, umeng platform intent will be call these classes.
public class UmengMeizuReceiver extends MeizuPushReceiver {
}
