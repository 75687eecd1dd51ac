/*
 * Single-method callback: onLoaded takes no arguments and returns nothing.
 */
package com.jalnerex.readtxt;

interface LoadCallback {
    void onLoaded();
}
