/*
 * Base classes for plugin screens and presenters. Fragments and presenters keep every Retrofit
 * call handed to superviseCall and cancel them together: fragments in onDestroy, presenters in
 * onClear.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import retrofit2.Call

open class BaseActivity : FragmentActivity()

/**
 * Supervised calls are cancelled when the fragment is destroyed.
 */
open class BaseFragment : Fragment() {

    private val mCalls = mutableListOf<Call<*>>()

    fun <T> superviseCall(call: Call<T>): Call<T> = call.also { mCalls.add(it) }

    /**
     * Renamed on the JVM because the extension's receiver compiles to a Call parameter, which
     * would otherwise give it the same signature as superviseCall(call).
     */
    @JvmName("superviseThisCall")
    fun <T> Call<T>.superviseCall(): Call<T> = superviseCall(this)

    override fun onDestroy() {
        // Cancels every supervised call, then empties the list.
        mCalls.forEach { it.cancel() }
        mCalls.clear()
        super.onDestroy()
    }
}

interface BasePresenter

/**
 * Supervised calls are cancelled by onClear.
 */
open class ComponentPresenter : BasePresenter {

    private val mCalls = mutableListOf<Call<*>>()

    fun <T> superviseCall(call: Call<T>): Call<T> = call.also { mCalls.add(it) }

    /**
     * Cancels every supervised call and empties the list, so the presenter can supervise new calls
     * afterwards.
     */
    fun onClear() {
        mCalls.forEach { it.cancel() }
        mCalls.clear()
    }
}

interface LoadIndicatorView {
    fun showLoadIndicator()

    fun dismissLoadIndicator()
}
