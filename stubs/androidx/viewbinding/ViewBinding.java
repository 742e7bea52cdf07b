// Stand-in for androidx.databinding:viewbinding, which no registry serves: the one interface powermenu needs.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
