/*
 * Builds the settings screen in code: one single-line field per entry of fields, tagged with its
 * preference name, then a save button and a status line. Saving writes every field, trimmed, to
 * Config's preferences, then runs Desk.check on a worker thread and shows its answer on the status
 * line. On creation the screen also asks for the microphone if that permission is not yet granted.
 */
package com.telvavan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The app's screen: the settings that Config reads, and a check that the laptop answers. */
class Settings : Activity() {

    /**
     * The map is ordered, so the fields appear in this order; each key is both the field's view
     * tag and the preference name that save() writes.
     */
    private val fields = linkedMapOf(
        Config.HOST to "Laptop address, http://…:8001",
        Config.KEY to "Key",
        Config.WAKE to "Assistant's wake names, comma-separated",
        Config.ASSISTANT to "Assistant address",
        Config.CAIRN to "Document server address",
    )

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val pad = Look.dp(this, 20f)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        column.addView(Look.label(TextView(this), 24f, Look.ink(this)).apply { text = "Say So" })
        for ((name, hint) in fields) {
            column.addView(Look.prose(EditText(this), 16f).apply {
                tag = name
                this.hint = hint
                isSingleLine = true
                // Shows the stored value as it is, without the trimming that Config's readers
                // apply.
                setText(Config.prefs(this@Settings).getString(name, ""))
            })
        }
        val said = Look.label(TextView(this), 14f, Look.faint(this)).apply { tag = "said" }
        column.addView(Look.loud(Button(this)).apply {
            text = "Save and check"
            tag = "save"
            setOnClickListener { save(column, said) }
        })
        column.addView(said)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Look.page(this@Settings))
            isFillViewport = true
            addView(column)
        })

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    private fun save(column: LinearLayout, said: TextView) {
        val edit = Config.prefs(this).edit()
        for (name in fields.keys) {
            edit.putString(name, column.findViewWithTag<EditText>(name).text.toString().trim())
        }
        // apply() updates the in-memory preferences at once, so a read through Config right after
        // sees the new values before they reach disk.
        edit.apply()
        said.text = "Checking the laptop…"
        // Desk.check waits on the network, so it runs off the main thread.
        Thread {
            val why = Desk.check(this)
            // A null from Desk.check means the laptop answered; any other value is the reason,
            // shown in place of the success line.
            runOnUiThread { said.text = why ?: "The laptop answers." }
        }.start()
    }
}
