/*
 * Replaces the listener passed to TextView.setOnEditorActionListener with a
 * TTOnEditorActionListener that wraps it, so the TextView gets the wrapper while the wrapped
 * listener is still reachable through it.
 */
package com.dalnonex.android.touchtest.aspects;

import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.listener.text.TTOnEditorActionListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public class TextViewAspect {


    @Around(value = "call(void android.widget.TextView.setOnEditorActionListener(TextView.OnEditorActionListener)) && (args(listener) && (!within(TextViewAspect)))")
    public void aroundSetOnEditorActionListener(TextView.OnEditorActionListener listener, AroundClosure ajc$aroundClosure) {
        try {
            // run() carries on with the intercepted call, using this array as its new arguments.
            ajc$aroundClosure.run(new Object[] {
                new TTOnEditorActionListener(listener)
            });
        } catch (Throwable thrown) {
            // Lets any throwable, checked or not, leave the advice unchanged even though the
            // method declares none.
            throw rethrow(thrown);
        }

    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is.
        throw (T) thrown;
    }

}
