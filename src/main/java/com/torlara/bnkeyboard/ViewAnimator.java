/*
 * Slides a view down by its own height while fading it out, or back up while fading it in, each
 * over 200 ms. hide ends by marking the view gone and restoring its alpha and translation, so show
 * starts from a reset view. show needs a measured height and defers the animation when the view
 * has none yet.
 */
package com.torlara.bnkeyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewAnimator
{

    public static void hide(final View view)
    {
        view.animate()
        .setDuration( 200 )
                .translationY( view.getHeight() )
                .alpha( 0.0f )
                .setListener( new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd( Animator animation )
                    {
                        view.setVisibility( View.GONE );
                        view.setAlpha( 1.0f );
                        view.setTranslationY( 0 );
                    }
                } );
    }

    public static void show(final View view)
    {
        view.setVisibility( View.VISIBLE );
        view.setAlpha( 0.0f );
        // Before the first layout the height is 0, so sliding from it would not move the view; the
        // post defers the start so the height is read later.
        if ( view.getHeight() > 0 )
            animateIn( view );
        else
            view.post( new Runnable()
            {
                             @Override
                             public void run()
                             {
                                 animateIn( view );
                             }
                         } );


    }

    private static void animateIn(final View view)
    {
        view.setTranslationY( view.getHeight() );
        view.animate()
        .translationY( 0 )
                .alpha( 1.0f )
                .setDuration( 200 )
                .setListener( new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd( Animator animation )
                    {
                        view.setVisibility( View.VISIBLE );
                        view.setAlpha( 1.0f );
                    }
                } );
    }
}
