package fr.obderia.sinimo

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import fr.obderia.nxnotification.NxNotification
import fr.obderia.sinimo.api.AppFilesRetrofit
import fr.obderia.sinimo.api.AppRetrofit
import fr.obderia.sinimo.api.RequestMethods
import fr.obderia.sinimo.api.services.DownloadFileService
import fr.obderia.sinimo.api.services.UploadService
import fr.obderia.sinimo.localserver.LocalServer
import fr.obderia.sinimo.managers.VersionManager
import fr.obderia.sinimo.managers.data.IntentNotifData
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils

import io.realm.Realm
import io.realm.RealmConfiguration

import java.time.LocalDate

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Classe d'intialisation de l'application SinImo et de ses librairies
 */
class SinImmo : Application() {
    /**
     * Instance du LocalServer
     *
     */
    private lateinit var localServer: LocalServer

    /**
     * Instance des préférences de l'application SinImo
     *
     */
    private val preferences: SharedPreferences by lazy {
        // This is the same file in which AppRetrofit and AppFilesRetrofit keep sinimo_app_uuid.
        getSharedPreferences("sinimo_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Initialisation de l'application au lancement de SinImo
     */
    override fun onCreate() {
        super.onCreate()

        // PDFBox resources are loaded before any other startup step.
        PDFBoxResourceLoader.init(applicationContext)

        // Assigned early so getInstance() works for everything run later in onCreate.
        sInstance = this

        initPrefs()

        initNxNotification()

        // init api NxObderia
        AppRetrofit.initialize(this@SinImmo)
        // Both objects read and write the same sinimo_app_uuid key. The first creates it when
        // missing and the second reads it back, so both end up with the same value.
        AppFilesRetrofit.initialize(this@SinImmo)

        // init local server
        localServer = LocalServer(this@SinImmo)

        // init request handler
        RequestMethods.initialize(this)

        // init de la BDD
        Realm.init(this@SinImmo)
        // Writes and queries are allowed on the main thread. The schema is at version 3, and the
        // migration only acts on an upgrade from 2 to 3.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name("sinimo.realm")
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
                .schemaVersion(3)
                .migration { realm, oldVersion, newVersion ->
                    if (oldVersion == 2L && newVersion == 3L) {
                        // Adds the fields of schema version 3 to AppClientModel. Nothing is added
                        // if that class is missing from the schema.
                        realm.schema.get("AppClientModel")?.run {
                            addField("letrecoId", String::class.java)
                            addField("hasOtpSecret", Boolean::class.java)
                            addField("mandateCoverPage", String::class.java)
                            addField("saleContractCoverPage", String::class.java)
                            addField("rentContractCoverPage", String::class.java)
                            addField("titlesBackgroundColor", String::class.java)
                            addField("titlesTextColor", String::class.java)
                            addField("bodyColor", String::class.java)
                        }
                    }
                }
                .deleteRealmIfMigrationNeeded()
                .build()
        )
        // On check les versions par défaut
        VersionManager.checkDefault(this@SinImmo)

        PathFile.updateVersion(this@SinImmo)

        // setup des channels de notification
        with(UploadService) { setupChannel() }
        with(DownloadFileService) { setupChannel() }

        // Date de référence pour la demande d'avis : six mois avant aujourd'hui, en millisecondes
        if (preferences.getLong("review_timestamp", 0L) == 0L) {
            with(preferences.edit()) {
                // Written only while the key is unset (0), so later launches keep the first stored
                // value. toEpochDay × 86,400,000 gives midnight UTC of that day in milliseconds,
                // for example day 19000 → 1,641,600,000,000.
                putLong(
                    "review_timestamp",
                    LocalDate.now()
                        .minusMonths(6)
                        .toEpochDay() * 24 * 60 * 60 * 1000
                )
                apply()
            }
        }

    }

    /**
     * Action lors de la fermeture ou lors du kill de l'application
     */
    override fun onTerminate() {
        // Action d'arrêt
        localServer.shutdown()
        SinImoUtils.clearTemp(this@SinImmo)
        super.onTerminate()
    }

    /**
     * Initialisation des préférences de l'application
     *
     */
    private fun initPrefs() = Prefs.Builder()
        .setContext(this)
        .setMode(MODE_PRIVATE)
        .setPrefsName(packageName)
        .setUseDefaultSharedPreference(true)
        .build()

    /**
     * Initialisation de NxNotification, la librairie permettant de refondre les notifications pour la personnalisée
     *
     */
    private fun initNxNotification() =
        NxNotification.initialize("fr.obderia.sinimo", { notificationData ->
            notificationData.data?.let {
                // The payload is re-serialized to JSON and posted on EventBus. Nothing is posted
                // when the data is null.
                val notifData = Gson().toJson(it)
                Timber.d("notifData $notifData")
                EventBus.getDefault().post(IntentNotifData(content = notifData))
            }

            // The returned value sets what is displayed: the notification title and body, plus a
            // tap intent that opens MainActivity.
            NxNotification.NotificationHandledData(
                notificationContent = NxNotification.NotificationHandledData.NotificationContent(
                    title = notificationData.title,
                    body = notificationData.body
                ),
                intentAction = NxNotification.NotificationHandledData.IntentAction(
                    intent = Intent(
                        this@SinImmo,
                        MainActivity::class.java
                    ).apply {
                        val notifPathName = notificationData.data?.get("pathname")
                        // Only the pathname entry is forwarded, and it is null when absent.
                        putExtra("extra_notif_data", IntentNotifData(notifPathName))
                    }
                )
            )
        })

    /**
     * Objet statique de l'application SinImo en cours
     */
    companion object {
        // Set in onCreate. Reading it before that throws UninitializedPropertyAccessException.
        private lateinit var sInstance: SinImmo

        /**
         * Fonction permettant de récupérer l'instance de l'objet statique SinImmo
         */
        fun getInstance(): SinImmo {
            return sInstance
        }
    }
}
