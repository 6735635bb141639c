/*
 * Supplies the application's newest generated file, or null, as a function value.
 */
package com.fenranix.cuso4__v1.glasses

import com.fenranix.cuso4__v1.CUSO4Application

import java.io.File

internal class NewestGenerated(private val app: CUSO4Application) : () -> File? {
    override fun invoke(): File? = app.newestGenerated()
}
