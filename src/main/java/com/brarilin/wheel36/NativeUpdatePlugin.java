package com.brarilin.wheel36;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The native plugin that MainActivity registers under the name NativeUpdate.
 */
@CapacitorPlugin(name = "NativeUpdate")
public class NativeUpdatePlugin extends Plugin {}
