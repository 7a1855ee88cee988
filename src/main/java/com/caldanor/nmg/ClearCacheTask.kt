/*
 * A Runnable that empties CacheStore each time it runs.
 */
package com.caldanor.nmg

import com.caldanor.core.util.CacheStore

internal object ClearCacheTask : Runnable {
    override fun run() {
        //清空缓存
        CacheStore.clear()
    }
}
