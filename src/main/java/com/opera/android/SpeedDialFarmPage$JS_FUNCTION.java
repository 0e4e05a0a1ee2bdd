/*
 * Page script operations that buildJsCall turns into javascript: URLs for runJs.
 */
package com.opera.android;

enum SpeedDialFarmPage$JS_FUNCTION {
    SPEEDDIAL_ADDED,
    SPEEDDIAL_REMOVED,
    UPDATE_CACHE,
    CLOSE_INPUT
}
