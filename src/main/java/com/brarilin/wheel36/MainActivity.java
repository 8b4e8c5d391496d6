/*
 * Capacitor host activity that registers both native plugins before the bridge starts, so
 * JavaScript can call them.
 */
package com.brarilin.wheel36;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity 需要注册自定义插件，这是应用原生能力的入口。
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 自定义插件必须在 super.onCreate() 之前注册
        registerPlugin(NativeUpdatePlugin.class);
        registerPlugin(LoginCardStoragePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
