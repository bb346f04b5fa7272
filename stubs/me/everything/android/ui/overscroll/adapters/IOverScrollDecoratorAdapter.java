// Stand-in for me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter (overscroll-decor):
// the view a decorator works on.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;

public interface IOverScrollDecoratorAdapter {
    View getView();
}
