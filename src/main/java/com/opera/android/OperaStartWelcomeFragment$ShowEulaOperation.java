package com.opera.android;

/**
 * Carries no data; posting it through EventDispatcher is the request to show the EULA.
 */
class OperaStartWelcomeFragment$ShowEulaOperation {
}
