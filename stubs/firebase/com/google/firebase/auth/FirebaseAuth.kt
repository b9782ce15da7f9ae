// Stand-in for com.google.firebase:firebase-auth, which is not served here, with only the members the app
// calls. The app never signs in to Firebase Auth, so there is never a current user and nothing to notify.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = null

    fun signOut() {}
    fun addAuthStateListener(listener: AuthStateListener) {}
    fun removeAuthStateListener(listener: AuthStateListener) {}

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    companion object {
        private val shared = FirebaseAuth()
        @JvmStatic fun getInstance() = shared
    }
}

abstract class FirebaseUser {
    abstract val email: String?
}
