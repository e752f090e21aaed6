/*
 * Runs one of many unrelated deferred computations, chosen by the integer code passed in with the
 * captured value. Each invoke casts that value to the type its branch expects, then either builds
 * a result or hands the value to a static helper. A value whose type does not fit the code fails
 * with ClassCastException. Nothing is cached, so every call repeats the work.
 */
package androidx.savedstate

import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.PreferenceUtils

import serializers.DescriptorBuilderAction
import serializers.ObjectTypeSerializer
import serializers.SerializationSupport

import reflect.TypeProjection

import java.util.ArrayList
import java.util.UUID

import kotlin.jvm.internal.a0_2
import kotlin.jvm.internal.x_2

import okhttp3.Handshake
import okhttp3.internal.connection.ConnectPlan
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketWriter

import okio.internal.ResourceFileSystem

import serialization.PolymorphicClassSerializer

import builders.DescriptorBuilders

import descriptors.ContextualDescriptor
import descriptors.DescriptorImpl
import descriptors.PolymorphicKinds
import descriptors.StructureKinds

// Function0 whose body is selected by a_5; b is the captured value.
class a_2(@JvmField val b: Any?, @JvmField val a_5: Int) : Function0<Any?> {
    /**
     * The code and the value are both fixed at construction, so one instance always takes the same
     * branch.
     */
    override fun invoke(): Any? {
        return when (a_5) {
            0 -> {
                val receipt = b as SavedStateRegistryOwner
                // Each call builds a new controller for the owner rather than reusing an earlier
                // one.
                return SavedStateRegistryController.create(receipt)
            }
            1 -> {
                return WorkContinuationImpl.a(b as WorkContinuationImpl)
            }
            2 -> (b as PreferenceUtils).getLastCancelAllTimeMillis()
            3 -> {
                val manager = b as WorkManagerImpl
                return WorkManagerImpl.a(manager)
            }
            4 -> {
                val serializer = b as ObjectTypeSerializer
                // Builds an object-kind descriptor named "kotlin.Unit" with no type parameters,
                // configured by a builder action that holds the serializer and code 0.
                val obj = DescriptorBuilders.buildDescriptor("kotlin.Unit", StructureKinds.OBJECT, emptyArray(), DescriptorBuilderAction(serializer, 0))
                return obj
            }
            // Code 5 returns the captured value unchanged.
            5 -> b
            6 -> Handshake.a(b as Function0<*>)
            7 -> ConnectPlan.b(b as Handshake)
            8 -> Http2Connection.g(b as Http2Connection)
            9 -> RealWebSocket.b(b as RealWebSocket)
            10 -> RealWebSocket.a(b as WebSocketWriter)
            11 -> RealWebSocket.c(b as x_2)
            12 -> ResourceFileSystem.b(b as ResourceFileSystem)
            13 -> a0_2.e(b as Array<Any?>)
            14 -> {
                // Code 5 and code 14 differ here: 14 ignores b and returns a new random UUID
                // string on every call.
                val id = UUID.randomUUID()
                id.toString()
            }
            15 -> {
                val block = b as PolymorphicClassSerializer
                // Builds the polymorphic descriptor, then wraps it with the serializer's baseClass
                // so the result is tied to that class.
                val desc = DescriptorBuilders.buildDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKinds.POLYMORPHIC, emptyArray(), DescriptorBuilderAction(block, 13))
                val result = ContextualDescriptor(desc, block.baseClass)
                return result
            }
            16 -> {
                val receiptList = b as ArrayList<*>
                // Uses only the first element, so an empty list throws IndexOutOfBoundsException.
                return (receiptList[0] as TypeProjection).resolve()
            }
            else -> {
                // Any code not matched above, such as 17 or -1, lands here, so b must then be a
                // DescriptorImpl.
                val block = b as DescriptorImpl
                return SerializationSupport.computeFor(block, block.parameterDescriptors)
            }
        }
    }
}
