// Replacement for the Guillotine menu library's GuillotineAnimation (com.yalantis:guillotine, not
// served): a click on the opening view shows the menu view, a click on the closing view or
// close() hides it. No animation: the start delay and the action bar view are not used.
package com.yalantis.guillotine.animation;

import android.view.View;

public class GuillotineAnimation {

    private final View guillotineView;

    private GuillotineAnimation(GuillotineBuilder builder) {
        guillotineView = builder.guillotineView;
        builder.guillotineOpeningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guillotineView.setVisibility(View.VISIBLE);
            }
        });
        builder.guillotineClosingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (builder.closedOnStart) {
            close();
        }
    }

    public void close() {
        guillotineView.setVisibility(View.GONE);
    }

    public static class GuillotineBuilder {

        private final View guillotineView;
        private final View guillotineClosingView;
        private final View guillotineOpeningView;
        private boolean closedOnStart;

        public GuillotineBuilder(View guillotineView, View guillotineClosingView, View guillotineOpeningView) {
            this.guillotineView = guillotineView;
            this.guillotineClosingView = guillotineClosingView;
            this.guillotineOpeningView = guillotineOpeningView;
        }

        public GuillotineBuilder setStartDelay(long startDelay) {
            return this;
        }

        public GuillotineBuilder setActionBarViewForAnimation(View actionBarView) {
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
