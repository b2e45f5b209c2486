/*
 * Routes requests from an embedded NanoHTTPD server either to API handlers or to the static files
 * of the app's dist folder. switchMethod strips the leading slash and passes GET requests to
 * parseGetPath and POST requests to parsePostPath. Each of these tests a fixed order of regexes
 * against the path and hands the captured segments to the manager objects for data selection, form
 * lookup, file caching, inserts and PDF merges. Results go back as a JSON StandardResponse built
 * by getNanoResponse, as raw form content, or as a file stream. Non-API file paths are kept inside
 * the dist folder and fall back to index.html.
 */
package fr.obderia.sinimo.localserver

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response

import fr.obderia.sinimo.managers.CacheFileManager
import fr.obderia.sinimo.managers.ObjectsManager
import fr.obderia.sinimo.managers.PdfManager
import fr.obderia.sinimo.managers.data.AdminManager
import fr.obderia.sinimo.managers.data.ClientData
import fr.obderia.sinimo.managers.data.DataSelect
import fr.obderia.sinimo.managers.data.IdentifiersObject
import fr.obderia.sinimo.managers.data.IndexSignValue
import fr.obderia.sinimo.managers.data.PDFDescriptionList
import fr.obderia.sinimo.managers.data.StandardResponse
import fr.obderia.sinimo.utils.PathFile
import fr.obderia.sinimo.utils.SinImoUtils

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

object Router {

   private const val TAG = "Router"

   /**
    * These patterns are used with Matcher.matches(), so the whole path must match. The greedy (.*)
    * groups can also swallow slashes, so "api/data/t/5" matches this pattern as well as
    * regexGetDataId.
    */
   private const val regexGetData = "api\\/data\\/(.*)"
   /**
    * Greedy groups give any extra segments to the first group: "api/form/a/b/c/d" yields table
    * "a/b", type "c" and name "d".
    */
   private const val regexGetForm = "api\\/form\\/(.*)\\/(.*)\\/(.*)"
   private const val regexGetApiFile = "api\\/file\\/(.*)"
   /**
    * "api/data/t/5" yields table "t" and id "5", while "api/data/t/x/5" yields table "t/x" and id
    * "5".
    */
   private const val regexGetDataId = "api\\/data\\/(.*)\\/(.*)"
   private const val regexPostData = "api\\/data\\/(.*)"
   private const val regexPostCache = "api\\/file\\/cache"
   private const val regexPostMerge = "api\\/file\\/merge"

   /**
    * Only the first slash is removed, so "/api/data/t" becomes "api/data/t". postData is read only
    * for POST, and any method other than GET or POST gets a BAD_REQUEST JSON body.
    */
   fun switchMethod(context: Context, method: Method, path: String, params: Map<String, List<String>>, postData: String? = null) : Response {

      var mPath = path

      if (path.startsWith("/")) {
         mPath = mPath.replaceFirst("/", "")
      }

      return when (method) {
         Method.GET -> {
            parseGetPath(context, mPath, params)
         }
         Method.POST -> parsePostPath(context, mPath, params, postData)
         else -> getNanoResponse(Response.Status.BAD_REQUEST)
      }
   }

   /**
    * Gives the JSON StandardResponse for FORBIDDEN, with the status description as its message.
    */
   fun getForbiddenResponse() : Response {
      return getNanoResponse(Response.Status.FORBIDDEN)
   }

