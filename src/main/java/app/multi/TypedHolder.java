/*
 * Keeps two untyped values, primary and secondary, under an integer kind tag, and many kinds use
 * them as different pairs. Each constructor sets kind and stores a given pair: key-manager and
 * key-parameter state, a version-to-code cache, EGL surfaces, a byte buffer with a writer, inset
 * and dialog state, and registry entries. Each method casts primary and secondary back to the
 * types that its kind's constructor stored. A method called on a holder built for another kind
 * will generally fail on one of those casts. The surface methods c, e and g switch on kind: 23
 * takes the EGL10 path and every other value takes the EGL14 path.
 */
package app.multi;

import keyparams.KeyParameters;
import keyparams.Variant;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.crypto.tink.shaded.protobuf.e0_2;
import com.google.crypto.tink.shaded.protobuf.n_2;
import com.google.crypto.tink.shaded.protobuf.y_2;
import com.serenegiant.opengl.c_2;
import com.serenegiant.opengl.f_2;
import com.serenegiant.opengl.h_2;

import apicall.CallHost;
import apicall.ClientCall;
import apicall.PendingCallRegistry;

import availability.AvailabilityCheck;
import availability.DefaultAvailabilityCheck;

import binder.BaseProxy;
import binder.ParcelWriter;

import checks.NullChecks;

import collections.LookupMap;

import di.InstanceFactory;

import gmsclient.CompletionCallback;
import gmsclient.ServiceClient;
import gmsclient.ServiceStub;

import graphics.InsetValues;

import viewutil.PaddingValues;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

import insets.InsetsImpl;
import insets.InsetsListener;
import insets.WindowInsetsData;

import keydata.KeyDataMessage;
import keydata.MaterialType;

import keymanager.InternalKeyManager;

import keystore.KeystoreSupport;

import logging.ErrorLogger;

import markers.ConstructorMarker;

import app.mlkit.internal.Bootstrap;
import app.mlkit.internal.LayoutDirections;

import app.ml.Conditions;

import providers.InstanceProvider;

import ranges.RangeBound;

import services.ServiceConfig;
import services.ServiceLocator;

import sheet.SheetInsetsState;

import support.DialogOwner;
import support.Settings;

import tasks.CompletionListener;
import tasks.CompletionSource;
import tasks.PendingTask;

import proto.KeyFormatFactory;

/**
 * Multi-purpose holder whose behaviour depends on {@link #kind}; {@link #primary} and
 * {@link #secondary} carry the values used by that kind.
 */
public final class TypedHolder implements InstanceFactory, CompletionListener, ClientCall, InsetsListener, c_2 {
    /**
     * Set by every constructor, either directly or through delegation. c, e and g test only for
     * 23, and toString tests only for 7; elsewhere, the caller must pick the method that matches
     * the kind.
     */
    public int kind;
    /** First bundled value. */
    public Object primary;
    /** Second bundled value. */
    public Object secondary;

    /**
     * Only the kind is set, so primary and secondary stay null until a caller assigns them.
     */
    public TypedHolder(int kind, ConstructorMarker marker) {
        this.kind = kind;
    }

    /**
     * Kind 4 pairs a pending source with the registry that holds it, which lets onComplete remove
     * that exact source later.
     */
    public TypedHolder(PendingCallRegistry registry, CompletionSource source) {
        this.kind = 4;
        this.secondary = registry;
        this.primary = source;
    }

