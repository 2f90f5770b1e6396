package com.pelraren.downloader

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

/**
 * The TV's installer answers a committed session later, as a device does; the test then reports
 * the session's result with ShadowPackageInstaller.setSessionSucceeds or setSessionFails.
 */
@Implements(PackageInstaller.Session::class)
class DeferredInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
    }
}