   /**
    * The order of tests matters. File comes first, then form, then data with an id before data
    * without one, because the plain data pattern also matches two-segment paths. After that, any
    * other non-empty path is served as a static asset, and an empty path serves index.html.
    */
   private fun parseGetPath(context: Context, path: String, params: Map<String, List<String>>) : Response {

      val patternApiFile: Pattern = Pattern.compile(regexGetApiFile)
      val patternForm: Pattern = Pattern.compile(regexGetForm)
      val patternData: Pattern = Pattern.compile(regexGetData)
      val patternDataId: Pattern = Pattern.compile(regexGetDataId)

      val matcherApiFile: Matcher = patternApiFile.matcher(path)
      val matcherForm: Matcher = patternForm.matcher(path)
      val matcherDataId: Matcher = patternDataId.matcher(path)
      val matcherData: Matcher = patternData.matcher(path)

      return when {
         matcherApiFile.matches() -> {
            val fileId = matcherApiFile.group(1)
            // On a match, group 1 always takes part, so the non-null assertion holds, though the
            // id may be an empty string.
            cacheFile(context, true, fileId!!)
         }
         matcherForm.matches() -> {
            val table = matcherForm.group(1) ?: ""

            val type = matcherForm.group(2) ?: ""
            val name = matcherForm.group(3) ?: ""

            // selectForm returns "" when any segment is empty, and getFormSelectResponse turns
            // that into NOT_FOUND. The MIME type comes from the extension of name.
            val select = selectForm(table, type, name)
            getFormSelectResponse(getMimeTypeFromName(name), select)
         }
         matcherDataId.matches() -> {
            val pathPartData = ArrayList<String>()
            val table = matcherDataId.group(1) ?: ""
            val id = matcherDataId.group(2) ?: ""

            pathPartData.add(table)
            pathPartData.add(id)

            val dataSelect = setSelectDataQuery(pathPartData, params)

            // A pathLength of 2 makes an empty result a NOT_FOUND, whereas a listing without an id
            // stays OK.
            getSelectResponse(2, select(dataSelect))
         }
         matcherData.matches() -> {
            val pathPartData = ArrayList<String>()
            pathPartData.add(matcherData.group(1))
            val dataSelect = setSelectDataQuery(pathPartData, params)

            getSelectResponse(1, select(dataSelect))
         }
         path.isNotEmpty() -> readFile(context, isApi = false, filePath = path)
         else -> {
            val filePath = PathFile.getCurrentSinImoDistFolder(context) + "/index.html"
            readFile(context, isApi = false, filePath = filePath)
         }
      }
   }

   /**
    * Cache and data requests need a non-empty body. For a merge, a body that is not a JSON object
    * with a "files" array makes org.json throw JSONException, which propagates out of this method.
    * Any path that matches nothing gets BAD_REQUEST.
    */
   private fun parsePostPath(context: Context, path: String, params: Map<String, List<String>>, postData: String?) : Response {
      val patternCache: Pattern = Pattern.compile(regexPostCache)
      val patternData: Pattern = Pattern.compile(regexPostData)
      val patternMerge: Pattern = Pattern.compile(regexPostMerge)
      val matcherCache: Matcher = patternCache.matcher(path)
      val matcherData: Matcher = patternData.matcher(path)
      val matcherMerge: Matcher = patternMerge.matcher(path)

      when {
         matcherCache.matches() -> {

            if (!TextUtils.isEmpty(postData)){
               cacheFiles(context, postData)
               return getNanoResponse(Response.Status.OK)
            } else return getNanoResponse(Response.Status.BAD_REQUEST)
         }
         matcherData.matches() -> {
            if (!TextUtils.isEmpty(postData)) {
               val table = matcherData.group(1) ?: ""
               val data = setPostDataQuery(postData)
               val conflicts = post(context, table, data)

               // post returns a non-empty string only when there are conflicts, and that string is
               // sent as the error message of an INTERNAL_ERROR.
               return if (TextUtils.isEmpty(conflicts)) {
                  getNanoResponse()
               } else {
                  getNanoResponse(Response.Status.INTERNAL_ERROR, error = conflicts)
               }

            } else return getNanoResponse(Response.Status.BAD_REQUEST)
         }
         matcherMerge.matches() && postData != null -> {
            val jsonResult = JSONObject(postData)
            val objectsFiles = jsonResult.getJSONArray("files")

            // The "files" array is serialised again so that Gson can map it onto
            // PDFDescriptionList.
            val jsonString = objectsFiles.toString()
            val pdfDescriptions = setPostPdfDescriptions(jsonString)

            val statusIdPath = PdfManager.mergePdfs(context, pdfDescriptions)

            // The status chosen by PdfManager is passed through unchanged, and the merged file's
            // path goes in the data field.
            return getNanoResponse(statusIdPath.status, data = statusIdPath.path)
         }
         else -> return getNanoResponse(Response.Status.BAD_REQUEST)
      }
   }

   /**
    * Gson returns null for a null input, which is why the result is nullable. post treats null
    * data as nothing to store.
    */
   private fun setPostDataQuery(postData: String?) : ClientData? {
      return Gson().fromJson(postData, ClientData::class.java)
   }

   private fun setPostPdfDescriptions(postData: String?) : PDFDescriptionList {
      return Gson().fromJson(postData, PDFDescriptionList::class.java)
   }

