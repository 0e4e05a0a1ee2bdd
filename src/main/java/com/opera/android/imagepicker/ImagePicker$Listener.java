package com.opera.android.imagepicker;
