/*
 * Loads the app's content catalogue from Firestore and republishes it as RxJava observables:
 * ordered collections, playlists filtered by the current user's access, session bundles with their
 * sessions, and a minimum app version. prefetchContent starts every load, and snapshot listeners
 * then keep the subjects current. Each BehaviorSubject replays its latest value to new
 * subscribers. Playlists and bundles are cached unfiltered and refiltered whenever either the
 * content or the user changes; neither is published until a user has arrived. Each session bundle
 * is assembled from a top-level bundles listener plus one nested listener for that bundle's
 * sessions.
 */
package com.valsavia.sense.store

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.android.gms.tasks.Task
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.User
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class CollectionsStore(private val store: FirebaseFirestore, private val userStore: UserStore) {

    /**
     * Resolved on first access, so the debug flag and preference are read once, when the first
     * load runs; every later query uses that same root.
     */
    private val appRef by lazy {
        if (SenseApplication.isDebug && SenseApplication.sharedPrefs.shouldUseProductionContent()) {
            store.collection("daylight_x").document("app")
        } else {
            store.collection("daylight_1").document("app")
        }
    }

    /**
     * Latest user from userStore; while it is null, updatePlaylist and updateBundles publish
     * nothing.
     */
    private var user: User? = null
    private val orderedCollectionsSubject = BehaviorSubject.create<List<Collection>>()
    val orderedCollections: Observable<List<Collection>> = orderedCollectionsSubject

    /**
     * Unfiltered list from the last playlists snapshot, kept so it can be refiltered when the user
     * changes.
     */
    private var allPlaylists: List<Playlist> = listOf()
    val playlistsSubject = BehaviorSubject.create<List<Playlist>>()
    val playlists: Observable<List<Playlist>> = playlistsSubject

    /**
     * Bundles keyed by document id, filled as each bundle's sessions arrive; the linked map keeps
     * insertion order for the published list.
     */
    private var bundles: MutableMap<String, SessionBundle> = linkedMapOf()
    private val sessionBundlesSubject = BehaviorSubject.create<List<SessionBundle>>()
    /**
     * Consecutive equal lists are not re-emitted to subscribers.
     */
    val sessionBundles: Observable<List<SessionBundle>> = sessionBundlesSubject.distinctUntilChanged()
    /**
     * Document count of the latest bundles snapshot, compared with bundles.size to decide when to
     * publish; null when that snapshot is null, and then the sizes never match.
     */
    private var totalNumberSessionBundles: Int? = 0
    /**
     * Nested sessions listeners, one per bundle.
     */
    private val sessionsListeners = arrayListOf<ListenerRegistration>()

    private val minVersionSubject = BehaviorSubject.create<Long>()
    val minVersionObservable: Observable<Long> = minVersionSubject.distinctUntilChanged()

    companion object {
        // Duration key used for a session document without ui_duration.
        const val DEFAULT_SESSION_DURATION = 5
    }

    /**
     * Each call adds another user subscription and another set of snapshot listeners.
     */
    fun prefetchContent() {
        checkMinVersion()
        observeUser()
        loadOrderedCollections()
        loadPlaylists()
        loadSessionBundles()
    }

    /**
     * Reads a fixed daylight_1 path rather than appRef, so the debug content switch does not
     * change it; failures are only logged.
     */
    private fun checkMinVersion() {
        store.collection("daylight_1")
                .document("app")
                .collection("configuration")
                .document("android")
                .get()
                .addOnSuccessListener {
                    // Nothing is emitted when the document or field is absent.
                    it?.get("min_version_code")?.let { minVersionSubject.onNext(it as Long) }
                }
                .addOnFailureListener {
                    Logger.logException(it)
                }
    }

    private fun observeUser() {
        // Each user emission refilters both cached lists against the new access rights.
        userStore.userObservable.subscribe {
            user = it
            updatePlaylist()
            updateBundles()
        }
    }

    private fun updatePlaylist() {
        user?.let { user ->
            playlistsSubject.onNext(allPlaylists.filter { shouldAdd(user, it.access) })
        }
    }

    private fun updateBundles() {
        user?.let { user ->
            sessionBundlesSubject.onNext(bundles.values.filter { shouldAdd(user, it.access) })
        }
    }

    /**
     * True when the item's access list shares any entry with the user's; a user with an empty
     * access list counts as having only "all". Example: user access [] with item ["all","premium"]
     * gives true, item ["premium"] gives false; an empty item list always gives false.
     */
    private fun shouldAdd(user: User, accessList: List<String>): Boolean {
        return accessList.any {
            val userAccess = if (user.access.isEmpty()) {
                listOf("all")
            } else {
                user.access
            }
            userAccess.contains(it)
        }
    }

    private fun loadOrderedCollections() {
        appRef.collection("collections_2")
                .orderBy("order")
                .addSnapshotListener { snapshot, _ ->
                    val collections = arrayListOf<Collection>()
                    // A null snapshot leaves the list empty, and that empty list is still
                    // published.
                    snapshot?.documents?.forEach {
                        val collection = it.toObject(Collection::class.java)!!
                        // The document id is not among the mapped fields, so it is copied in after
                        // mapping.
                        collection.id = it.id
                        collections.add(collection)
                    }
                    orderedCollectionsSubject.onNext(collections)
                }
    }

    private fun loadPlaylists() {
        appRef.collection("playlists")
                .addSnapshotListener { snapshot, _ ->
                    val loadedPlaylists = arrayListOf<Playlist>()
                    snapshot?.documents?.forEach {
                        val playlist = it.toObject(Playlist::class.java)!!
                        playlist.id = it.id
                        loadedPlaylists.add(playlist)
                    }
                    // Stored unfiltered so observeUser can refilter it later.
                    allPlaylists = loadedPlaylists
                    updatePlaylist()
                }
    }

    private fun loadSessionBundles() {
        appRef.collection("session_bundles")
                .addSnapshotListener { snapshot, _ ->
                    totalNumberSessionBundles = snapshot?.documents?.size
                    // Each snapshot registers the sessions listeners anew, so the earlier ones end.
                    sessionsListeners.forEach { it.remove() }
                    sessionsListeners.clear()
                    // Bundles whose document is gone are dropped; the others are replaced below.
                    snapshot?.documents?.map { it.id }?.let { bundles.keys.retainAll(it) }
                    snapshot?.documents?.forEach {
                        val sessionBundle = it.toObject(SessionBundle::class.java)!!
                        sessionBundle.id = it.id
                        // Set from the document after mapping; the cast requires is_free to be a
                        // boolean.
                        sessionBundle.isFree = it.get("is_free") as Boolean
                        getSessionsForBundle(sessionBundle)
                    }
                }
    }

    private fun getSessionsForBundle(sessionBundle: SessionBundle) {
        // One map per bundle listener, shared by all its snapshots: entries are added or
        // overwritten, never removed, and two sessions with the same duration keep only the last
        // one read.
        val sessions: HashMap<Int, String> = hashMapOf()
        sessionsListeners += getSessionsForBundleQuery(sessionBundle.id)
                .addSnapshotListener { snapshot, _ ->
                    snapshot?.documents?.forEach {
                        // Example: ui_duration 10 stores sessions[10] = document id; a missing
                        // field uses key 5.
                        val duration = it.getLong("ui_duration")?.toInt() ?: DEFAULT_SESSION_DURATION
                        sessions[duration] = it.id
                    }
                    sessionBundle.sessions = sessions
                    // Replaces any earlier entry for this id, including one kept by retainAll.
                    bundles[sessionBundle.id] = sessionBundle
                    // Bundles are published only once every top-level bundle has reported its
                    // sessions, so observers never see a partial set. A later snapshot replaces
                    // the bundle by its id and publishes again.
                    if (bundles.size == totalNumberSessionBundles) {
                        updateBundles()
                    }
                }
    }

    /**
     * Uses appRef, so callers see the same debug or production content as the listeners.
     */
    fun getSessionBundleRef(): CollectionReference {
        return appRef.collection("session_bundles")
    }

    /**
     * One-off fetch of a single bundle document; the caller handles the Task result.
     */
    fun getSessionBundleById(sessionBundleId: String): Task<DocumentSnapshot> {
        return appRef.collection("session_bundles")
                .document(sessionBundleId)
                .get()
    }

    private fun getSessionsForBundleQuery(sessionBundleId: String): Query {
        return appRef.collection("session_bundles")
                .document(sessionBundleId)
                .collection("sessions")
    }
}
