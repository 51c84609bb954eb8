/*
 * Sends raw bytes over the socket stored by connect, on the IO dispatcher. It returns false if
 * nothing is connected or if any write throws.
 */
package com.restaurant.admin.printer

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 打印功能
internal suspend fun PrinterManager.print(data: ByteArray): Boolean =
    withContext(Dispatchers.IO) {
        try {
            if (socket == null || outputStream == null) {
                Log.e("PrinterManager", "打印机未连接")
                return@withContext false
            }

            if (!socket!!.isConnected) {
                Log.e("PrinterManager", "打印机连接已断开")
                return@withContext false
            }

            // 分块发送，块间稍作停顿
            val chunkSize = 256
            var offset = 0

            // Each chunk is written and flushed, with a 50 ms pause between chunks but none after
            // the last. For example, 600 bytes go out as 256, 256 and 88 with two pauses. Empty
            // data writes nothing and returns true.
            while (offset < data.size) {
                val currentChunkSize = minOf(chunkSize, data.size - offset)
                outputStream!!.write(data, offset, currentChunkSize)
                outputStream!!.flush()
                offset += currentChunkSize

                if (offset < data.size) {
                    Thread.sleep(50)
                }
            }

            true
        } catch (e: Exception) {
            Log.e("PrinterManager", "打印失败", e)
            false
        }
    }
