// Stand-in for androidx.databinding:viewbinding's ViewBinding: getRoot answers the binding's root view.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
