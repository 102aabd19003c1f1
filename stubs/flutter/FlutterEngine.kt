// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): the Dart executor with its messenger
// and the plugins attached to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)

    /**
     * Only detaches plugins here.
     */
    fun destroy() = plugins.removeAll()
}
