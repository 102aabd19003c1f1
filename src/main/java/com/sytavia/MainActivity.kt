/*
 * Hosts the Flutter engine and connects three method channels to native code: one that starts
 * payments through h_2, one that reports whether Huawei or Google mobile services are present, and
 * one that configures and opens the Dranebex chat. configureFlutterEngine registers the plugins,
 * then installs the channel handlers, then creates a notification channel. Payment outcomes arrive
 * later through ZaloPayCallback, which answers the pending channel call and also sends an event on
 * a second MethodChannel object with the same name. Each new intent is passed to h_2's instance.
 */
package com.sytavia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusEmail
import com.dranebex.core.models.chat.KusPhone
import com.dranebex.ui.Dranebex
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import u.a.a.a
import u.a.a.h_2

class MainActivity : FlutterActivity(){

    /**
     * Request code that onRequestPermissionsResult compares against.
     */
    private val myPermissionRequesReadPhoneState = 1995
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        initFlutterChannels()
        createChannelNotification()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }


    /**
     * Hands each intent delivered to this running activity to h_2's instance; any exception is
     * printed and swallowed, so the activity keeps running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("newIntent", intent.toString())
        try {
            h_2.a().a(intent)

        } catch (
                ex: Exception
        ) {
            ex.printStackTrace()
        }
    }

    /**
     * Only logs, and only when the request code matches and the first result is granted; an empty
     * results array makes results[0] throw, and the catch absorbs it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {

        try {
            if (requestCode == myPermissionRequesReadPhoneState && (results[0] == PackageManager.PERMISSION_GRANTED)) {

                if (requestCode == myPermissionRequesReadPhoneState) {

                    Log.d("permissionsResult", "Permisos aceptados para imei")
                }
            }

        } catch (
                ex: Exception
        ) {
            ex.printStackTrace()
        }
    }

    /**
     * True only when Google Play services report SUCCESS; any other status, or an exception from
     * the check, yields false.
     */
    private fun isGmsAvailable(): Boolean {
        try {

            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        } catch (ex: Exception) {

        }
        return false
    }

    /**
     * True only when Huawei mobile services report SUCCESS; any other status, or an exception,
     * yields false.
     */
    private fun isHmsAvailable(): Boolean {

        try {

            return HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS
        } catch (ex: Exception) {

        }

        return false
    }



    /**
     * The name strings are what the Dart side must use to reach each channel. Each handler tests
     * method names with separate ifs, so a call whose method matches no branch gets no reply.
     */
    private fun initFlutterChannels(){

        val zaloPayChannel =  MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger,"com.sytavia/zalopay" )
        val servicesChannel =  MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger,"com.sytavia/channelHMS" )
        val chatChannel =  MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger,"com.sytavia/dranebex" )

        zaloPayChannel.setMethodCallHandler {
                call, channelResult ->

            if(call.method.equals("initializeZalo")){
                // Element 0 is the app ID as text and element 1 the environment as text that must
                // parse to an Int; for example ["2553", "2"] gives appID 2553 and environment 2.
                val zaloData = (call.arguments as List<*>)

                channelResult.success(initializeZalo(zaloData[0].toString(), zaloData[1].toString().toInt()))
            }

            if(call.method.equals("zaloPayMethod")){

                val zPTransToken = call.arguments as String
                Log.d("zPTransToken", "zPTransToken: ${zPTransToken}")
                // No reply is sent here; channelResult goes on to ZaloPayCallback, which answers
                // it when the payment ends.
                zaloPayAction(zPTransToken, channelResult)


            }


        }

        //*********************************  ANDROID CHANNEL  ****************************************************


        servicesChannel.setMethodCallHandler {
                call, channelResult ->

            if(call.method.equals("isHmsAvailable")){

                channelResult.success(isHmsAvailable())


            }

            if(call.method.equals("isGmsAvailable")){

                channelResult.success(isGmsAvailable())


            }


        }

        chatChannel.setMethodCallHandler {
                call, _ ->

            if(call.method.equals("openChat")){

                // configChat is a suspend function, so it must run inside a coroutine; this one
                // runs on the main dispatcher.
                GlobalScope.launch(context = Dispatchers.Main) {

                    // Expected order is name, email, mobile, role, provider ID, country. Element 1
                    // is always turned into text, so a null email becomes the string "null". A
                    // list with fewer than six elements throws, and the catch below handles it.
                    val chatData = call.arguments as List<*>

                    // Below Lollipop, openChat does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        try {

                            configChat(chatData[0]?.toString(),
                                    chatData[1].toString(),
                                    chatData[2]?.toString(),
                                    chatData[3]?.toString(),
                                    chatData[4]?.toString(),
                                    chatData[5]?.toString() )


                        } catch (ex: java.lang.Exception) {
                            ex.printStackTrace()
                        }

                    }

                }

            }

            if(call.method.equals("logOut")){

                // Forwarded without reading arguments or sending a reply.
                Dranebex.getInstance().logOut()

            }

        }


    }



    /**
     * appID must be numeric text, or toInt throws NumberFormatException. The return value is
     * "success" for every environment.
     */
    private fun initializeZalo(appID: String, environment: Int): String {

        // Environments 0 and 1 run against production, anything else against the sandbox
        if (environment == 0 || environment == 1) {
            h_2.a(appID.toInt(), a.PRODUCTION)
        } else {
            h_2.a(appID.toInt(), a.SANDBOX)
        }

        return "success"
    }


    /**
     * Uses a fresh MethodChannel with the same name as the one in initFlutterChannels, so the
     * callback can push outcome events to Dart while channelResult answers the original
     * zaloPayMethod call. ZaloPayCallback uses the three bracketed strings only as log tags.
     */
    private fun zaloPayAction(zPTransToken: String, channelResult: MethodChannel.Result){

        var channel =  MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger,"com.sytavia/zalopay" )

        h_2.a().a(this, zPTransToken, "quqozpdk://app", ZaloPayCallback("[onPaymentCancel]", channel, channelResult,"[onPaymentError]","[OnPaymentSucceeded]") )

        Log.d("zaloPayAction", "zaloPayAction: $zPTransToken")

    }




    /**
     * Registers the device with Dranebex only when Huawei services are absent. It then describes
     * the customer and opens the chat. Any exception is printed, and the chat is not opened if it
     * comes first.
     */
    private suspend fun configChat(userName: String?, userEmail: String, userMobile: String?, userRole: String?, providerId: String?, country: String?) {

        try {

            val check = isHmsAvailable()

            if (!check) {
                Dranebex.getInstance().registerDevice()
            }

            Log.d("handleSuccess", "roleStr:$userRole nameStr:$userName countryStr:$country providerIdStr:$providerId")

            val attributes = HashMap<String, String>()
            // A missing value leaves its attribute out.
            userRole?.let { attributes["roleStr"] = it }
            userName?.let { attributes["nameStr"] = it }
            country?.let { attributes["countryStr"] = it }
            providerId?.let { attributes["providerIdStr"] = it }

            val kusPhone = ArrayList<KusPhone>()
            val kusEmail = ArrayList<KusEmail>()
            // The email is always added, even when it is the text "null".
            kusEmail.add(KusEmail(userEmail))
            // A missing mobile value, or one longer than 13 characters, is left out of the customer
            // description rather than being sent as a phone.
            if(userMobile != null && userMobile.length <= 13) {

                // For example, a 10-character number such as 0901234567 is kept, while a
                // 14-character value takes the else branch and is sent with no phone list.
                kusPhone.add(KusPhone(userMobile))

                val customer = KusCustomerDescribeAttributes(kusEmail, kusPhone, null, attributes)
                Dranebex.getInstance().describeCustomer(customer)

            }else{
                val customer = KusCustomerDescribeAttributes(kusEmail, null, null, attributes)
                Dranebex.getInstance().describeCustomer(customer)
            }
            Dranebex.getInstance().open()


        } catch (ex:Exception){
            ex.printStackTrace()
        }

    }

    /**
     * Only on Android O and later. Creates the high-importance "NewsId" channel, whose sound is
     * the bundled raw resource played with alarm usage. Creating a channel again with an existing
     * ID does not change its sound, so a change here will not reach installs that already have it.
     */
    private fun createChannelNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Builds an android.resource URI from the package name and the resource's integer ID.
            val soundUri = Uri.parse("android.resource://" + applicationContext.packageName + "/" + R.raw.quqo_sound)
            val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            val channel = NotificationChannel("NewsId", "News", NotificationManager.IMPORTANCE_HIGH)
            channel.setSound(soundUri, audioAttributes)
            val manager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)

        }

    }

}
