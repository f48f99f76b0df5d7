/*
 * Lets plugin code name the support library's LinearOutSlowInInterpolator from this package.
 */
package com.valmelor.gamesdk.plugin.base.animation

typealias LinearOutSlowInInterpolator = android.support.v4.view.animation.LinearOutSlowInInterpolator
