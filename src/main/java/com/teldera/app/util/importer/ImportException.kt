package com.teldera.app.util.importer

/** 导入失败，[message] 直接展示给用户。 */
class ImportException(message: String) : Exception(message)
