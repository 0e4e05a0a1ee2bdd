package com.opera.android.feedback;

class FeedbackManager$1 {
}
