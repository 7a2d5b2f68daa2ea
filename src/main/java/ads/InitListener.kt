/*
 * A single-method interface, so a lambda can receive a manager's InitialConfiguration.
 */
package ads

fun interface InitListener {
    fun onInitResult(result: InitialConfiguration)
}
