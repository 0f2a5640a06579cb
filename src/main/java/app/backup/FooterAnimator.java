/*
 * Animates two footer areas of an activity. hideFooterIfVisible slides the info bar out and sets
 * it to GONE when the animation ends. setupFooterMenu loads the two animations and makes ft_menu
 * toggle the button panel between INVISIBLE and VISIBLE. At the end of each animation it swaps the
 * menu icon from theme attributes. The panel's current visibility is the state that decides which
 * animation the next tap plays.
 */
package app.backup;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.hr2g.free.R;

public class FooterAnimator {
    /**
     * Both are loaded by setupFooterMenu and reused on every toggle; they stay null until it has
     * run.
     */
    private Animation footerBtnsOutAnim, footerBtnsInAnim;

    private void hideFooterInfoBar(final Activity activity) {
        Animation outAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_hide_fotter_infobar);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only once the animation ends, so the bar stays visible while
                // sliding; until then it still reads VISIBLE, and another call starts the hide
                // again.
                activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            }
        });
        activity.findViewById(R.id.listview_footerA).startAnimation(outAnimation);
    }

    /**
     * Does nothing when the bar is GONE or INVISIBLE.
     */
    public void hideFooterIfVisible(Activity activity) {
        if(activity.findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
            hideFooterInfoBar(activity);

        }
    }

    public void setupFooterMenu(final Activity activity) {

        footerBtnsOutAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_ft_btns_out);
        footerBtnsOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel becomes VISIBLE as the show animation starts, so it can be seen
                // moving, and the click handler's state flips at once.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(
                        ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundHide_ico));
            }
        });

        footerBtnsInAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_ft_btns_in);
        footerBtnsInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the hide animation the panel goes back to INVISIBLE and the menu
                // icon is restored, ready for the next show.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(
                        ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundMenu_ico));
            }
        });

        ((ImageButton) activity.findViewById(R.id.ft_menu)).setImageResource(
                ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundMenu_ico));
        // Starting INVISIBLE puts the toggle in its closed state, which matches the menu icon just
        // set.
        activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.ft_menu).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // INVISIBLE plays the show animation and anything else plays the hide
                        // animation; because VISIBLE is set when showing starts, a tap mid-show
                        // hides the panel.
                        if(activity.findViewById(R.id.footer_btns_layout).getVisibility() ==
                                View.INVISIBLE) {
                            activity.findViewById(R.id.footer_btns_layout).startAnimation(footerBtnsOutAnim);
                        }
                        else {
                            activity.findViewById(R.id.footer_btns_layout).startAnimation(footerBtnsInAnim);
                        }
                    }
                }
        );

    }
}
