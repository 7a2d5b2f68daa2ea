/*
 * Keeps a singly linked list of callbacks with no equal items twice: add appends at the tail,
 * remove unlinks the first equal node and clear drops the head. Writers are synchronized, while
 * head and peek read the volatile head without a lock, and a removed node keeps its nextNode, so a
 * reader standing on it can still walk on.
 */
package com.velvovik.sdk.base

/**
 * A list of callbacks that may be walked node by node while callbacks remove themselves.
 */
class CallbackHolder<T> {

    class Node<T>(private val item: T) {
        internal var nextNode: Node<T>? = null
        fun value(): T = item
        fun next(): Node<T>? = nextNode
    }

    @Volatile
    private var first: Node<T>? = null

    fun head(): Node<T>? = first

    fun peek(): T? = first?.value()

    @Synchronized
    fun add(item: T) {
        val node = Node(item)
        var last = first
        if (last == null) {
            first = node
            return
        }
        while (true) {
            // Equality, not identity, decides a duplicate, and an equal item is not added again.
            if (last!!.value() == item) return
            last = last.nextNode ?: break
        }
        last!!.nextNode = node
    }

    @Synchronized
    fun remove(item: T) {
        var previous: Node<T>? = null
        var node = first
        while (node != null) {
            if (node.value() == item) {
                if (previous == null) first = node.nextNode else previous.nextNode = node.nextNode
                return
            }
            previous = node
            node = node.nextNode
        }
    }

    @Synchronized
    fun clear() {
        first = null
    }
}
