// Stand-in for core-ktx's androidx.core.widget.addTextChangedListener (an AAR that this build cannot use).
@file:JvmName("TextViewKt")
package androidx.core.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

inline fun TextView.addTextChangedListener(crossinline afterTextChanged: (Editable?) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { afterTextChanged.invoke(s) }
    }
    addTextChangedListener(watcher)
    return watcher
}
