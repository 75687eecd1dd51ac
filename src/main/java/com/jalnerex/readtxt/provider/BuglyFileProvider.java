/*
 * Adds nothing to the support FileProvider; it only gives it a separate class name.
 */
package com.jalnerex.readtxt.provider;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