   private fun cacheFiles(context: Context, postData: String?) {
      val data = Gson().fromJson(postData, IdentifiersObject::class.java)
      CacheFileManager.cacheFiles(context, data.ids)
   }

   private fun selectForm(objectName: String, type: String, name: String) : String {
      return if (objectName.isNotEmpty() and type.isNotEmpty() and name.isNotEmpty()) {
         AdminManager.selectForm(objectName, type, name)
      } else ""
   }

   /**
    * pathPart[0] is the table. With a second element, the id is set and an "id eq <id>" filter
    * goes in first. For ["t","5"] the filters are id eq 5, deleted eq 0, then the query filters.
    */
   private fun setSelectDataQuery(pathPart: List<String>, params: Map<String, List<String>>) : DataSelect {
      val dataSelect = DataSelect(pathPart[0])

      if (pathPart.size > 1) {
         dataSelect.id = pathPart[1]
         val idFilter = IndexSignValue("id", "eq", false)
         idFilter.values.add(pathPart[1])

         dataSelect.filters.add(idFilter)
      }

      addFiltersToQuery(dataSelect, params)

      return dataSelect
   }

   /**
    * Each "filter[]" value is split on commas into column, operator and values. "price,gt,10"
    * gives values ["10"], "a,in,1,2" gives ["1","2"], and a value without a comma is ignored.
    * fields, order and limit take only their first value, and any other key is ignored.
    */
   private fun addFiltersToQuery(dataSelect: DataSelect, params: Map<String, List<String>>) {
      // Deleted rows are always excluded
      val filter = IndexSignValue("deleted", "eq", false)
      filter.values.add("0")
      dataSelect.filters.add(filter)

      for (item in params) {
         when (item.key) {
            "filter[]" -> {
               item.value.forEach {

                  val f = it.split(",")

                  if (f.size > 1) {
                     val filterIndexSign = IndexSignValue(f[0], f[1])

                     if (f.size > 2) {
                        for (i in 2 until f.size) {
                           filterIndexSign.values.add(f[i])
                        }
                     }
                     dataSelect.filters.add(filterIndexSign)
                  }
               }
            }
            "fields" -> dataSelect.fields = item.value[0]
            "order" -> dataSelect.order = item.value[0]
            "limit" -> dataSelect.limit = item.value[0]
         }
      }
   }

   private fun select(dataSelect: DataSelect) : String {
      return ObjectsManager.selectData(dataSelect)
   }

   /**
    * The object is stored through insertOrUpdateObject, and postData is called only when that
    * reports no conflicts. An empty table or null data skips both calls and returns "".
    */
   private fun post(context: Context, table: String, data: ClientData?) : String {
      return if (table.isNotEmpty() && data != null) {
         val conflicts = ObjectsManager.insertOrUpdateObject(context, table, data)

         if (TextUtils.isEmpty(conflicts)) {
            ObjectsManager.postData(table, data)
         }

         conflicts
      } else ""

   }

   /**
    * A cached file is read with isApi true, so its path is used as is. Otherwise the download
    * blocks this request thread through runBlocking, and a non-null error's code is mapped to a
    * NanoHTTPD status, so 404 becomes NOT_FOUND and an unknown code becomes BAD_REQUEST.
    */
   private fun cacheFile(context: Context, isApi: Boolean, fileId: String) : Response {
      val filePath = CacheFileManager.checkFileInCache(fileId)

      return if (!TextUtils.isEmpty(filePath)) {
         readFile(context, isApi, filePath)
      } else {
         val url = CacheFileManager.getFileUrlWithId(fileId)
         val error = runBlocking { CacheFileManager.downloadSynchronous(context, fileId, url) }

         if (error != null) {
            val status = Response.Status.lookup(error.code.toInt())

            getNanoResponse(status ?: Response.Status.BAD_REQUEST)
         } else {
            // The cache is looked up again so the response uses the path recorded by the download.
            val filePathFormatted = CacheFileManager.checkFileInCache(fileId)
            val path = getFilePath(context, isApi, filePathFormatted)
            val mimeType = SinImoUtils.getMimeType(path)

            val file = File(path)
            val inputStream: InputStream = FileInputStream(file)

            val status = if (file.exists()) Response.Status.OK else Response.Status.NOT_FOUND

            getInputStreamNanoResponse(status, inputStream, mimeType)
         }
      }
   }

