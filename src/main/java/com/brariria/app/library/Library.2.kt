package com.brariria.app.library

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.brariria.app.session.deviceName
import com.brariria.console.ConsoleClient
import com.brariria.console.ConsoleException
import com.brariria.console.PendingSignIn
import com.brariria.console.SavedTrackMap
import com.brariria.console.SetSummary
import com.brariria.console.SignIn
import com.brariria.console.Track
import com.brariria.console.TrackDetail
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Library(private val context: Context) {
    private val store = TokenStore(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val client = ConsoleClient(store.origin(), store.load()?.token)

    private val mapsDir = File(context.cacheDir, "audio")
    private val levelsDir = File(context.cacheDir, "levels")

    private val levelsMissed = ConcurrentHashMap<String, Long>()

    private val saved = File(context.filesDir, "library")

    @Volatile private var generation = 0

    private val _signIn = MutableStateFlow<SignInState>(SignInState.SignedOut)
    val signIn: StateFlow<SignInState> = _signIn

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks

    private val _sets = MutableStateFlow<List<SetSummary>>(emptyList())
    val sets: StateFlow<List<SetSummary>> = _sets

    val downloads: StateFlow<Downloads> = MutableStateFlow(Downloads())

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    val loading: StateFlow<Boolean> = MutableStateFlow(false)
    val refreshes: StateFlow<Int> = MutableStateFlow(0)

    private val setCopies = ConcurrentHashMap<String, List<Track>>()

    val setChanges: StateFlow<Int> = MutableStateFlow(0)
    private val details = ConcurrentHashMap<String, TrackDetail>()

    private val maps: MutableMap<String, SavedTrackMap> = ConcurrentHashMap()
    private val mapsOnDisk = ConcurrentHashMap.newKeySet<String>()
    private val mapAsked = ConcurrentHashMap<String, Long>()

    val storage: StateFlow<StorageUse> = MutableStateFlow(StorageUse())

    val switchProgress: StateFlow<Float?> = MutableStateFlow(null)

    @Volatile private var retry: Job? = null
    @Volatile private var retryDelayMs = 5000L

    private val _signInLink = MutableStateFlow<String?>(null)
    val signInLink: StateFlow<String?> = _signInLink

    private var claiming: Job? = null

    private val _mapRevision = MutableStateFlow(0)

    fun beginSignIn(activity: Context) {
        // Reuses a saved verifier and state if one exists, so a browser callback from an earlier
        // attempt still matches after the app restarts.
        val pending = store.peekPending()?.let { (verifier, state) -> PendingSignIn.restore(verifier, state) }
            ?: PendingSignIn.create().also { store.savePending(it.verifier, it.state) }
        _signIn.value = SignInState.Waiting
        _message.value = null
        val url = pending.url(client.base, deviceName(context))
        try {
            CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, Uri.parse(url))
        } catch (e: Exception) {
            // No browser could take the link, so it is offered for another device instead.
            claim(pending, "$url&remote=1")
        }
    }

    fun beginSignInFor() {
        if (_signIn.value is SignInState.SignedIn) return
        val pending = store.peekPending()?.let { (verifier, state) -> PendingSignIn.restore(verifier, state) }
            ?: PendingSignIn.create().also { store.savePending(it.verifier, it.state) }
        _signIn.value = SignInState.Waiting
        _message.value = null
        claim(pending, pending.url(client.base, deviceName(context)) + "&remote=1")
    }

    /** Asks the console every two seconds, for up to ten minutes, whether the sign-in at [link] was completed. */
    private fun claim(pending: PendingSignIn, link: String) {
        claiming?.cancel()
        _signInLink.value = link
        claiming = scope.launch {
            try {
                val until = System.currentTimeMillis() + 600_000L
                while (System.currentTimeMillis() < until) {
                    delay(2000L)
                    val s = try {
                        client.claim(pending.verifier) ?: continue
                    } catch (e: ConsoleException) {
                        // A 401 means the verifier will never be accepted, so polling stops and
                        // falls through to the timed-out path rather than retrying.
                        if (e.status == 401) break
                        continue
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        continue
                    }
                    // A cancel between the reply and here must not consume the pending sign-in or
                    // sign in; ensureActive makes the cancelled loop stop instead.
                    ensureActive()
                    store.takePending()
                    signedIn(s)
                    return@launch
                }
                ensureActive()
                store.takePending()
                _signIn.value = SignInState.SignedOut
                _message.value = "That sign-in took too long. Try again."
            } finally {
                // Clears the link only if it is still this loop's; a newer claim may already have
                // replaced it, and the cancelled loop's finally must not wipe that.
                _signInLink.compareAndSet(link, null)
            }
        }
    }

    fun complete(uri: Uri) {
        val state = uri.getQueryParameter("state")
        // A callback whose state does not match the saved pending sign-in is ignored, leaving any
        // sign-in in progress untouched.
        if (state == null || state != store.peekPendingState()) return
        // Taking the pending pair makes a repeated callback with the same state find nothing and
        // stop here, so a code is redeemed at most once.
        val (verifier, _) = store.takePending() ?: run {
            _signIn.value = SignInState.SignedOut
            _message.value = "That sign-in took too long. Try again."
            return
        }
        val code = uri.getQueryParameter("code")
        if (code == null) {
            _signIn.value = SignInState.SignedOut
            return
        }
        scope.launch {
            try {
                signedIn(client.redeem(code, verifier))
            } catch (e: Exception) {
                _signIn.value = SignInState.SignedOut
                _message.value = failure(e, "Sign-in failed")
            }
        }
    }

    private fun signedIn(s: SignIn) {
        client.token = s.token
        store.save(s.token, s.expiresAt, s.user)
        _signIn.value = SignInState.SignedIn(s.user)
        refresh()
    }

    fun currentSignIn(): SignIn? = store.load()?.let { SignIn(it.token, it.expiresAt, it.account) }

    fun adopt(s: SignIn): Boolean {
        val mine = store.load()
        // With a stored sign-in the offered one is never adopted; the result only says whether
        // both belong to the same email.
        if (mine != null) return mine.account.email == s.user.email
        // An already expired sign-in is refused rather than stored.
        if (s.expiresAt < System.currentTimeMillis()) return false
        signedIn(s)
        return true
    }

    fun cancelSignIn() {
        claiming?.cancel()
        store.takePending()
        _signIn.value = SignInState.SignedOut
    }

    fun abandonSignIn() {
        // While the claim loop is still polling, the waiting state stays, because that loop ends
        // it.
        if (claiming?.isActive == true) return
        if (_signIn.value == SignInState.Waiting && store.peekPendingState() != null) {
            _signIn.value = SignInState.SignedOut
        }
    }

    fun signOut() {
        // The old token is kept so the server sign-out below can still authenticate after the
        // shared client has dropped it.
        val old = client.token
        client.token = null
        // The retry backoff goes back to its 5000 ms start for the next account.
        retry?.cancel(); retryDelayMs = 5000L
        // Bumping generation under the same lock as the cache clear lets work started before
        // sign-out tell that its results are stale.
        synchronized(saved) {
            generation++
            setCopies.clear()
        }
        store.clear()
        _signIn.value = SignInState.SignedOut
        _tracks.value = emptyList()
        _sets.value = emptyList()
        details.clear()
        maps.clear(); _mapRevision.update { it + 1 }
        mapsOnDisk.clear(); mapAsked.clear()
        levelsMissed.clear(); scope.launch {
            // Deletion holds the same lock, so writes into these folders under it cannot
            // interleave with the wipe.
            synchronized(saved) { saved.deleteRecursively(); mapsDir.deleteRecursively(); levelsDir.deleteRecursively() }
            // The library subfolders are recreated at once, so later writes find their folders
            // present.
            File(saved, "details").mkdirs(); File(saved, "cues").mkdirs()
            ConsoleClient(client.base, old).signOut()
        }
    }
}
