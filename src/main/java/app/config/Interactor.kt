/*
 * Groups three use cases; two take a SurveyRequest and one takes ReporterParams.
 */
package app.config

data class Interactor(
    val startFlowUseCase: SurveyUseCase<SurveyRequest, SurveyPair>,
    val sendToServerUseCase: SurveyUseCase<SurveyRequest, Unit>,
    val reportErrorUseCase: SurveyUseCase<ReporterParams, Unit>
)
