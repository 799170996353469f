// Stand-in for androidx.recyclerview, which no registry here serves: hands on to the support library 28.0.0.
package androidx.recyclerview.widget

typealias GridLayoutManager = android.support.v7.widget.GridLayoutManager
