/*
 * Observes a nullable Boolean and, only on false, calls updateState(true, false) on the view.
 */
package app.config

import com.pollfish.internal.SurveyView

class BooleanResultCallback(
    val target: SurveyView
): ValueObservable.Observer<Boolean?> {

    override fun onChanged(value: Boolean?) {
        // Null and true both leave the view untouched.
        val valid = value == false

        if (valid) {
            target.updateState(
                true,
                false
            )
        }
    }

}
