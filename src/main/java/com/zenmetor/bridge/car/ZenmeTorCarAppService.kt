package com.zenmetor.bridge.car

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** The service the car host binds to; each connection gets a [ZenmeTorCarSession]. */
class ZenmeTorCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = ZenmeTorCarSession()
}
