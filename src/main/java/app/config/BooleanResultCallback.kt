package app.config

import com.pollfish.internal.j2_2

class BooleanResultCallback(
    val target: j2_2
): ObservableValue.Listener<Boolean?> {

    override fun onChanged(value: Boolean?) {
        // Only an explicit false triggers the call; true and null are both ignored.
        val valid = value == false

        if (valid) {
            target.g(
                true,
                false
            )
        }
    }

}
