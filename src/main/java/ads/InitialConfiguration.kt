package ads

/**
 * Result of a manager's initialization. [message] is null on success, otherwise the error.
 */
class InitialConfiguration(
    val message: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean
)
