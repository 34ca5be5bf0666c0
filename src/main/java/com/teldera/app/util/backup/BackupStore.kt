package com.teldera.app.util.backup

import kotlinx.coroutines.sync.Mutex

// 备份 IO 的全局互斥锁。
internal val backupIoMutex = Mutex()
