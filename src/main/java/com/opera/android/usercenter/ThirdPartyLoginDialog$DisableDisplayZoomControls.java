package com.opera.android.usercenter;
