/*
 * Declares an empty package-private class with no members.
 */
package com.opera.android.upgrade_manager;

class UpgradeSettings$Key {}
