package me.daldabex.parivaar

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.parse.ParseUser
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The local backend that build/run-tests.sh starts, reached with the master key. */
object Backend {
    private const val SERVER = "http://127.0.0.1:1337/parse"

    fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("$SERVER/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Parse-Application-Id", "parivaar")
        connection.setRequestProperty("X-Parse-Master-Key", "parivaarMasterKey")
        connection.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    fun find(className: String, where: JSONObject): List<JSONObject> {
        val query = java.net.URLEncoder.encode(where.toString(), "UTF-8")
        val results = request("GET", "classes/$className?where=$query&limit=1000").getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }

    /** Sets config keys; the values are JSON. */
    fun setConfig(params: JSONObject) {
        request("PUT", "config", JSONObject().put("params", params))
    }
}

/** Ends the signed-in user's session on the server, so that the app's next request fails. */
fun breakSession() {
    Backend.find("_Session", JSONObject().put("sessionToken", ParseUser.getCurrentUser().sessionToken))
        .forEach { Backend.request("DELETE", "classes/_Session/" + it.getString("objectId")) }
}

/** Saves the language choice, without which HomeActivity opens SelectLanguageActivity. */
fun saveLanguage(langCode: String = "en") {
    RuntimeEnvironment.getApplication().getSharedPreferences("LOCALE", Context.MODE_PRIVATE)
        .edit().putString("langCode", langCode).commit()
}

/** Runs the main looper until the condition holds; Parse answers on its own threads. */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** The texts a person sees under this view. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
