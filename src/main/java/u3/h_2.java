package u3;

import com.google.android.gms.tasks.OnSuccessListener;

/** Play services' OnSuccessListener under the short name the decompiled files use: {@code j} is onSuccess. */
public interface h_2 extends OnSuccessListener<Object> {
    void j(Object obj);

    @Override
    default void onSuccess(Object result) {
        j(result);
    }
}
