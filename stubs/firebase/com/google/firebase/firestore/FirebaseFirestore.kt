// Stand-in for com.google.firebase:firebase-firestore, which is not served here: an in-memory Firestore with
// only the members the app calls. Writes apply at once and their tasks (play-services-tasks) complete at
// once; snapshot listeners get the current state when added and after each write that changes what they
// watch, on the main thread, as the real client delivers them.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.lang.reflect.Modifier

class FirebaseFirestore private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = HashMap<String, MutableSet<Watch>>()

    private inner class Watch(val read: () -> Any?, val deliver: (Any?) -> Unit) {
        @Volatile var active = true
        var last: Any? = this
        fun check() {
            val now = read()
            if (now == last) return
            last = now
            main.post { if (active) deliver(now) }
        }
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun docs(collection: String): Map<String, Map<String, Any?>> =
        synchronized(this) { collections[collection].orEmpty().toMap() }

    // Applies a change to one document under the lock (null result deletes it), then tells the watchers.
    internal fun write(collection: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> =
        synchronized(this) {
            val docs = collections.getOrPut(collection) { LinkedHashMap() }
            // A change that throws ends in a task failed with that very exception, such as the
            // IllegalStateException for updating a missing document, where the real client fails
            // it with a FirebaseFirestoreException whose code is NOT_FOUND.
            val updated = try { change(docs[id]) } catch (e: Exception) { return Tasks.forException(e) }
            if (updated == null) docs.remove(id) else docs[id] = updated
            (watches[collection].orEmpty() + watches["$collection/$id"].orEmpty()).forEach { it.check() }
            Tasks.forResult(null)
        }

    // Watches what read() returns and hands each new value to the listener as make() turns it into a snapshot.
    internal fun <R, T> listen(key: String, read: () -> R, make: (R) -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val watch = Watch(read) { listener.onEvent(make(it as R), null) }
            watches.getOrPut(key) { mutableSetOf() } += watch
            watch.check()
            ListenerRegistration { synchronized(this) { watch.active = false; watches[key]?.remove(watch) } }
        }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList()
) {
    /**
     * The field name is looked up as one literal key, so a dotted path never reaches a nested
     * field as in Firestore, and values match only by Kotlin equality, so an Int never equals a
     * stored Long.
     */
    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to value))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.listen(path, { db.docs(path).filter { (_, data) -> filters.all { (f, v) -> data[f] == v } } },
            { docs -> QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(id, data) }) }, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(documentPath: String) = DocumentReference(db, path, documentPath)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    private val id: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.docs(collection)[id]))

    /**
     * FieldValue.delete() in a set without SetOptions just drops the field here, where the real
     * client throws IllegalArgumentException.
     */
    fun set(data: Map<String, Any?>, options: SetOptions? = null): Task<Void> =
        db.write(collection, id) { old -> merge(if (options != null) old.orEmpty() else emptyMap(), data) }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        update(mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { it[0] as String to it[1] })

    // Dotted paths reach into nested maps; updating a missing document fails, as in Firestore.
    fun update(data: Map<String, Any?>): Task<Void> = db.write(collection, id) { old ->
        old ?: throw IllegalStateException("NOT_FOUND: No document to update: $collection/$id")
        data.entries.fold(old) { doc, (path, value) -> withPath(doc, path.split('.'), value) }
    }

    fun delete(): Task<Void> = db.write(collection, id) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.listen("$collection/$id", { db.docs(collection)[id] }, { DocumentSnapshot(id, it) }, listener)

    private fun merge(old: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> =
        data.entries.fold(old) { doc, (key, value) -> withPath(doc, listOf(key), value) }

    private fun withPath(doc: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
        val key = path.first()
        val result = doc.toMutableMap()
        @Suppress("UNCHECKED_CAST")
        when {
            path.size > 1 && value === FieldValue.delete() && doc[key] !is Map<*, *> -> {}
            path.size > 1 -> result[key] = withPath(doc[key] as? Map<String, Any?> ?: emptyMap(), path.drop(1), value)
            value === FieldValue.delete() -> result.remove(key)
            // Uses the client's clock at once, not the server's time on commit.
            value === FieldValue.serverTimestamp() -> result[key] = Timestamp.now()
            value is Map<*, *> -> result[key] = merge(doc[key] as? Map<String, Any?> ?: emptyMap(), value as Map<String, Any?>)
            else -> result[key] = value
        }
        return result
    }
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists() = fields != null
    fun getString(field: String) = fields?.get(field) as String?
    fun getBoolean(field: String) = fields?.get(field) as Boolean?

    // Fills a new instance field by field name (the app's @PropertyName names equal its field names).
    fun <T> toObject(valueType: Class<T>): T? {
        val fields = fields ?: return null
        val target = valueType.getDeclaredConstructor().newInstance()
        valueType.declaredFields.filter { !Modifier.isStatic(it.modifiers) && fields[it.name] != null }.forEach { f ->
            val v = fields.getValue(f.name)
            f.isAccessible = true
            // Nested maps are set as they are, not turned into objects, and a Timestamp is never
            // turned into a Date, as the real mapper does.
            f.set(target, when (f.type) {
                Long::class.javaPrimitiveType -> (v as Number).toLong()
                Double::class.javaPrimitiveType -> (v as Number).toDouble()
                Int::class.javaPrimitiveType -> (v as Number).toInt()
                else -> v
            })
        }
        return target
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge() = MERGE
    }
}

class FieldValue private constructor() {
    companion object {
        private val DELETE = FieldValue()
        private val SERVER_TIMESTAMP = FieldValue()
        @JvmStatic fun delete() = DELETE
        @JvmStatic fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)
