// Stand-in for androidx.core's FileProvider, which no registry here serves: hands on to the support library 28.0.0.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

open class FileProvider : android.support.v4.content.FileProvider() {
    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri =
            android.support.v4.content.FileProvider.getUriForFile(context, authority, file)
    }
}
