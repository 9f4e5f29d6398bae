/*
 * Listens to all activity lifecycle events of the Application but acts only on resumes; app holds
 * the Application only while a wait is registered, and a later start replaces both lambdas.
 */
package com.solvivo.paymentlinks.plugins

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Waits for the next resumed activity of the app that [accept] takes, and hands it to [done] once. */
internal class ResumeWaiter : Application.ActivityLifecycleCallbacks {
    private var app: Application? = null
    private var accept: (Activity) -> Boolean = { false }
    private var done: (Activity) -> Unit = {}

    /** Drops an earlier wait. */
    fun start(context: Context, accept: (Activity) -> Boolean = { true }, done: (Activity) -> Unit) {
        app?.unregisterActivityLifecycleCallbacks(this)
        this.accept = accept
        this.done = done
        // Callbacks are registered on the Application, so the wait sees every activity of the app,
        // not only the one in context.
        app = (context.applicationContext as Application).apply { registerActivityLifecycleCallbacks(this@ResumeWaiter) }
    }

    override fun onActivityResumed(activity: Activity) {
        // Rejected activities keep the wait active.
        if (!accept(activity)) return
        // Unregistering before done lets done start a new wait without it being undone here.
        app?.unregisterActivityLifecycleCallbacks(this)
        app = null
        done(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
