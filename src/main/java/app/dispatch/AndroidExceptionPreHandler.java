/*
 * On Android versions below API 28 (P), U passes an exception to the handler returned by Thread's
 * static getUncaughtExceptionPreHandler. That method is found by reflection on first use and
 * cached in _preHandler. From API 28 on, U does nothing.
 */
package app.dispatch;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.coroutines.a0_2;
import app.coroutines.z_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import o6.j_2;

public final class AndroidExceptionPreHandler extends o6.a_2 implements a0_2 {
    // Holds this until the reflective lookup ran; afterwards the found method or null.
    private volatile Object _preHandler = this;

    public AndroidExceptionPreHandler() {
        super(z_2.d);
    }

    public void U(@NonNull j_2 context, @NonNull Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)  {

            @Nullable
            Object _preHandler = this._preHandler;
            @Nullable
            Method method;
            // Any value other than this means the lookup already ran. A cached null stops later
            // calls from retrying the reflection.
            if (_preHandler != this) {
                method = (Method) _preHandler;
            } else {
                try {
                    method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

                    // Only a public static method is kept, since it is later invoked with a null
                    // receiver.
                    if (!(Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()))) method = null;
                } catch (Throwable ignored) {
                    method = null;
                }

                this._preHandler = method;
            }
            @Nullable
            Object invoke;
            // An exception thrown inside the invoked method reaches the caller of U wrapped in
            // InvocationTargetException.
            if (method != null) invoke = method.invoke(null);  /*Invoke method if it's not null*/ else invoke = null;

            @Nullable
            Thread.UncaughtExceptionHandler preHandler;
            if (invoke instanceof Thread.UncaughtExceptionHandler) preHandler = (Thread.UncaughtExceptionHandler) invoke;
            else preHandler = null;

            // Reports the exception against whichever thread is calling U.
            if (preHandler != null) preHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
