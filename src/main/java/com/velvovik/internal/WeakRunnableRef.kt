package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * A replaceable weak reference; setting [ref] to null drops the target for good.
 */
open class WeakRunnableRef<T>(@JvmField var ref: WeakReference<T>?)

class WeakHolder(ref: WeakReference<Any>?) : WeakRunnableRef<Any>(ref)
