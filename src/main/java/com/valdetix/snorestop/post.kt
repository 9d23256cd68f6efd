package com.valdetix.snorestop

/**
 * Hands the settings to AudioMonitorService and its newest figures to the main screen.
 */
object post {
    @Volatile
    private var input: InputData? = null

    @Volatile
    private var data: PostData? = null

    fun get_input(): InputData? = input

    fun put_input(inputData: InputData) {
        input = inputData
    }

    fun put_it(postData: PostData) {
        data = postData
    }

    fun get_it(): PostData? = data
}
