package com.opera.android.history;
