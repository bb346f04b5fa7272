// Stand-in for me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator
// (overscroll-decor): the bounce at the ends of a horizontal list. The stand-in keeps the view's own
// scrolling and draws no bounce.
package me.everything.android.ui.overscroll;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class HorizontalOverScrollBounceEffectDecorator {
    private final IOverScrollDecoratorAdapter adapter;

    public HorizontalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        this.adapter = adapter;
    }
}
