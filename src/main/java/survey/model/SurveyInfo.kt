/*
 * An immutable holder for the figures of one survey; every field may be null.
 */
package survey.model

data class SurveyInfo(
    val cpa: Int?,
    val ir: Int?,
    val loi: Int?,
    val surveyClass: String?,
    val rewardName: String?,
    val rewardValue: Int?,
    val remainingCompletes: Int?
) {

    /**
     * Only non-null fields are listed. For example, SurveyInfo(cpa = 5, all other fields null)
     * prints "SurveyInfo : [", a newline, "\tsurveyCPA: 5", a newline, then "]". If every field is
     * null, the result is just the header line followed by "]".
     */
    override fun toString(): String {
        return buildString {
            appendLine("SurveyInfo : [")
            append(if (cpa != null) "\tsurveyCPA: $cpa\n" else "")
            append(if (ir != null) "\tsurveyIR: $ir\n" else "")
            append(if (loi != null) "\tsurveyLOI: $loi\n" else "")
            append(if (surveyClass != null) "\tsurveyClass: $surveyClass\n" else "")
            append(if (rewardName != null) "\trewardName: $rewardName\n" else "")
            append(if (rewardValue != null) "\trewardValue: $rewardValue\n" else "")
            append(if (remainingCompletes != null) "\tremainingCompletes: $remainingCompletes\n" else "")
            append(']')
        }
    }
}
