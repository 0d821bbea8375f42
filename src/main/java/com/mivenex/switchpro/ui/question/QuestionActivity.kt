/*
 * Shows the static help screen; onCreate only sets the layout and adds no behaviour.
 */
package com.mivenex.switchpro.ui.question

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivenex.switchpro.R

class QuestionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)
    }
}
