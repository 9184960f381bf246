/*
 * Stand-in: no served androidx.core has this type. It declares the two view callbacks that OmidUtils
 * implements.
 */
package androidx.core.view;

import android.view.View;

public interface J_2 {
    void a(View view);

    void e(View view);
}
