/*
 * Keeps analytics records on disk as comma-joined JSON text in files under the Environment.log
 * directory, one file per day named by Md5Util.getMD5 of the date string, moving to a suffixed
 * file once a file reaches 1024000 bytes. writeFile appends, getAllLogs lists the files, readFile
 * returns a whole file and deleteFile removes one. writeFile and readFile lock on this object, and
 * TransmitUtil takes the same lock to read, trim and rewrite a file as one step.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.Md5Util
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object StoreUtil {
    /**
     * Lists only the files directly inside the log directory: maxDepth(1) also yields the
     * directory itself, which the isFile filter drops.
     */
    fun getAllLogs(): List<String> {
        return File(Environment.log).walk()
            .maxDepth(1)
            .filter { it.isFile }
            .map { it.absolutePath }
            .toList()
    }

    @Synchronized
    fun writeFile(data: String) {
        var fos: FileOutputStream? = null
        var bos: BufferedOutputStream? = null
        val file = File(Environment.log)
        if (!file.exists()) {
            file.mkdirs()
        }
        val currentTime = System.currentTimeMillis()
        try {
            var f = File(
                Environment.log,
                Md5Util.getMD5(
                    java.text.DateFormat.getDateInstance().format(java.util.Date())
                )
            )
            // Roll over to a new file once the current one reaches the size limit
            while (f.exists() && f.length() / 1024000 > 0L) {
                // A file of 1,100,000 bytes gives 1,100,000 / 1024000 = 1, so the name gains "-1";
                // the check repeats on the new name, giving "-1-1" and so on.
                f = File(f.path + "-1")
            }
            if (!f.exists()) {
                f.createNewFile()
            }
            fos = FileOutputStream(f, true)
            bos = BufferedOutputStream(fos)
            // A comma goes before the new record only when the file already holds more than 30
            // bytes, keeping records comma-joined for the brackets the sender adds.
            if (f.length() > 30L)
                bos.write(",".toByteArray())
            bos.write(data.toByteArray())
            bos.flush()
            LogUtil.d("${f.name}  ->  ${f.length() / 1024}KB  ->  ${System.currentTimeMillis() - currentTime}ms")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            bos?.close()
            fos?.close()
        }
    }

    @Synchronized
    fun readFile(path: String): String {
        // Stays empty when the file is missing or cannot be read, so callers get "" instead of an
        // exception.
        var str = ""
        var fis: FileInputStream? = null
        var bis: BufferedInputStream? = null
        val currentTime = System.currentTimeMillis()
        try {
            val file = File(path)
            fis = FileInputStream(file)
            bis = BufferedInputStream(fis)
            str = String(bis.readBytes())
            LogUtil.d("${file.name}  ->  ${file.length() / 1024}KB  ->  ${System.currentTimeMillis() - currentTime}ms")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            bis?.close()
            fis?.close()
        }
        return str
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }
}
