/*
 * Shared helpers for the app's screens. Update prompts and search filter lists come from remote
 * Parse config, and `refreshConfig` throttles background fetches to one an hour using
 * `lastFetchedTime`, a process-wide field held by this singleton. SharedPreferences store flags
 * for first launch, first visit of the day and chosen language. The file also converts between
 * birth dates and ages, and sets up toolbars. A connection-failure screen swaps in a layout whose
 * retry button recreates the activity after a short pause. Intents open the Play Store, WhatsApp
 * and the image viewer.
 */
package me.daldabex.parivaar.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import com.afollestad.materialdialogs.MaterialDialog
import com.parse.ParseConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.daldabex.parivaar.R
import me.daldabex.parivaar.features.person.view.ViewImageActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppUtils {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private const val configRefreshInterval = 3600000L
    /**
     * Starts at zero, so the first `refreshConfig` call in a process always fetches; it resets
     * whenever the process restarts.
     */
    private var lastFetchedTime: Long = 0

    private fun getURLForResource(context: Context, resourceId: Int): String {
        return Uri.parse("android.resource://" + context.applicationContext.packageName + "/" + resourceId).toString()
    }

    /**
     * Collects the "title" string of each element in order; a null array gives an empty list. If
     * an element is not an object or lacks "title", the exception ends the loop and only the
     * titles before it are kept, e.g. [{"title":"A"},{"x":1},{"title":"C"}] gives ["A"].
     */
    private fun jsonArrayToList(jsonArray: JSONArray?): List<String> {
        val jsonList = mutableListOf<String>()

        if (jsonArray != null) {
            try {
                // For an empty array this is IntRange(0, -1), which has no values, so the loop
                // body never runs.
                for (i in IntRange(0, jsonArray.length() - 1)) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    jsonList.add(jsonObject.getString("title"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return jsonList
    }

    /**
     * Needs a layout with these two ids, which `showConnectionError` sets. The views are switched
     * on the calling thread before the two-second wait runs on a background thread.
     */
    internal fun refreshActivityOnRetry(activity: AppCompatActivity) {
        activity.findViewById<View>(R.id.button_retry).visibility = View.GONE
        activity.findViewById<View>(R.id.retry_progress_bar).visibility = View.VISIBLE

        Thread {
            try {
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // `recreate` must run on the UI thread, so it is posted back there; it reruns
            // `onCreate` from the start.
            activity.runOnUiThread { activity.recreate() }
        }.start()
    }

    /**
     * Null is treated as empty. Words are split on single spaces, so a double space leaves an
     * empty piece and stays doubled. Words longer than one character get an upper-case first
     * letter and a lower-cased rest, while one-letter words are left as they are; e.g. "  rAM
     * kumar x " becomes "Ram  Kumar x".
     */
    fun capitalize(text: String?): String {
        return text.orEmpty().trim()
            .split(" ".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
            .joinToString(separator = " ") { word ->
                if (word.length > 1)
                    "${word.substring(0, 1).toUpperCase(Locale.US)}${word.substring(1).toLowerCase(Locale.US)}"
                else
                    word
            }.trim()
    }

    /**
     * The forced check comes before the recommended one, so only one dialog shows. With app 1.0,
     * supported 1.5 and recommended 2.0, the user sees the non-cancelable dialog with no cancel
     * button.
     */
    fun checkAppUpdate(activity: AppCompatActivity) {
        try {
            // versionName is read as a Float, e.g. "2.3" becomes 2.3.
            val appVersionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.toFloat()
            // A missing key defaults to 0, so no positive app version triggers that dialog; the
            // Number is converted through its string to a Float.
            val minVersionSupported: Float = ParseConfig.getCurrentConfig().getNumber("minVersionSupported", 0).toString().toFloat()
            val minVersionRecommended: Float = ParseConfig.getCurrentConfig().getNumber("minVersionRecommended", 0).toString().toFloat()

            // The two branches differ only in the dialog icon, which is set only from Lollipop
            // upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                when {
                    // autoDismiss(false) keeps the dialog open after the update button opens the
                    // store, and cancelable(false) blocks back and outside taps, so the only way
                    // past this dialog is updating.
                    minVersionSupported > appVersionName -> MaterialDialog.Builder(activity)
                        .title(R.string.updateTitle)
                        .content(R.string.updateContent)
                        .positiveText(R.string.updateGoToUpdate)
                        .icon(ContextCompat.getDrawable(activity, R.drawable.ic_app_update)!!)
                        .onPositive { _, _ ->
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=${activity.packageName}"))
                            )
                        }
                        .cancelable(false)
                        .autoDismiss(false).show()

                    // The cancel button is the only way this dialog closes, because autoDismiss is
                    // off.
                    minVersionRecommended > appVersionName -> MaterialDialog.Builder(activity)
                        .title(R.string.updateTitle)
                        .content(R.string.updateContent)
                        .positiveText(R.string.updateGoToUpdate)
                        .negativeText(R.string.cancel)
                        .icon(ContextCompat.getDrawable(activity, R.drawable.ic_app_update)!!)
                        .onPositive { _, _ ->
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=${activity.packageName}"))
                            )
                        }
                        .onNegative { dialog, _ -> dialog.dismiss() }
                        .cancelable(false)
                        .autoDismiss(false).show()
                }
            } else {
                // Same rules as above, built without an icon.
                when {
                    minVersionSupported > appVersionName -> MaterialDialog.Builder(activity)
                        .title(R.string.updateTitle)
                        .content(R.string.updateContent)
                        .positiveText(R.string.updateGoToUpdate)
                        .onPositive { _, _ ->
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=${activity.packageName}"))
                            )
                        }
                        .cancelable(false)
                        .autoDismiss(false).show()

                    minVersionRecommended > appVersionName -> MaterialDialog.Builder(activity)
                        .title(R.string.updateTitle)
                        .content(R.string.updateContent)
                        .positiveText(R.string.updateGoToUpdate)
                        .negativeText(R.string.cancel)
                        .onPositive { _, _ ->
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=${activity.packageName}"))
                            )
                        }
                        .onNegative { dialog, _ -> dialog.dismiss() }
                        .cancelable(false)
                        .autoDismiss(false).show()
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Counts whole years and subtracts one if this year's birthday is still ahead. Born 10 Aug
     * 1990 with today 5 Aug 2024 gives 34, then 33 because same month and 10 > 5. A 29 Feb
     * birthday counts as not yet reached on 28 Feb.
     */
    fun getAgeFromDOB(date: Date): Int {
        val cDOB = toCalendar(date)
        val today = Calendar.getInstance()

        var age = today.get(Calendar.YEAR) - cDOB.get(Calendar.YEAR)

        if (cDOB.get(Calendar.MONTH) > today.get(Calendar.MONTH))
            age--
        else if (cDOB.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cDOB.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))
            age--

        return age
    }

    /**
     * Moves the current moment back by whole years, keeping today's time of day; a 29 Feb result
     * is adjusted by Calendar to 28 Feb in non-leap years.
     */
    fun getDOBFromAge(age: Int): Date {
        val myCalendar = Calendar.getInstance()
        myCalendar.add(Calendar.YEAR, -age)
        return myCalendar.time
    }

    /**
     * Returns null only when the config has no "searchFilter" object. The arrays are read in
     * order, so if one key is missing, it and every later key stay empty arrays while earlier ones
     * keep their values. The config keys are "occupations" and "bloodGroups" in the plural.
     */
    fun getFiltersForSearch(): SearchFilter? {
        val filters: JSONObject? = ParseConfig.getCurrentConfig().getJSONObject("searchFilter")
        filters ?: return null

        var villages = JSONArray()
        var genders = JSONArray()
        var relationToFamilyHead = JSONArray()
        var maritalStatus = JSONArray()
        var education = JSONArray()
        var occupation = JSONArray()
        var bloodGroup = JSONArray()

        try {
            villages = filters.getJSONArray("villages")
            genders = filters.getJSONArray("genders")
            relationToFamilyHead = filters.getJSONArray("relationToFamilyHead")
            maritalStatus = filters.getJSONArray("maritalStatus")
            education = filters.getJSONArray("education")
            occupation = filters.getJSONArray("occupations")
            bloodGroup = filters.getJSONArray("bloodGroups")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return SearchFilter(
            villages = jsonArrayToList(villages),
            genders = jsonArrayToList(genders),
            relationToFamilyHead = jsonArrayToList(relationToFamilyHead),
            maritalStatus = jsonArrayToList(maritalStatus),
            education = jsonArrayToList(education),
            occupations = jsonArrayToList(occupation),
            bloodGroups = jsonArrayToList(bloodGroup)
        )
    }

    /**
     * Runs the request synchronously on the calling thread, so it cannot be called from the main
     * thread on Android. Each call builds a new client, I/O errors propagate, and a null body
     * gives null.
     */
    fun getHttpResponse(url: String): String? {
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(url)
            .build()

        val response = client.newCall(request).execute()

        return response.body?.string()
    }

    /**
     * Returns true only on the first call after install or data clearing. The flag is set during
     * that call, so a second call in the same launch already returns false.
     */
    fun isAppFirstVisit(context: Context): Boolean {
        var isAppFirstVisit = false
        val sharedPreferences = context.getSharedPreferences("isAppFirstVisit", Context.MODE_PRIVATE)

        if (!sharedPreferences.getBoolean("appLaunchedBefore", false)) {
            isAppFirstVisit = true
            val editor = context.getSharedPreferences("isAppFirstVisit", Context.MODE_PRIVATE).edit()
            editor.putBoolean("appLaunchedBefore", true)
            editor.apply()
        }

        return isAppFirstVisit
    }

    /**
     * Compares dates as dd/MM/yyyy text in the device's time zone. The first call on each calendar
     * day stores the date and returns true; later calls that day return false.
     */
    fun isFirstVisitOfTheDay(context: Context): Boolean {
        var isNewDay = false
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        val currentDate = formatter.format(Date())
        val sharedPreferences = context.getSharedPreferences("lastTimeAppVisited", Context.MODE_PRIVATE)

        val lastDate = sharedPreferences.getString("lastDate", null)
        val editor = context.getSharedPreferences("lastTimeAppVisited", Context.MODE_PRIVATE).edit()

        if (lastDate == null || lastDate != currentDate) {
            editor.putString("lastDate", currentDate)
            editor.apply()
            isNewDay = true
        }

        return isNewDay
    }

    /**
     * True when no "langCode" has ever been stored by `setLocaleInSharedPreferences`.
     */
    fun languageSelectedIsNull(context: Context): Boolean {
        var selected = true
        val sharedPreferences = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE)

        if (sharedPreferences.getString("langCode", null) != null) {
            selected = false
        }

        return selected
    }

    /**
     * A background fetch starts at most once an hour per process. Its values reach
     * `getCurrentConfig` only after it completes, so callers right after this still see the
     * previously cached config.
     */
    fun refreshConfig() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastFetchedTime > configRefreshInterval) {
            lastFetchedTime = currentTime
            ParseConfig.getInBackground()
        }
        ParseConfig.getCurrentConfig()
    }

    /**
     * The number is put into the URL as given; it is the recipient, and the text pre-fills the
     * message.
     */
    fun sendToWhatsapp(activity: Activity, number: String, text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_VIEW
        // text is encoded, so characters like & or # in it stay part of the message.
        sendIntent.data = Uri.parse("https://api.whatsapp.com/send?phone=$number&text=${Uri.encode(text)}")
        activity.startActivity(sendIntent)
    }

    /**
     * The layout must contain a view with id toolbar. Once `setSupportActionBar` has run,
     * `supportActionBar` is non-null, which the `!!` relies on.
     */
    fun setAppBar(activity: AppCompatActivity, title: String, canGoBack: Boolean) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.title = title

        if (canGoBack) {
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        }
    }

    /**
     * Only the exact Gujarati name maps to "gu"; every other label, including an empty one, stores
     * "en".
     */
    fun setLocaleInSharedPreferences(context: Context, language: String) {
        val editor = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE).edit()

        var lang = "en"
        if (language == "ગુજરાતી") {
            lang = "gu"
        }

        editor.putString("langCode", lang)
        editor.apply()
    }

    /**
     * Replaces the whole content view, so the activity's own views are gone until retry recreates
     * it.
     */
    fun showConnectionError(activity: AppCompatActivity, title: String, canGoBack: Boolean) {
        activity.setContentView(R.layout.content_connection_failure)

        setAppBar(activity, capitalize(title), canGoBack)

        activity.findViewById<View>(R.id.button_retry).setOnClickListener { refreshActivityOnRetry(activity) }
    }

    /**
     * The transition name is the image URI, or the placeholder's resource URI when the URI is
     * empty, and the viewer must use the same name. A context that is not an Activity fails the
     * cast, which is caught and logged, and then no viewer opens.
     */
    fun showExpandableImage(context: Context, imageUri: String, title: String, view: View) {
        try {
            val intent = Intent(context, ViewImageActivity::class.java)
            intent.putExtra("image", imageUri)
            intent.putExtra("title", title)

            val p = Pair.create<View, String>(
                view,
                if (TextUtils.isEmpty(imageUri)) {
                    getURLForResource(context, R.drawable.placeholder)
                } else {
                    imageUri
                }
            )
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity, p)
            ContextCompat.startActivity(context, intent, options.toBundle())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the device's default time zone and locale, which `getAgeFromDOB` relies on when
     * comparing months and days.
     */
    fun toCalendar(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar
    }
}
