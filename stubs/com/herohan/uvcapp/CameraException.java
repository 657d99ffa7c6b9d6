// Stand-in for the UVCAndroid library (com.herohan:UVCAndroid, native, not usable here).
package com.herohan.uvcapp;

public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
