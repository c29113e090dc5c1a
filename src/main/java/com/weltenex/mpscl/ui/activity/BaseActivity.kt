/*
 * Declares an activity type that adds nothing to AppCompatActivity.
 */
package com.weltenex.mpscl.ui.activity

import android.support.v7.app.AppCompatActivity

class BaseActivity : AppCompatActivity()
