package com.vungle.ads.internal

import android.content.Context
import com.vungle.ads.internal.platform.Platform

/**
 * Looks up the [Platform] service from the SDK's [ServiceLocator] each time it is invoked.
 */
internal class PlatformServiceProvider(
    private val context: Context,
) : () -> Platform? {
    /**
     * Resolved anew on every call rather than captured once at construction.
     */
    override fun invoke(): Platform? = ServiceLocator.getInstance(context).getService(Platform::class.java)
}
