/*
 * c returns a HandlerDispatcher wrapping a handler that MainThreadHandler.createMainHandler builds
 * for the main Looper. It throws IllegalStateException when Looper.getMainLooper returns null; a
 * and b return fixed values.
 */
package app.dispatch;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.coroutines.m1_2;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import k7.n_2;

public final class AndroidDispatcherFactory implements n_2 {
    @Override
    public int a() {
        // Fixed at 1073741823, which is Integer.MAX_VALUE / 2 with the remainder dropped.
        return Integer.MAX_VALUE / 2;
    }

    @Override
    @NonNull
    public String b() {
        return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
    }

    @NonNull
    @Override
    public m1_2 c(@Nullable List allFactories) throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // allFactories is never consulted; the result depends only on the main Looper.
        final Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            return new HandlerDispatcher(MainThreadHandler.createMainHandler(mainLooper));
        } else throw new IllegalStateException("The main looper is not available");
    }
}
