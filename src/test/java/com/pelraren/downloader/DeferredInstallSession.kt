package com.pelraren.downloader

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.util.concurrent.ConcurrentLinkedQueue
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
        committed.add(ReflectionHelpers.getField(this, "sessionId"))
    }

    companion object {
        /**
         * The committed sessions in order; the installs run on other threads, and the shadows
         * are not for reading from the test thread meanwhile.
         */
        val committed = ConcurrentLinkedQueue<Int>()
    }
}
