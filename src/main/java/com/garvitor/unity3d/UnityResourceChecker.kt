/*
 * Checks that each relative path in mTarget exists under an il2cpp folder and restores any missing
 * one from the bundled assets under bin/Data/Managed. The check runs inside a block posted to
 * MainThreadDispatcher's queue, and the callback is invoked from there. The callback gets true
 * when the folder does not exist yet or nothing was missing. A check reads mTarget only when its
 * queued block runs, so an earlier updateTarget call is seen by it.
 */
package com.garvitor.unity3d

import android.content.Context
import androidx.annotation.Keep
import app.launcher.Logger
import app.launcher.MainThreadDispatcher
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

@Keep
object UnityResourceChecker {
    @JvmField
    val TAG = "UnityResourceChecker"
    /**
     * Each entry is a path relative to both the il2cpp root and the bin/Data/Managed asset folder.
     */
    @JvmField
    var mTarget = arrayOf(
        "Metadata/global-metadata.dat",
        "Resources/mscorlib.dll-resources.dat",
        "Resources/Newtonsoft.Json.dll-resources.dat",
        "Resources/System.Data.dll-resources.dat"
    )

    @JvmStatic
    fun updateTarget(files: List<String>) {
        mTarget = files.toTypedArray()
    }

    /**
     * getExternalFilesDir(null) returns null when shared storage is unavailable, so the root falls
     * back to the internal filesDir.
     */
    private fun getRoot(context: Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "il2cpp")

    // Reports false when any missing target file had to be restored from the assets.
    @JvmStatic
    fun checkResourceComplete(context: Context?, callback: (healthy :Boolean)->Unit) {
        // With no context, the callback runs at once on the calling thread with false, and nothing
        // is queued.
        context ?: return callback(false)
        MainThreadDispatcher.postToQueue {
            var missed = false
            try {
                val dataRoot = getRoot(context)
                Logger.info(TAG,"checkResourceExist begin root: $dataRoot")
                // A root that does not exist counts as healthy, and no files are restored into it.
                if (!dataRoot.exists()) {
                    return@postToQueue callback(true)
                }
                mTarget.forEach {
                    if (!File(dataRoot, it).exists()) {
                        missed = true
                        // If repairFile throws, the loop stops and the remaining targets go
                        // unchecked. The exception is logged below, and because missed is already
                        // true, the callback still gets false.
                        repairFile(context, it)
                    }
                }
            } catch (e: Exception) {
                Logger.errorWithThrowable(TAG, "checkResourceExist fail", e)
            }
            callback(!missed)
        }
    }

    // Copies the bundled asset over the target file under the data root.
    private fun repairFile(context: Context, assetName:String) {
        val internalDir = "bin/Data/Managed"
        val dataRoot = getRoot(context)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = context.assets.open(internalDir + File.separator + assetName)
            val targetFile = File(dataRoot, assetName)
            Logger.info(TAG, "repair target: $targetFile, asset: $assetName")
            if (targetFile.exists()) {
                targetFile.delete()
            }
            targetFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            targetFile.createNewFile()

            outputStream = FileOutputStream(targetFile)
            val bytes = ByteArray(2014)
            // Positive read counts are written out, and -1 marks the end of the asset stream.
            while (true) {
                val count = inputStream.read(bytes)
                if (count > 0) {
                    outputStream.write(bytes, 0, count)
                    continue
                }
                if (count == -1) {
                    break
                }
            }
        } finally {
            // Both streams are closed even when opening the asset or copying fails, and any
            // exception then reaches the caller's catch.
            outputStream?.close()
            inputStream?.close()
        }
    }
}
