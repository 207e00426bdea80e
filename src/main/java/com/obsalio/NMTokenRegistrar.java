/*
 * Declares one callback that registers a token using an Android Context.
 */
package com.obsalio;

import android.content.Context;

public interface NMTokenRegistrar {
    void registerToken(final Context context);
}
