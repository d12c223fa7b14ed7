/*
 * Builds a Retrofit client that fetches the auto-servers body as a raw String through the scalars
 * converter, wrapped in a cold Flow, and gives it to the Repository that MainViewModel holds.
 * isRunning returns a new LiveData on each call, fixed at the negated preference of that moment
 * and never updated afterwards.
 */
package com.selrabex.jimbo2023.app.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gitivpn.secureg.R
import com.selrabex.jimbo2023.app.App
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import prefs.Preferences
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET

class MainViewModel : ViewModel() {
    /**
     * Reads base_url through App.appContext, so App.onCreate must have run first.
     */
    val repository = Repository(ServerApi(App.appContext.getString(R.string.base_url)))

    // CONNECTION_STATUS is true once the tunnel is stopped
    fun isRunning(): LiveData<Boolean> = MutableLiveData(!Preferences.Key.CONNECTION_STATUS.getBoolean())
}

class Repository(val api: ServerApi)

interface AutoServersService {
    @GET("auto-servers")
    suspend fun getAutoServers(): String
}

class ServerApi(baseUrl: String) {
    private val service = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create())
        .build().create(AutoServersService::class.java)

    // A cancelled collection cancels the request
    fun getAutoServers(): Flow<String> = flow { emit(service.getAutoServers()) }
}
