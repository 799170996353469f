// Stand-in for androidx.appcompat, which no registry here serves: hands on to the support library 28.0.0.
package androidx.appcompat.app

typealias AppCompatActivity = android.support.v7.app.AppCompatActivity
