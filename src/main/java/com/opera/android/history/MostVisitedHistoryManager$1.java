package com.opera.android.history;

/**
 * Declares no fields or methods, and holds no state.
 */
class MostVisitedHistoryManager$1 {
}
