/*
 * Overrides Robolectric's service-intent check with one that depends on the target SDK the running
 * application declares. Apps targeting Lollipop or later keep the shadow's refusal. Older targets
 * only get a log warning for implicit intents, and their services still start.
 */
package com.tallemex.nextaxi.android;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's service rule as Android has it, for every run (registered in robolectric.properties):
 * the platform refuses an implicit service intent only when the app targets Lollipop (21) or
 * later; Robolectric 4.18.1's ShadowContextImpl refuses it whatever the app targets. This app
 * targets 17 (and Robolectric reads that from the manifest), so the platform rule is put back.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TargetSdkContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// An intent with neither a component nor a package is implicit; for pre-Lollipop targets
		// it is logged and then allowed through, not refused.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
		else if (service.getComponent() == null && service.getPackage() == null)
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
	}
}
