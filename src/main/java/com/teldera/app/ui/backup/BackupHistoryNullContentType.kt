package com.teldera.app.ui.backup

private object BackupHistoryNullContentType : (Any?) -> Any? {
    
    /**
     * Every item gets a null content type, so all rows share one type.
     */
    override fun invoke(item: Any?): Any? =
        null
}
