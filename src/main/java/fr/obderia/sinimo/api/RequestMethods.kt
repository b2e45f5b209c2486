package fr.obderia.sinimo.api

import android.content.Context
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Class de gestion des requêtes, elle initialise un objet de Requête Singleton permettant ainsi un seul appel au retrofit et à la librairie volley du projet
 *
 * @property context
 */
class RequestMethods(val context: Context) {
    companion object {
        /**
         * Tag par défaut des requêtes
         */
        private const val TAG: String = "RequestMethods"

        /**
         * Fonction appelée à l'initialisation du retrofit permettant d'insantancier le RequestMethods
         *
         * @param context
         */
        @JvmStatic
        fun initialize(context: Context) {
            // Keeps only the application context, so the queue never holds an Activity. Calling
            // this again replaces the instance and its queue.
            Holder.instance = RequestMethods(context.applicationContext)
        }

        /**
         * Objet de l'instance du RequestMethods permettant avec la fonction {getInstance()} de récupérer l'instance du retrofit
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): RequestMethods {
            // Throws UninitializedPropertyAccessException if initialize() has not run.
            return Holder.instance
        }
    }

    /**
     * Sous-objet de l'instance de RequestMethods permettant de stocker son instance
     */
    private object Holder {
        lateinit var instance: RequestMethods
    }

    /**
     * Fonction d'initialisation de la requête en depuis le requestQUeue de la librairie volley
     */
    val requestQueue: RequestQueue by lazy {
        // applicationContext is key, it keeps you from leaking the
        // Activity or BroadcastReceiver if someone passes one in.
        Volley.newRequestQueue(context)
    }

    /**
     * Fonction permettant d'ajouter une requête en fonction du tag
     *
     * @param request
     * @param tag
     */
    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        // An empty tag falls back to TAG, so cancelPendingRequests(TAG) also covers it.
        request.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        requestQueue.add(request)
    }

    /**
     * Fonction permettant d'ajouter une requête à la requestQueue sans avoir besoin de préciser son tag puisqu'ils est déjà
     * géré dans la fuction
     *
     * @param request
     */
    fun <T> addToRequestQueue(request: Request<T>) {
        // All requests added without a tag share TAG and are cancelled together.
        request.tag = TAG
        requestQueue.add(request)
    }

    /**
     * Fonction permettant l'annulation des requêtes envoyées à l'API
     *
     * @param tag
     */
    fun cancelPendingRequests(tag: Any) {
        // Volley matches tags by reference, so pass the same object used when the request was
        // added. Calling this before any request creates the queue.
        requestQueue.cancelAll(tag)
    }
}
