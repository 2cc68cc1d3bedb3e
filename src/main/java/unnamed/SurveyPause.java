package unnamed;

/**
 * Why a survey round is skipped: a short tag and the detail for the log.
 */
public final class SurveyPause {
    public final String tag;
    public final String detail;

    public SurveyPause(String tag, String detail) {
        this.tag = tag;
        this.detail = detail;
    }
}
