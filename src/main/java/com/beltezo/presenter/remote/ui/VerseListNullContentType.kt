/*
 * A content-type function that ignores its item and always returns null.
 */
package com.beltezo.presenter.remote.ui

private class VerseListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
