package xyz.ralrilia.regulib.compose

import android.os.Bundle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.serialization.decodeArguments
import kotlinx.serialization.serializer
import kotlin.reflect.KClass
import kotlin.reflect.full.createType

/**
 * Converts the arguments of this back stack entry to a [T] object.
 */
fun <T : Any> NavBackStackEntry.toRoute(): T? {
    val route = destination.route
        ?.substringBefore("/") // substringBefore "/" is a sneaky way to get the destination klass name
        ?: return null
    // Assumes the route text before the first slash is a fully qualified class name; Class.forName
    // throws otherwise.
    @Suppress("UNCHECKED_CAST") val route_ = Class.forName(route).kotlin as KClass<T>
    return serializer(route_.createType()).decodeArguments(
        (arguments ?: Bundle()),
        destination.arguments.mapValues { it.value.type }
    ) as T
}
