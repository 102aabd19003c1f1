// Stand-in for Flutter's v1 FlutterApplication (io.flutter.app): the Application the app extends; there is
// no native Flutter runtime to load here.
package io.flutter.app

import android.app.Application

/**
 * Flutter's version starts its loader; this one does nothing.
 */
open class FlutterApplication : Application()
