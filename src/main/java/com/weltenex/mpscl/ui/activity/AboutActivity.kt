/*
 * Shows the about screen and fills its version line by formatting the about_version string with
 * this package's versionName, which it reads from the package manager when the activity is
 * created.
 */
package com.weltenex.mpscl.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.weltenex.mpscl.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.textViewAboutVersion).text =
                getString(R.string.about_version, packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
