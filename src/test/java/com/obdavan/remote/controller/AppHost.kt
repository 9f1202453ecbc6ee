package com.obdavan.remote.controller

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** Start command (README): runs [AppRun] under Robolectric outside `mvn test` and exits with its result. */
object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(AppRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
