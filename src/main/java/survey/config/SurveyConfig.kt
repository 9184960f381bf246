/*
 * Holds the SDK settings, which are built only through the fluent Builder. The Builder collects an
 * API key, a test-mode flag, an auto-show flag and optional listeners. build() rejects an empty
 * key and passes these values to the private constructor. Every other property is a fixed getter
 * that returns a constant or null. SurveyManager reads the listener properties from the built
 * object to wire up its callbacks.
 */
package survey.config

import android.view.ViewGroup

import com.pollfish.builder.Platform
import com.pollfish.builder.Position

import survey.model.SurveyClosedListener
import survey.model.SurveyCompletionListener
import survey.model.SurveyDismissListener
import survey.model.SurveyEventListener
import survey.model.SurveyRewardListener
import survey.model.SurveyStateListener
import survey.model.SurveyStopListener

/**
 * Provide access to the configuration object of the SDK
 */
class SurveyConfig private constructor(
    val apiKey: String,
    val testMode: Boolean?,
    val isAutoShow: Boolean,
    val surveyClosedListener: SurveyClosedListener?,
    val surveyEventListener: SurveyEventListener?,
    val surveyCompletionListener: SurveyCompletionListener?,
    val surveyStateListener: SurveyStateListener?,
    val surveyRewardListener: SurveyRewardListener?,
    val surveyStopListener: SurveyStopListener?
) {

    /**
     * This property and the ones below it have no backing field. Each getter returns the same
     * constant on every read, so none of them can be changed through the Builder.
     */
    val userIdentifier: String?
        get() = null

    val marginDp: Int
        get() = 8

    val position: Position
        get() = Position.BOTTOM_RIGHT

    val isVisibleOnStart: Boolean
        get() = false

    val platform: Platform?
        get() = null

    val dismissListener: SurveyDismissListener?
        get() = null

    val customParams: String?
        get() = null

    val locale: String?
        get() = null

    /**
     * Fixed at -1; no Builder setter can change it.
     */
    val requestCode: Int
        get() = -1

    val container: ViewGroup?
        get() = null

    /**
     * SurveyConfig [Builder] class.
     *
     * @property apiKey Your API KEY.
     */
    class Builder(private val apiKey: String) {

        /**
         * A null value means setTestMode was never called, and the built config keeps that null.
         */
        private var testMode: Boolean? = null

        /**
         * The default is false, so surveys are not auto-shown unless setAutoShow(true) is called.
         */
        private var autoShow: Boolean = false

        private var surveyClosedListener: SurveyClosedListener? = null

        private var surveyEventListener: SurveyEventListener? = null

        private var surveyCompletionListener: SurveyCompletionListener? = null

        private var surveyStateListener: SurveyStateListener? = null

        private var surveyRewardListener: SurveyRewardListener? = null

        private var surveyStopListener: SurveyStopListener? = null

        /**
         * Build [SurveyConfig].
         *
         * @return the configuration to pass.
         */
        fun build(): SurveyConfig {
            // Only a zero-length key is rejected; a key made only of whitespace passes this check.
            if (apiKey.isEmpty()) {
                throw IllegalArgumentException("`API KEY should not be empty`")
            }
            // Named arguments are used, so the order here need not match the order of the
            // constructor parameters.
            return SurveyConfig(
                apiKey = apiKey,
                testMode = testMode,
                surveyClosedListener = surveyClosedListener,
                surveyEventListener = surveyEventListener,
                surveyCompletionListener = surveyCompletionListener,
                surveyStateListener = surveyStateListener,
                surveyRewardListener = surveyRewardListener,
                surveyStopListener = surveyStopListener,
                isAutoShow = autoShow
            )
        }

        /**
         * Each setter stores its value and returns this same Builder so calls can be chained.
         * Passing null clears a listener set earlier.
         */
        fun setSurveyCompletionListener(surveyCompletionListener: SurveyCompletionListener?): Builder {
            this.surveyCompletionListener = surveyCompletionListener
            return this
        }

        fun setSurveyRewardListener(surveyRewardListener: SurveyRewardListener?): Builder {
            this.surveyRewardListener = surveyRewardListener
            return this
        }

        fun setSurveyClosedListener(surveyClosedListener: SurveyClosedListener?): Builder {
            this.surveyClosedListener = surveyClosedListener
            return this
        }

        fun setSurveyStateListener(surveyStateListener: SurveyStateListener?): Builder {
            this.surveyStateListener = surveyStateListener
            return this
        }

        fun setSurveyEventListener(surveyEventListener: SurveyEventListener?): Builder {
            this.surveyEventListener = surveyEventListener
            return this
        }

        fun setSurveyStopListener(surveyStopListener: SurveyStopListener?): Builder {
            this.surveyStopListener = surveyStopListener
            return this
        }

        /**
         * The parameter is non-null, so once this is called testMode can never return to null.
         */
        fun setTestMode(param: Boolean): Builder {
            this.testMode = param
            return this
        }

        fun setAutoShow(param: Boolean): Builder {
            this.autoShow = param
            return this
        }
    }
}
