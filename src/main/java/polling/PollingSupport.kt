package polling

import android.content.Context
import com.my.youngamSesinCall.R
import com.my.youngamSesinCall.model.ApiResponse
import com.my.youngamSesinCall.model.Ticket
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// What the screen and the polling service share: the signed-in side and device, and the server requests.
object PollingSupport {
    // -1: no bath side chosen yet (0 = 남탕, 1 = 여탕).
    var sex = -1
    /**
     * Set once the device is known; the polling service sends it with every tickets request.
     */
    var deviceId = ""

    fun logTag() = "YoungamSesinCall"

    // POSTs the fields as a form to server_url + endpoint; throws an IOException when the server can't be reached.
    fun request(context: Context, endpoint: String, vararg fields: Pair<String, Any>): ApiResponse {
        val connection = URL(context.getString(R.string.server_url) + endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Values are URL-encoded, names are not; e.g. deviceId to "TABLET01", sex to 0 gives
            // "deviceId=TABLET01&sex=0".
            val form = fields.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value.toString(), "UTF-8") }
            connection.outputStream.use { it.write(form.toByteArray()) }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // status must be present and boolean; message and data may be absent, and data is then
            // null.
            return ApiResponse(json.getBoolean("status"), json.optString("message"), json.opt("data"))
        } finally {
            // Runs after success, a read failure or a JSON error alike.
            connection.disconnect()
        }
    }

    // The answer with its JSON array in data made a List by item (empty when refused).
    fun <T> ApiResponse.parseList(item: (JSONObject) -> T): ApiResponse {
        // Any data that is not a JSON array becomes an empty list, not only a refusal's.
        val array = data as? JSONArray ?: JSONArray()
        return copy(data = List(array.length()) { item(array.getJSONObject(it)) })
    }

    // The side's tickets, as a List<Ticket> in data.
    fun tickets(context: Context, sex: Int, deviceId: String) =
        request(context, "tickets", "deviceId" to deviceId, "sex" to sex).parseList {
            Ticket(it.getInt("sid"), it.getString("lockerNumber"), it.getInt("waitNo"), it.getString("sesinManName"))
        }
}
