/*
 * Resolves a colour resource to its ARGB int through the given Context.
 */
package com.welrovik.neovpn.util

import android.content.Context

object ContextColors {

    fun getColor(context: Context, colorRes: Int) = context.getColor(colorRes)
}
