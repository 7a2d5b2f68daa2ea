/*
 * Something that reports through isReady whether it can be used.
 */
package ads

interface AdInstance {
    fun isReady(): Boolean
}
