/*
 * Runs one of several single-argument functions, chosen by the integer code given at construction.
 * The branches cover building descriptors, formatting a JSON map entry, testing for null,
 * filtering by type, mapping zip entries, falling back from a DataStore corruption and looking up
 * serializers. Each branch casts the argument to its own expected type, so an argument of the
 * wrong type throws ClassCastException. The secondary constructor always selects code 9.
 */
package androidx.savedstate.serialization

import android.util.Log

import androidx.datastore.core.CorruptionException
import androidx.lifecycle.n_2
import androidx.work.impl.utils.PreferenceUtils

import serializers.SerializationSupport

import json.DeferredDescriptor
import json.JsonValue

import jsonformat.StringQuoting

import lookup.SerializerLookup

import reflect.ClassReference

import scheduling.SchedulerElement

import okio.internal.ResourceFileSystem
import okio.internal.ZipEntry
import okio.internal.ZipFilesKt

import collections.EmptyItemList

import context.ContextElement

import sessions.SessionConfigs

import builders.DescriptorBuilders

import descriptors.DescriptorBuilder

import serialization.BaseSerializer
import serialization.PolymorphicClassSerializer

// Function1 whose body is selected by a_5.
class a_2(@JvmField val a_5: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (a_5) {
            0 -> {
                val props = p1 as List<String>
                return SavedStateConfig_androidKt.a(props)
            }
            1 -> {
                val stateIds = p1 as Long
                return PreferenceUtils.a(stateIds)
            }
            2 -> {
                val receiver = p1 as DescriptorBuilder

                // Adds five named elements in this fixed order, each backed by a
                // DeferredDescriptor built from n_2 with codes 2 through 6.
                val jsonPrimaryDescriptor = n_2(2)
                DescriptorBuilder.element(receiver, "JsonPrimitive", DeferredDescriptor(jsonPrimaryDescriptor))
                val jsonNullDescriptor = n_2(3)
                DescriptorBuilder.element(receiver, "JsonNull", DeferredDescriptor(jsonNullDescriptor))
                val jsonLiteral = n_2(4)
                DescriptorBuilder.element(receiver, "JsonLiteral", DeferredDescriptor(jsonLiteral))
                val jsonObject = n_2(5)
                DescriptorBuilder.element(receiver, "JsonObject", DeferredDescriptor(jsonObject))
                val jsonArray = n_2(6)
                DescriptorBuilder.element(receiver, "JsonArray", DeferredDescriptor(jsonArray))
                Unit
            }
            3 -> {
                // Writes the key through the quoting helper, then a colon, then the value's
                // toString(). For example, key a with value 1 gives the quoted key followed by :1.
                val (key, value) = p1 as Map.Entry<String, JsonValue>
                val sb = StringBuilder()
                StringQuoting.appendQuoted(sb, key)
                val built = sb.append(':').append(value).toString()
                built
            }
            // Returns true only when the argument is null.
            4 -> p1 == null
            5 -> {
                val desc = p1 as ContextElement
                // The safe cast yields null for any element that is not a SchedulerElement, so
                // callers can use this as a filter and map.
                val containsArray = desc as? SchedulerElement
                containsArray
            }
            6 -> ResourceFileSystem.a(p1 as ZipEntry)
            7 -> ZipFilesKt.b(p1 as ZipEntry)
            8 -> {
                val exception = p1 as CorruptionException
                // Logs the corruption and returns the default session configs instead of
                // rethrowing, so the read continues with the defaults.
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", exception)
                return SessionConfigs.DEFAULT
            }
            9 -> {
                val receiver = p1 as DescriptorBuilder
                // Replaces the builder's metadata with the empty list singleton.
                receiver.metadata = EmptyItemList.INSTANCE
                return Unit
            }
            10 -> {
                val classRef = p1 as ClassReference
                // A registered serializer wins first. Failing that, a polymorphic class gets a new
                // PolymorphicClassSerializer, and anything else yields null.
                SerializerLookup.findSerializer(classRef) ?: if (SerializationSupport.isPolymorphicClass(classRef)) PolymorphicClassSerializer(classRef) else null
            }
            else -> {
                val classRef = p1 as ClassReference
                // Runs the same lookup as code 10, but this else branch also catches code 11 and
                // any unknown code.
                val serializer = (SerializerLookup.findSerializer(classRef) ?: if (SerializationSupport.isPolymorphicClass(classRef)) PolymorphicClassSerializer(classRef) else null)
                // A null lookup result stays null. Otherwise the serializer is wrapped before it
                // is returned.
                return serializer?.let { DescriptorBuilders.wrapSerializer(it) }
            }
        }
    }

    /**
     * The serializer argument is discarded, so instances built this way always run code 9.
     */
    constructor(serializer: BaseSerializer) : this(9)
}