   /**
    * The path is resolved by getFilePath before opening, so a non-API request for a missing asset
    * is answered with index.html.
    */
   private fun readFile(context: Context, isApi: Boolean, filePath: String) : Response {
      val finalPath = getFilePath(context, isApi, filePath)

      val file = File(finalPath)
      val fileInputStream: InputStream = FileInputStream(finalPath)

      val status = if (file.exists()) Response.Status.OK else Response.Status.NOT_FOUND
      val mimeType = SinImoUtils.getMimeType(finalPath)

      return getInputStreamNanoResponse(status, fileInputStream, mimeType)
   }

   // Non-API paths are resolved in the dist folder and fall back to index.html
   private fun getFilePath(context: Context, isApi: Boolean, filePath: String) : String {
      // An API path is returned unchanged. For a non-API path, a request for "../x" resolves
      // outside the dist folder and is replaced by index.html, and the existence check then does
      // the same for a missing file such as "app.js".
      var retourPath = filePath

      if(!isApi) {
         val distFolder = PathFile.getCurrentSinImoDistFolder(context)
         retourPath = distFolder + "/" + retourPath

         if (!isInsideFolder(distFolder, retourPath)) {
            retourPath = distFolder + "/index.html"
         }
      }

      if (!File(retourPath).exists() && !isApi) {
         retourPath = PathFile.getCurrentSinImoDistFolder(context) + "/index.html"
      }

      return retourPath
   }

   /**
    * Canonical paths resolve ".." and symlinks. The trailing separator on the base keeps
    * "/dist2/a" from passing as inside "/dist".
    */
   private fun isInsideFolder(folder: String, path: String) : Boolean {
      val base = File(folder).canonicalFile.path
      val target = File(path).canonicalFile.path
      val prefix = if (base.endsWith(File.separator)) base else base + File.separator
      return target == base || target.startsWith(prefix)
   }

   /**
    * The last dot segment is used: "report.pdf" gives "pdf", "a.tar.gz" gives "gz", and a name
    * without a dot is passed whole.
    */
   private fun getMimeTypeFromName(name: String) : String {
      val f = name.split(".")
      return SinImoUtils.getMimeTypeFromExtension(f.last())
   }

   /**
    * Every reply built here is a JSON StandardResponse, whatever the status.
    */
   private fun getNanoResponse(status: Response.Status = Response.Status.OK,
                       error: String = "",
                       mimeType: String = "application/json",
                       data: String = "") : Response {

      val standardResponse = getStandardResponse(status, data, error)
      return NanoHTTPD.newFixedLengthResponse(status, mimeType, standardResponse)
   }

   private fun getFormNanoResponse(status: Response.Status = Response.Status.OK,
                                   mimeType: String = "application/json",
                                   data: String = "") : Response {
      return NanoHTTPD.newFixedLengthResponse(status, mimeType, data)
   }

   private fun getInputStreamNanoResponse(status: Response.Status,
                       inputStream: InputStream,
                       mimeType: String) : Response {
      // The body length is taken from available() on the freshly opened stream.
      return NanoHTTPD.newFixedLengthResponse(status, mimeType, inputStream, inputStream.available().toLong())
   }

   /**
    * success is true only for status 200. Without an explicit error, the status description is
    * used as the message, even for OK.
    */
   private fun getStandardResponse(status: Response.Status, data: String, error: String = "") : String {
      val isSuccess = status.requestStatus == 200
      val errorMsg = if (TextUtils.isEmpty(error)) status.description else error
      val standardResponse = StandardResponse(isSuccess, status.requestStatus, errorMsg, data)

      return Gson().toJson(standardResponse)
   }

   /**
    * An empty string or "[]" still gives OK when pathLength is 1, and gives NOT_FOUND when it is
    * larger.
    */
   private fun getSelectResponse(pathLength: Int, select: String) : Response {
      val status = if (!TextUtils.isEmpty(select) && select != "[]")
         Response.Status.OK
      else {
         if (pathLength > 1) Response.Status.NOT_FOUND else Response.Status.OK
      }

      return getNanoResponse(status, data = select)
   }

   /**
    * A found form is returned raw with its own MIME type rather than wrapped in StandardResponse.
    * Only the not-found case is JSON.
    */
   private fun getFormSelectResponse(mimeType:String, select: String) : Response {
      return if (!TextUtils.isEmpty(select) && select != "[]")
         getFormNanoResponse(mimeType = mimeType, data = select)
      else
         getNanoResponse(Response.Status.NOT_FOUND, data = select)

   }
}
