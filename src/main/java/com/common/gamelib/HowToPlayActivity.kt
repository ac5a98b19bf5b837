package com.common.gamelib

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the how-to-play text the page handed to GameplayActivity under the "howToPlay" extra. Back closes it.
 */
class HowToPlayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        val padding = (16 * resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.movementMethod = ScrollingMovementMethod()
        text.text = intent.getStringExtra("howToPlay")
        setContentView(text)
    }
}
