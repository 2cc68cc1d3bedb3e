package unnamed;

/**
 * What started a server survey round. The survey's metered-data rules depend on the order.
 */
public enum SurveyTrigger {
    TIMER,
    URGENT,
    NETWORK
}
