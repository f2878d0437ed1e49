/*
 * Connects a Flutter method channel named bd_common_method to Android, with onMethodCall choosing
 * the action by method name. It answers locale queries, opens the Play Store page for an app and
 * opens a feedback email with app and device details. onAttachedToEngine sets the channel and the
 * application context, and the ActivityAware callbacks set and clear the activity. The locale,
 * rating and email branches dereference the activity with !!, so they need an attached activity.
 * Some method names reply with null success, and unknown names get notImplemented.
 */
package app.commonmethod

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.Html
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

class CommonMethodPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Holds the attached activity and is null after onDetachedFromActivity; the config-change detach
   * keeps the old reference until reattachment replaces it.
   */
  private var activity: Activity? = null
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bd_common_method")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.getApplicationContext();
  }

  /**
   * Returns the language of the first configured locale, for example zh for a zh-CN locale.
   */
  fun getLanguage(): String {
    return activity!!.getResources().getConfiguration().getLocales().get(0).language
  }

  /**
   * Returns true only when the country of the first locale is CN or cn, so a locale with no
   * country, such as plain zh, gives false.
   */
  fun isChinaMainland(): Boolean {
    val locale: Locale = activity!!.getResources().getConfiguration().getLocales().get(0);
    if (locale.getCountry()=="CN" || locale.getCountry()=="cn") {
      return true
    }
    return false
  }

  /**
   * The mailto: URI with ACTION_SENDTO lets only email apps match, and the HTML body becomes
   * styled text. If no app handles the intent, the exception is ignored and the caller is not
   * told.
   */
  fun sendEmail(context: Context, mail: String, subject: String, htmlBody: String) {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody))

    try {
      context.startActivity(emailIntent)
    } catch (ex: ActivityNotFoundException) {

    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {

      "getLocaleIdentifier" -> {
        result.success(getLanguage())
      }
      "localeIsChinaMainland" -> {
        result.success(isChinaMainland())
      }
      "recognizedImageText" -> {
        result.success(null)
      }
      "showAppReview" -> {
        result.success(null)
      }
      "showAppWriteReview" -> {
        result.success(null)
      }
      "showActionSheet" -> {
        result.success(null)
      }
      "rateOnAppStore" -> {
        // A null appId becomes the text null in the URI, and any launch failure is ignored before
        // success is reported.
        val appId = call.argument<String>("appId")
        try {
          val intent = Intent(ACTION_VIEW)
          intent.data = Uri.parse("market://details?id=$appId")
          intent.setPackage("com.android.vending")
          activity!!.startActivity(intent)
        } catch (e: Exception) {
        }
        result.success(null)
      }
      "sendEmail" -> {
        // A missing email or contactUs returns paramError to Dart, and an empty userID or deviceId
        // leaves out its footer line.
        val email = call.argument<String>("email") ?: return result.error("paramError", "email param null", null)
        val contactUs = call.argument<String>("contactUs") ?: return result.error("paramError", "contactUs param null", null)
        val userID = call.argument<String>("userID") ?: ""
        val deviceId = call.argument<String>("deviceId") ?: ""

        val pm = context.packageManager;
        val appName: String
        val appVersion: String?
        try {
          // If this app's own package lookup fails, the call ends with an error result and no
          // email is sent.
          val info = pm.getPackageInfo(context.packageName, 0)
          appName = context.applicationInfo.loadLabel(pm).toString()
          appVersion = info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
          e.printStackTrace()
          result.error("error", e.message, null)
          return;
        }
        fun modelName() = Build.MODEL
        // Each helper returns either an empty string or a line that starts with <br>, so missing
        // values leave no empty label.
        fun name() = if (appName.isEmpty()) "" else "<br>appName: $appName"
        fun version() = if (appVersion.isNullOrEmpty()) "" else "<br>appVersion: $appVersion"
        fun userID() = if (userID.isEmpty()) "" else "<br>userID: $userID"
        fun deviceId() = if (deviceId.isEmpty()) "" else "<br>deviceId: $deviceId"
        fun systemVersion() = "<br>systemVersion\uff1a Android ${Build.VERSION.RELEASE}"


        // The leading breaks place the grey footer below the typing area. With appName Foo,
        // version 1.2 and no IDs, the footer lists appName, appVersion, systemVersion and
        // modelName.
        var finalContent = "<br><br><br><br><br><br><footer><p style=\"color: #999999;\"><span style=\"font-size: 14px;\">" +
                "${name()}${version()}${systemVersion()}<br>modelName\uff1a ${modelName()}${userID()}${deviceId()}</span></p></footer>"

        // Success is reported whether or not an email app opened.
        sendEmail(activity!!, email, contactUs, finalContent)
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }

    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }


  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity;
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

}
