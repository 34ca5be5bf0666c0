package com.teldera.app.ui.importer

import android.net.Uri

/** 「解析并开始」的解析步：解析所选 uri 生成导入计划，失败包装为 Result 返回 */
internal suspend fun parseForStart(
    model: ImportViewModel,
    uris: List<Uri>,
    target: ImportTarget,
): Result<ImportPlan> = runCatching { model.parseAll(uris, target) }
