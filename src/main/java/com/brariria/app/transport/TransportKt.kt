/*
 * Names the local-network runtime permission and checks whether a given context currently holds
 * it.
 */
@file:JvmName("TransportKt")

package com.brariria.app.transport

import android.content.Context
import android.content.pm.PackageManager

/** The runtime permission for local network access. */
const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

/**
 * Only an exact PERMISSION_GRANTED result counts; any other result gives false.
 */
fun hasLocalNetwork(context: Context) =
    context.checkSelfPermission(LOCAL_NETWORK_PERMISSION) ==
        PackageManager.PERMISSION_GRANTED
