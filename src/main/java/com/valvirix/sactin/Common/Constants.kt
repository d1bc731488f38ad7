package com.valvirix.sactin.Common

/**
 * Values shared by the screens.
 */
object Constants {
    /** The HTTP codes the server answers a successful request with. */
    const val SERVER_SUCCESS_CODE1 = 200
    const val SERVER_SUCCESS_CODE2 = 201
}
