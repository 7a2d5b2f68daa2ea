package ads

/**
 * The owner an adapter's ad is created for.
 */
interface AdManager {
    val managerId: String
}
