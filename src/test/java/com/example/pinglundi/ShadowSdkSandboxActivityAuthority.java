/*
 * Robolectric shadow that answers every sandbox-activity check with false, whatever the context or
 * intent.
 */
package com.example.pinglundi;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Robolectric's package manager does not answer getSdkSandboxPackageName, which
// LocalActivityManager.startActivity asks on SDK 35; no tab activity is a sandbox activity.
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// The arguments are never read, so every intent counts as an ordinary activity intent.
		return false;
	}
}
