package xyz.ralrilia.regulib.compose

import android.os.Bundle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.serialization.decodeArguments
import kotlinx.serialization.serializer
import kotlin.reflect.full.createType

/**
 * Converts the arguments of this back stack entry to a [T] object.
 */
fun <T : Any> NavBackStackEntry.toRoute(): T? {
    val route = destination.route
        ?.substringBefore("/") // substringBefore "/" is a sneaky way to get the destination klass name
        ?.substringBefore("?") // optional arguments follow "?" where there is no "/"
        ?: return null
    // The route text is the class's serial name, where a nested class follows a '.' rather than a
    // '$', so the dots are tried as '$' from the last one; a route that names no class gives null.
    val routeClass = generateSequence(route) { name ->
        name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.replaceRange(it, it + 1, "$") }
    }.firstNotNullOfOrNull {
        try { Class.forName(it) } catch (_: ClassNotFoundException) { null }
    } ?: return null
    return serializer(routeClass.kotlin.createType()).decodeArguments(
        (arguments ?: Bundle()),
        destination.arguments.mapValues { it.value.type }
    ) as T
}