    /**
     * General form that stores both values unchanged under the caller's kind.
     */
    public TypedHolder(Object primary, int marker, Object secondary) {
        this.kind = marker;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Kind 6 keeps the owner in secondary, which is where requireHost reads the host from.
     */
    public TypedHolder(DialogOwner owner, AlertDialog dialog) {
        this.kind = 6;
        this.secondary = owner;
        this.primary = dialog;
    }

    /**
     * Kind 7 collects "name=value" entries in primary through appendParam, and toString prints
     * them after the target's simple class name. A null target is rejected by NullChecks before
     * anything is stored.
     */
    public TypedHolder(Object target) {
        this.kind = 7;
        NullChecks.require(target);
        this.secondary = target;
        this.primary = new ArrayList<>();
    }

    /**
     * Kind 11 pairs the settings with an empty LookupMap, and Bootstrap.ensure() runs after both
     * fields are set.
     */
    public TypedHolder(Settings settings) {
        this.kind = 11;
        this.secondary = new LookupMap();
        this.primary = settings;
        Bootstrap.ensure();
    }

    /**
     * Kind 12 follows the same pattern with a service config, and ServiceLocator.ensureStarted()
     * runs last.
     */
    public TypedHolder(ServiceConfig config) {
        this.kind = 12;
        this.secondary = new LookupMap();
        this.primary = config;
        ServiceLocator.ensureStarted();
    }

    /**
     * Kind 8 starts with an empty version-to-code cache and the default availability checker that
     * resolveCachedCode falls back on.
     */
    public TypedHolder() {
        DefaultAvailabilityCheck check = DefaultAvailabilityCheck.INSTANCE;
        this.kind = 8;
        this.primary = new SparseIntArray();
        this.secondary = check;
    }

    public TypedHolder(InternalKeyManager keyManager, Class primitiveClass) {
        this.kind = 17;
        // Rejects a primitive class the manager does not list, but Void.class is always accepted,
        // so a holder can be built without a concrete primitive.
        if (!keyManager.supportedPrimitives().contains(primitiveClass) && !Void.class.equals(primitiveClass)) {
            throw new IllegalArgumentException(String.format("Given internalKeyMananger %s does not support primitive class %s",
                    keyManager.toString(), primitiveClass.getName()));
        }
        this.primary = keyManager;
        this.secondary = primitiveClass;
    }

    public TypedHolder(int kind, Object argument) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.kind = kind;
        // Kind 2 gets a HashMap, 18 gets the default variant, 19 gets a loaded keystore, and any
        // other kind gets an empty string and an empty list.
        if (kind != 2) {
            if (kind != 18) {
                if (kind != 19) {
                    this.primary = "";
                    this.secondary = new ArrayList<>();
                    return;
                }
                this.primary = null;
                this.secondary = null;
                // KeystoreSupport.STATE is read before the keystore is opened.
                Object state = KeystoreSupport.STATE;
                try {
                    // Loading with a null parameter is how the "AndroidKeyStore" provider is
                    // opened. Any GeneralSecurityException or IOException becomes an unchecked
                    // IllegalStateException, and secondary may already hold the unloaded store at
                    // that point.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    this.secondary = keyStore;
                    keyStore.load(null);
                    return;
                } catch (GeneralSecurityException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // For kind 18, buildParameters still throws "Key size is not set" until primary is
            // assigned an Integer, because only the variant is preset.
            this.primary = null;
            this.secondary = Variant.DEFAULT;
            return;
        }
        // For kind 2, primary is left null.
        this.secondary = new HashMap<>();
    }

    /**
     * Shorthand for the kind-18 state: a null key size and the default variant.
     */
    public TypedHolder(ConstructorMarker marker) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this(18, (Object) null);
    }

    /**
     * Forwards to the width/height form and ignores the extra int.
     */
    public TypedHolder(h_2 eglBase, int width, int height, int unused) {
        this(eglBase, width, height);
    }

    /**
     * Forwards to the native-surface form and ignores the extra int.
     */
    public TypedHolder(h_2 eglBase, Object surface, int unused) {
        this(eglBase, surface);
    }

    public TypedHolder(h_2 eglBase, Object nativeSurface) {
        this.kind = 24;
        this.secondary = EGL14.EGL_NO_SURFACE;
        this.primary = eglBase;
        // Only these four Android surface types pass; null fails every instanceof check. Any other
        // value is rejected before any EGL call is made.
        if (!(nativeSurface instanceof Surface) && !(nativeSurface instanceof SurfaceHolder)
                && !(nativeSurface instanceof SurfaceTexture) && !(nativeSurface instanceof SurfaceView)) {
            throw new IllegalArgumentException("unsupported surface");
        }
        com.serenegiant.opengl.g_2 defaults = h_2.g;
        eglBase.getClass();
        // Attribute list passed as-is to eglCreateWindowSurface.
        int[] attributes = {12344};
        EGLSurface surface;
        try {
            surface = EGL14.eglCreateWindowSurface(eglBase.c, (EGLConfig) eglBase.a.a, nativeSurface, attributes, 0);
            // A null result and the no-surface sentinel are both treated as failure; the EGL error
            // code is read, and for code 12299 the named message is logged first.
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                int error = EGL14.eglGetError();
                if (error == 12299) {
                    Log.e("h", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }
                throw new RuntimeException("createWindowSurface failed error=" + error);
            }
            eglBase.o(surface);
        } catch (Exception e) {
            Log.e("h", "eglCreateWindowSurface", e);
            throw new IllegalArgumentException(e);
        }
        // Set only after creation succeeded, so a failed constructor never leaves a live surface
        // in the field.
        this.secondary = surface;
    }

    public TypedHolder(h_2 eglBase, int width, int height) {
        this.kind = 24;
        this.secondary = EGL14.EGL_NO_SURFACE;
        this.primary = eglBase;
        // If either dimension is zero or negative, a 1x1 size is used instead; for example, width
        // 0 with height 480 gives h_2.h(eglBase, 1, 1).
        if (width > 0 && height > 0) {
            this.secondary = h_2.h(eglBase, width, height);
        } else {
            this.secondary = h_2.h(eglBase, 1, 1);
        }
    }

    public TypedHolder(f_2 eglBase, int width, int height, int unused) {
        this(eglBase, width, height);
    }

    public TypedHolder(f_2 eglBase, Object surface, int unused) {
        this(eglBase, surface);
    }

    /**
     * Kind 23 mirrors kind 24 for the EGL10 helper type f_2. It runs the same surface-type check,
     * but creation goes through f_2.h.
     */
    public TypedHolder(f_2 eglBase, Object nativeSurface) {
        this.kind = 23;
        this.secondary = EGL10.EGL_NO_SURFACE;
        this.primary = eglBase;
        if (!(nativeSurface instanceof Surface) && !(nativeSurface instanceof SurfaceHolder)
                && !(nativeSurface instanceof SurfaceTexture) && !(nativeSurface instanceof SurfaceView)) {
            throw new IllegalArgumentException("unsupported surface");
        }
        this.secondary = f_2.h(eglBase, nativeSurface);
    }

    public TypedHolder(f_2 eglBase, int width, int height) {
        this.kind = 23;
        this.secondary = EGL10.EGL_NO_SURFACE;
        this.primary = eglBase;
        // As with kind 24, a non-positive width or height falls back to 1x1.
        if (width > 0 && height > 0) {
            this.secondary = f_2.i(eglBase, width, height);
        } else {
            this.secondary = f_2.i(eglBase, 1, 1);
        }
    }

    public TypedHolder(int size, int unused) {
        this(size);
    }

    /**
     * Kind 21 holds a byte array of exactly size bytes in secondary and an n_2 built over that
     * array in primary. serializeKey writes through primary and then takes the bytes from
     * secondary.
     */
    public TypedHolder(int size) {
        this.kind = 21;
        byte[] buffer = new byte[size];
        this.secondary = buffer;
        this.primary = new n_2(buffer, size);
    }

    /**
     * Both bounds are null-checked through getClass() before they are stored.
     */
    public TypedHolder(RangeBound first, RangeBound second) {
        this.kind = 14;
        first.getClass();
        second.getClass();
        Conditions.check(0.0F <= 0.0F);
        this.primary = first;
        this.secondary = second;
    }

    /**
     * Produces the kind-11 holder with fresh settings.
     */
    public static TypedHolder create() {
        return new TypedHolder(new Settings());
    }

    /**
     * Only for kind 7, where primary is the list. Each call adds one entry built by
     * ErrorLogger.concat from the name, "=" and String.valueOf(value), so a null value adds the
     * text "null".
     */
    public final void appendParam(String name, Object value) {
        ((List) this.primary).add(ErrorLogger.concat(name, "=", String.valueOf(value)));
    }

    /**
     * Needs an Integer key size in primary and a Variant in secondary. Each missing part throws
     * its own GeneralSecurityException, and the size is checked first.
     */
    public final KeyParameters buildParameters() throws GeneralSecurityException {
        Integer num = (Integer) this.primary;
        if (num == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        Variant variant = (Variant) this.secondary;
        if (variant == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new KeyParameters(num, variant);
    }

    /**
     * Passes the stored surface to the helper and then sets the GL viewport from origin 0,0 to the
     * width and height the helper reports for that surface. A helper field value of 2 or more (d
     * or e) selects GLES20, and lower values select GLES10.
     */
    public final void c() {
        switch (kind) {
            case 23 -> {
                f_2 eglBase = (f_2) this.primary;
                javax.microedition.khronos.egl.EGLSurface surface = (javax.microedition.khronos.egl.EGLSurface) this.secondary;
                com.serenegiant.opengl.e_2 defaults = f_2.f;
                eglBase.p(surface);
                if (((f_2) this.primary).d >= 2) {
                    GLES20.glViewport(0, 0, f_2.j((f_2) this.primary, surface), f_2.k((f_2) this.primary, surface));
                } else {
                    GLES10.glViewport(0, 0, f_2.j((f_2) this.primary, surface), f_2.k((f_2) this.primary, surface));
                }
            }
            default -> {
                h_2 eglBase = (h_2) this.primary;
                EGLSurface surface = (EGLSurface) this.secondary;
                com.serenegiant.opengl.g_2 defaults = h_2.g;
                eglBase.o(surface);
                if (((h_2) this.primary).e >= 2) {
                    GLES20.glViewport(0, 0, h_2.i((h_2) this.primary, surface), h_2.j((h_2) this.primary, surface));
                } else {
                    GLES10.glViewport(0, 0, h_2.i((h_2) this.primary, surface), h_2.j((h_2) this.primary, surface));
                }
            }
        }
    }

    /**
     * Expects a kind-17 holder. The key format is parsed, validated and turned into a new key,
     * whose bytes are set as the value beside the manager's type URL and material type.
     */
    public final KeyDataMessage serializeKey(com.google.crypto.tink.shaded.protobuf.j_2 serializedFormat) throws GeneralSecurityException {
        try {
            KeyFormatFactory factory = ((InternalKeyManager) this.primary).keyFactory();
            y_2 format = factory.parseFormat(serializedFormat);
            factory.validateFormat(format);
            y_2 key = factory.createKey(format);
            com.google.crypto.tink.shaded.protobuf.w_2 builder = KeyDataMessage.newBuilder();
            String typeUrl = ((InternalKeyManager) this.primary).typeUrl();
            // builder.f() is called before each of the three setters, which all write into
            // builder.e, and the same order is kept for the type URL, the value and the material
            // type.
            builder.f();
            KeyDataMessage.setTypeUrl((KeyDataMessage) builder.e, typeUrl);
            key.getClass();
            com.google.crypto.tink.shaded.protobuf.i_2 value;
            try {
                // The size reported by key.b(null) fixes the buffer length for a temporary kind-21
                // holder, and key.g then writes into that holder's writer.
                int length = key.b(null);
                TypedHolder output = new TypedHolder(length, 0);
                key.g((n_2) output.primary);
                n_2 stream = (n_2) output.primary;
                // A non-zero difference between the writer's two fields means the buffer was not
                // filled as the size promised, which raises the "Did not write as much data as
                // expected." error.
                if (stream.e - stream.f != 0) {
                    throw new IllegalStateException("Did not write as much data as expected.");
                }
                // The value is built from the kind-21 holder's byte array once the write is
                // complete.
                value = new com.google.crypto.tink.shaded.protobuf.i_2((byte[]) output.secondary);
            } catch (IOException e) {
                throw new RuntimeException(key.c("ByteString"), e);
            }
            builder.f();
            KeyDataMessage.setValue((KeyDataMessage) builder.e, value);
            MaterialType materialType = ((InternalKeyManager) this.primary).materialType();
            builder.f();
            KeyDataMessage.setMaterialType((KeyDataMessage) builder.e, materialType);
            return (KeyDataMessage) builder.b();
        } catch (e0_2 e) {
            throw new GeneralSecurityException("Unexpected proto", e);
        }
    }

    /**
     * Releases the held surface after the helper call (q or p). If a real surface is held,
     * no-surface and no-context are made current first, and then the surface is destroyed.
     */
    public final void e() {
        switch (kind) {
            case 23 -> {
                ((f_2) this.primary).q();
                f_2 eglBase = (f_2) this.primary;
                javax.microedition.khronos.egl.EGLSurface surface = (javax.microedition.khronos.egl.EGLSurface) this.secondary;
                javax.microedition.khronos.egl.EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
                if (surface != noSurface) {
                    eglBase.a.eglMakeCurrent(eglBase.b, noSurface, noSurface, EGL10.EGL_NO_CONTEXT);
                    eglBase.a.eglDestroySurface(eglBase.b, surface);
                } else {
                    eglBase.getClass();
                }
                // Resetting to the sentinel makes a second call skip the destroy step.
                this.secondary = noSurface;
            }
            default -> {
                ((h_2) this.primary).p();
                h_2 eglBase = (h_2) this.primary;
                EGLSurface surface = (EGLSurface) this.secondary;
                eglBase.getClass();
                EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
                if (surface != noSurface) {
                    EGL14.eglMakeCurrent(eglBase.c, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
                    EGL14.eglDestroySurface(eglBase.c, surface);
                }
                this.secondary = EGL14.EGL_NO_SURFACE;
            }
        }
    }

    /**
     * Kind with a SheetInsetsState in primary and the view's original padding in secondary.
     * Original padding is added to the insets on every call, so repeated calls do not stack inset
     * values.
     */
    @Override
    public final WindowInsetsData onApplyInsets(View view, WindowInsetsData insets) {
        SheetInsetsState state = (SheetInsetsState) this.primary;
        PaddingValues initialPadding = (PaddingValues) this.secondary;
        int start = initialPadding.start;
        int end = initialPadding.end;
        int bottom = initialPadding.bottom;
        state.getClass();
        InsetsImpl impl = insets.impl;
        InsetValues systemInsets = impl.getInsets(7);
        InsetValues gestureInsets = impl.getInsets(32);
        // The top of the type-7 insets is stored on the behavior as field w before any padding is
        // computed.
        BottomSheetBehavior bottomSheetBehavior = state.behavior;
        bottomSheetBehavior.w = systemInsets.top;
        boolean rtl = LayoutDirections.isRtl(view);
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        boolean fitBottom = bottomSheetBehavior.o;
        // When fitBottom is set, the bottom inset is saved on the behavior and added to the
        // original bottom padding; for example, an inset of 48 with bottom 16 gives padding 64.
        if (fitBottom) {
            bottomSheetBehavior.v = insets.bottomInset();
            paddingBottom = bottomSheetBehavior.v + bottom;
        }
        // In right-to-left layout, the left side takes the original end padding rather than start;
        // for example, start 16, end 8 and left inset 0 give 16 in left-to-right layout and 8 in
        // right-to-left layout.
        if (bottomSheetBehavior.p) {
            paddingLeft = (rtl ? end : start) + systemInsets.left;
        }
        if (bottomSheetBehavior.q) {
            paddingRight = (!rtl ? end : start) + systemInsets.right;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean marginsChanged = false;
        // Each margin is written only when its flag is set and the value differs, so
        // setLayoutParams runs once at most and only when something changed.
        if (bottomSheetBehavior.s && marginLayoutParams.leftMargin != systemInsets.left) {
            marginLayoutParams.leftMargin = systemInsets.left;
            marginsChanged = true;
        }
        if (bottomSheetBehavior.t && marginLayoutParams.rightMargin != systemInsets.right) {
            marginLayoutParams.rightMargin = systemInsets.right;
            marginsChanged = true;
        }
        if (bottomSheetBehavior.u && marginLayoutParams.topMargin != systemInsets.top) {
            marginLayoutParams.topMargin = systemInsets.top;
            marginsChanged = true;
        }
        if (marginsChanged) {
            view.setLayoutParams(marginLayoutParams);
        }
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        boolean applyGestureInset = state.applyGestureInset;
        if (applyGestureInset) {
            bottomSheetBehavior.m = gestureInsets.bottom;
        }
        // The behavior's O() is called only if a bottom or gesture value was stored.
        if (fitBottom || applyGestureInset) {
            bottomSheetBehavior.O();
        }
        return insets;
    }

    /**
     * Swaps the stored surface's buffers. On failure, the EGL error is read and discarded, and no
     * exception is raised.
     */
    public final void g() {
        switch (kind) {
            case 23 -> {
                f_2 eglBase = (f_2) this.primary;
                javax.microedition.khronos.egl.EGLSurface surface = (javax.microedition.khronos.egl.EGLSurface) this.secondary;
                if (!eglBase.a.eglSwapBuffers(eglBase.b, surface)) {
                    eglBase.a.eglGetError();
                }
            }
            default -> {
                h_2 eglBase = (h_2) this.primary;
                EGLSurface surface = (EGLSurface) this.secondary;
                if (!EGL14.eglSwapBuffers(eglBase.c, surface)) {
                    EGL14.eglGetError();
                }
            }
        }
    }

    @Override
    public final Object get() {
        // Both providers are read on every call, so each get() builds a new PresetRepository from
        // the current context and settings binding.
        return new PresetRepository((Context) ((InstanceProvider) this.primary).get(), (SettingsBinding) ((InstanceProvider) this.secondary).get());
    }

    /** Null-checks the owner's host and then always throws. */
    public final void requireHost() {
        ((CallHost) ((DialogOwner) this.secondary).host).getClass();
        throw null;
    }

    /**
     * Kind 8 only. Both arguments are null-checked, and the client's version (from client.h()) is
     * the cache key, with -1 meaning not cached.
     */
    public final int resolveCachedCode(Context context, com.google.android.gms.common.internal.a_2 client) {
        NullChecks.require(context);
        NullChecks.require(client);
        int version = client.h();
        int code = ((SparseIntArray) this.primary).get(version, -1);
        if (code != -1) {
            return code;
        }
        // 0 when a higher cached version already resolved to 0, otherwise ask the checker
        code = 0;
        // Example: with a cache of {300: 0} and version 200, key 300 is above 200 and maps to 0,
        // so 0 is returned without a check. With {300: 5}, the checker is asked.
        int index = 0;
        while (true) {
            if (index >= ((SparseIntArray) this.primary).size()) {
                code = -1;
                break;
            }
            int keyAt = ((SparseIntArray) this.primary).keyAt(index);
            if (keyAt > version && ((SparseIntArray) this.primary).get(keyAt) == 0) {
                break;
            }
            index++;
        }
        // The loop sets -1 only when no higher cached version resolved to 0. Whichever code
        // results is cached under the version, so the next call with that version returns at once.
        if (code == -1) {
            code = ((AvailabilityCheck) this.secondary).checkVersion(context, version);
        }
        ((SparseIntArray) this.primary).put(version, code);
        return code;
    }

    /**
     * Wraps the completion source in a callback and sends one parcel to the client's proxy. The
     * parcel holds the interface token, the callback and a null interface, in that order, and is
     * sent with transaction code 6.
     */
    @Override
    public final void accept(com.google.android.gms.common.internal.a_2 client, Object result) {
        com.google.android.gms.common.internal.a_2 serviceClient = (ServiceClient) client;
        CompletionSource source = (CompletionSource) result;
        CompletionCallback callback = new CompletionCallback(source);
        BaseProxy proxy = (ServiceStub) serviceClient.l();
        android.support.v4.media.session.a_2.x(this.secondary);
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(proxy.descriptor);
        ParcelWriter.writeInterface(parcel, callback);
        ParcelWriter.writeInterface(parcel, null);
        proxy.transact(parcel, 6);
    }

    /**
     * Kind 4 only. This removes the pending source this holder was built with from its registry
     * once the task completes.
     */
    @Override
    public final void onComplete(PendingTask task) {
        ((PendingCallRegistry) this.secondary).pending.remove((CompletionSource) this.primary);
    }

    /**
     * Only kind 7 gets a custom string; every other kind uses Object.toString.
     */
    @Override
    public final String toString() {
        return switch (kind) {
            case 7 -> {
                StringBuilder sb2 = new StringBuilder(100);
                // Output starts with the target's simple class name and "{". Entries are separated
                // by ", " with none after the last, so an empty list gives "Name{}".
                sb2.append(this.secondary.getClass().getSimpleName() + '{');
                List list = (List) this.primary;
                int size = list.size();
                for (int i2 = 0; i2 < size; i2++) {
                    sb2.append((String) ((List) this.primary).get(i2));
                    if (i2 < size - 1) {
                        sb2.append(", ");
                    }
                }
                sb2.append('}');
                yield sb2.toString();
            }
            default -> super.toString();
        };
    }
}
