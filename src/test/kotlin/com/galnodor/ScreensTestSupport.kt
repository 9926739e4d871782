package com.galnodor

import android.os.Looper
import com.galnodor.models.Client
import com.parse.ParseUser
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (background work posts its results there). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** A signed-in passenger and their "Cliente" row, as the server holds them. */
fun signUpPassenger(): Client {
    ParseUser().apply {
        username = "ana"
        setPassword("segredo")
        email = "ana@exemplo.com.br"
        signUp()
    }
    return Client().apply {
        user = ParseUser.getCurrentUser()
        name = "Ana Souza"
        phone = "11987654321"
        email = "ana@exemplo.com.br"
        save()
    }
}
