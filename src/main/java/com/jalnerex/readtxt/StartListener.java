/*
 * Callback that BookPageFactory.prevPage invokes when paging back finds the position already at
 * the file start.
 */
package com.jalnerex.readtxt;

interface StartListener {
    void onReachStart();
}
